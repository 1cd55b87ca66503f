// Stand-in for the device's WebView provider, which Robolectric lacks: the installed WebView package
// that Capacitor's Bridge checks, the service-worker controller that it asks for, and the page's load
// progress. The rest is Robolectric's own WebView shadow; this one also keeps every script evaluated.
package app.lordaza;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WebViewDelEquipo {
    private WebViewDelEquipo() {}

    @Implements(WebView.class)
    public static class Vista extends ShadowWebView {
        /** Every script evaluated on this WebView, in order (Robolectric keeps only the last). */
        final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }

        /** Pages load at once here: a page that was sent to the WebView is fully loaded. */
        @Implementation
        protected int getProgress() { return getLastLoadedUrl() == null ? 0 : 100; }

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
