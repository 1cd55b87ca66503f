// Stand-in for the device's WebView provider, which Robolectric lacks: the installed WebView package
// that Capacitor's Bridge checks, and the service-worker controller that it asks for. Everything else
// is Robolectric's own WebView shadow, which records the pages loaded and the scripts evaluated.
package app.lordaza;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public final class WebViewDelEquipo {
    private WebViewDelEquipo() {}

    @Implements(WebView.class)
    public static class Vista extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo p = new PackageInfo();
            p.packageName = "com.google.android.webview";
            p.versionName = "131.0.6778.200";
            return p;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class Trabajadores {
        private static final ServiceWorkerController CONTROLADOR = new ServiceWorkerController() {
            private ServiceWorkerClient cliente;
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient c) { cliente = c; }
        };

        @Implementation
        protected static ServiceWorkerController getInstance() { return CONTROLADOR; }
    }
}
