package app.lordaza;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Capacitor activity that hosts the web app. It also tracks foreground state and whether an
 * incoming call is being shown over the lock screen.
 */
public class MainActivity extends BridgeActivity {

    /** true mientras la actividad está en primer plano (entre onResume y onPause). */
    static volatile boolean enPrimerPlano = false;

    /** true mientras la pantalla de la llamada entrante se muestra sobre el bloqueo; se limpia en onStop. */
    private boolean sobreBloqueo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // El plugin se registra antes de super.onCreate, que es cuando se arma el bridge.
        registerPlugin(FdNativoPlugin.class);
        super.onCreate(savedInstanceState);
        Avisos.crearCanales(this);
        // Runs after super.onCreate because the bridge and its WebView only exist from then on.
        instalarPuente();
        // Si la app se abrió desde un aviso de llamada entrante, se muestra sobre el bloqueo.
        Intent i = getIntent();
        prepararLlamada(i);
        FdNativoPlugin.recibir(i);
    }

    /** Puente nativo ↔ WebView (fd-nativo.js). Uno viene empaquetado en los assets (public/) y otro
     *  se descarga del servidor y se guarda para la próxima apertura; se inyectan ambos, primero el
     *  de versión más nueva, al inicio de cada documento (si el WebView lo soporta) y al terminar de
     *  cargar cada página. */
    private static final String PUENTE_WEB = "/android/fd-nativo.js";
    private static final String PUENTE_GUARDADO = "fd-nativo-web.js";
    /** "fd-nativo-version: N" dentro del puente. */
    private static final Pattern VERSION_PUENTE = Pattern.compile("fd-nativo-version:\\s*(\\d+)");

    private void instalarPuente() {
        // Without a bridge nothing is injected and no new bridge is downloaded.
        if (bridge == null || bridge.getWebView() == null) return;
        String oficial = leerAsset("public/fd-nativo.js");
        File guardado = new File(getFilesDir(), PUENTE_GUARDADO);
        // Va primero el puente de versión más nueva; con versiones iguales, el guardado.
        List<String> puentes = new ArrayList<>();
        String copia = leerArchivo(guardado);
        // versionDe(null) is -1, so any saved copy outranks a missing asset. Example: copy v5 and
        // bundled v3 give [copy, bundled]; copy v2 and bundled v3 give [bundled, copy].
        if (copia != null && versionDe(copia) >= versionDe(oficial)) {
            puentes.add(copia);
            if (oficial != null) puentes.add(oficial);
        } else {
            if (oficial != null) puentes.add(oficial);
            if (copia != null) puentes.add(copia);
        }
        // The origin is both the only origin allowed for document-start injection and the base URL
        // for the download.
        String origen = origenDe(bridge.getServerUrl());
        if (!puentes.isEmpty()) {
            WebView webView = bridge.getWebView();
            if (origen != null && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // Se instala al inicio de cada documento del origen; si alguno falla, el callback
                // onPageLoaded de abajo igual lo ejecuta.
                for (String codigo : puentes) {
                    try {
                        // Limited to that single origin, so documents from other origins do not
                        // get the bridge at document start.
                        WebViewCompat.addDocumentStartJavaScript(webView, codigo, Collections.singleton(origen));
                    } catch (Exception ignored) {}
                }
            }
            // This runs on every page load even when the document-start scripts were installed, so
            // each bridge can run more than once per page. The bridge code must tolerate being
            // executed again.
            bridge.addWebViewListener(new WebViewListener() {
                @Override public void onPageLoaded(WebView wv) {
                    for (String codigo : puentes) wv.evaluateJavascript(codigo, null);
                }
            });
        }
        // The download starts on every launch. The list above is already built, so a newer copy
        // takes effect only on the next opening.
        if (origen != null) bajarPuente(origen);
    }

    /** "fd-nativo-version: N" dentro del puente; 0 si no lo declara, -1 si el puente no existe. */
    private static int versionDe(String texto) {
        // -1 for a missing bridge sorts below an unversioned one (0), which still counts as
        // present.
        if (texto == null) return -1;
        Matcher m = VERSION_PUENTE.matcher(texto);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** Baja la versión publicada del puente y la guarda para la próxima apertura. Nunca bloquea la
     *  app: si no hay red, sigue valiendo la copia anterior o el oficial empaquetado. */
    private void bajarPuente(String origen) {
        File destino = new File(getFilesDir(), PUENTE_GUARDADO);
        // A plain background thread; nothing waits for it or reports its result.
        new Thread(() -> {
            HttpURLConnection con = null;
            try {
                // La query con la hora varía la URL para no recibir una copia cacheada.
                con = (HttpURLConnection) new URL(origen + PUENTE_WEB + "?t=" + System.currentTimeMillis()).openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(10000);
                con.setUseCaches(false);
                // Any non-200 response keeps the copy already on disk.
                if (con.getResponseCode() != 200) return;
                String nuevo;
                try (InputStream in = con.getInputStream()) { nuevo = leerTodo(in); }
                // Guardas: no se guarda basura (p.ej. una página de error del hosting)
                if (nuevo == null || nuevo.length() < 2000 || !nuevo.contains("__fdNativo")) return;
                // solo se guarda un puente que declara su versión
                int versionNuevo = versionDe(nuevo);
                if (versionNuevo <= 0) return;
                // escritura por .tmp + rename: si el proceso muere a medio escribir, el siguiente
                // arranque lee la copia vieja completa en vez de un puente a la mitad
                File tmp = new File(getFilesDir(), PUENTE_GUARDADO + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(nuevo.getBytes(StandardCharsets.UTF_8)); }
                // Same fallback as Fotos.escribir: delete the destination and retry the rename
                // once.
                if (!tmp.renameTo(destino)) { destino.delete(); tmp.renameTo(destino); }
            } catch (Exception e) {
                // sin red o fallo de disco: se conserva la copia anterior, sin ruido
            } finally {
                if (con != null) con.disconnect();
            }
        }).start();
    }

    private static String leerArchivo(File f) {
        if (f == null || !f.exists()) return null;
        try (InputStream in = new FileInputStream(f)) { return leerTodo(in); }
        catch (Exception e) { return null; }
    }

    private static String leerTodo(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];
        int n;
        while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
        // The bytes are decoded only after the whole stream is read, so multibyte UTF-8 characters
        // split across 8 KB chunks stay intact.
        return buf.toString(StandardCharsets.UTF_8.name());
    }

    /** "esquema://autoridad" de una URL completa; null si no se pudo entender. */
    private static String origenDe(String url) {
        if (url == null) return null;
        try {
            Uri u = Uri.parse(url);
            // Keeps the scheme and authority, including any port, and drops the path, query and
            // fragment.
            if (u.getScheme() == null || u.getAuthority() == null) return null;
            return u.getScheme() + "://" + u.getAuthority();
        } catch (Exception e) { return null; }
    }

    /**
     * Returns null when the asset is missing or unreadable. versionDe then treats it as -1.
     */
    private String leerAsset(String ruta) {
        try (InputStream in = getAssets().open(ruta)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            return buf.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls see this one instead of the launch
        // intent.
        setIntent(intent);
        // Lo mismo que al abrir en frío (ver onCreate): una llamada entrante con la app ya abierta
        // también debe mostrarse sobre el bloqueo.
        prepararLlamada(intent);
        // Tocar un aviso con la app ya abierta: se repite el evento en la web
        FdNativoPlugin.recibir(intent);
    }

    /** Una llamada entrante ("llamada" o "atender") tiene que aparecer sobre el bloqueo y prender la pantalla. */
    private void prepararLlamada(Intent i) {
        if (i == null) return;
        String a = i.getStringExtra("fd_accion");
        // Only these two fd_accion values change the window; other intents leave the lock-screen
        // state as it is.
        if (!"llamada".equals(a) && !"atender".equals(a)) return;
        sobreBloqueo = true;
        // API 27 added Activity methods for this; older versions use window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Static and volatile so other components can read it from any thread.
        enPrimerPlano = true;
        // al volver a la app se bajan los avisos de chat y de llamada que estaban en el panel
        Avisos.limpiarChat(this);
        Avisos.cerrarLlamada(this, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        enPrimerPlano = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes prepararLlamada, so a later normal opening is not shown over the lock screen.
        if (sobreBloqueo) {
            sobreBloqueo = false;
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(false);
                setTurnScreenOn(false);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }
    }
}
