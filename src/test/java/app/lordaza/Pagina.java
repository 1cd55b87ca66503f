package app.lordaza;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The web app's side of the bridge, as Capacitor's JS plays it: a JSON message to the WebView's
 *  androidBridge interface, and the answers that come back as window.Capacitor.fromNative(...). */
final class Pagina {
    private static final String RESPUESTA = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> control;
    final MainActivity actividad;
    final WebView webView;
    private int siguiente = 0;

    private Pagina(ActivityController<MainActivity> control) {
        this.control = control;
        this.actividad = control.get();
        this.webView = actividad.getBridge().getWebView();
    }

    /** The intent with which a phone's launcher opens the app, from the manifest's MAIN/LAUNCHER. */
    static Intent lanzador() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        List<ResolveInfo> r = ctx.getPackageManager().queryIntentActivities(i, 0);
        if (r.size() != 1) fail("launcher activities: " + r);
        return i.setClassName(ctx, r.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    static Pagina abrir(Intent intent) {
        Pagina p = new Pagina(Robolectric.buildActivity(MainActivity.class, intent).setup());
        p.esperar();
        return p;
    }

    static Pagina abrir() { return abrir(lanzador()); }

    /** Every script that the app evaluated on the page, in order. */
    List<String> scripts() { return vista().scripts; }

    private WebViewDelEquipo.Vista vista() { return Shadow.extract(webView); }

    /** Sends plugin.metodo(opciones) and returns the callback id. */
    String enviar(String plugin, String metodo, JSONObject opciones) {
        try {
            String id = String.valueOf(++siguiente);
            JSONObject m = new JSONObject().put("callbackId", id).put("pluginId", plugin)
                    .put("methodName", metodo).put("options", opciones);
            MessageHandler h = (MessageHandler) vista().getJavascriptInterface("androidBridge");
            assertNotNull("androidBridge", h);
            h.postMessage(m.toString());
            return id;
        } catch (Exception e) { throw new AssertionError(e); }
    }

    String escuchar(String plugin, String evento) {
        try {
            String id = enviar(plugin, "addListener", new JSONObject().put("eventName", evento));
            esperar();
            return id;
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /** What the bridge answered to FdNativo.metodo, waiting for it: {success, data} or {success:false, error}. */
    JSONObject llamar(String metodo, JSONObject opciones) {
        String id = enviar("FdNativo", metodo, opciones);
        long hasta = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < hasta) {
            List<JSONObject> r = respuestas(id);
            if (!r.isEmpty()) return r.get(0);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("no answer to " + metodo);
    }

    /** The answers sent so far to one callback id (an event listener gets one per event). */
    List<JSONObject> respuestas(String callbackId) {
        esperar();
        List<JSONObject> out = new ArrayList<>();
        for (String s : new ArrayList<>(scripts())) {
            if (!s.startsWith(RESPUESTA)) continue;
            try {
                JSONObject o = new JSONObject(s.substring(RESPUESTA.length(), s.length() - 1));
                if (callbackId.equals(o.optString("callbackId"))) out.add(o);
            } catch (Exception e) { throw new AssertionError(e); }
        }
        return out;
    }

    /** Lets the plugin thread, then the main looper, run what is queued. */
    void esperar() {
        for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) shadowOf(l).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
