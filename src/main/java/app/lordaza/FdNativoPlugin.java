package app.lordaza;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Puente entre la web y lo nativo:
 *   - "pendiente": la acción con la que se abrió la app (botón del aviso).
 *   - evento "accion": un botón del aviso tocado con la app ya abierta.
 *   - "cerrarLlamada": retirar el aviso de llamada.
 */
@CapacitorPlugin(name = "FdNativo")
public class FdNativoPlugin extends Plugin {

    /**
     * Set by load() and read by the static entry points. Until the plugin loads it is null, so
     * actions that arrive earlier fall back to pendiente.
     */
    private static FdNativoPlugin instancia;
    /**
     * Holds a single action, so a newer undelivered action replaces the older one. Guarded by the
     * class lock.
     */
    private static JSObject pendiente;

    // Wake lock de proximidad: apaga la pantalla al acercar el teléfono a la
    // oreja mientras la llamada suena por el auricular.
    private static PowerManager.WakeLock cerca;

    @Override
    public void load() {
        instancia = this;
    }

    /**
     * Missing extras become empty strings, so the web always receives all five keys as strings.
     */
    private static JSObject desdeIntent(Intent i, String accion) {
        JSObject o = new JSObject();
        o.put("accion", accion);
        o.put("url", valor(i, "fd_url"));          // ruta dentro de la app
        o.put("gid", valor(i, "fd_gid"));
        o.put("callId", valor(i, "fd_call"));       // id de la llamada si es llamada
        o.put("kind", valor(i, "fd_kind"));
        return o;
    }

    private static String valor(Intent i, String k) {
        String v = i.getStringExtra(k);
        return v == null ? "" : v;
    }

    /** Entrega a la web la acción de un Intent, o la deja pendiente si nadie escucha. */
    static void recibir(Intent intent) {
        if (intent == null) return;
        String accion = intent.getStringExtra("fd_accion");
        if (accion == null || accion.isEmpty()) return; // no es un aviso nuestro

        // limpiar para que no se repita la acción
        intent.removeExtra("fd_accion");

        JSObject data = desdeIntent(intent, accion);
        // With no listener registered for "accion", the action is kept until the web asks for it
        // through pendiente().
        FdNativoPlugin p = instancia;
        if (p != null && p.hasListeners("accion")) {
            p.notifyListeners("accion", data, false);
        } else {
            synchronized (FdNativoPlugin.class) { pendiente = data; }
        }
    }

    /** Avisa a la web que se rechazó la llamada. */
    static void emitirRechazo(Intent intent) {
        // Unlike recibir, nothing is kept when no one listens, so a rejection with no listener is
        // dropped.
        FdNativoPlugin p = instancia;
        if (p != null && p.hasListeners("accion")) {
            p.notifyListeners("accion", desdeIntent(intent, "rechazar"), false);
        }
    }

    @PluginMethod
    public void pendiente(PluginCall call) {
        JSObject data;
        // Read and cleared under the same lock that recibir uses, so an action is handed out only
        // once. With nothing pending, the web gets an empty object.
        synchronized (FdNativoPlugin.class) {
            data = pendiente;
            pendiente = null;
        }
        call.resolve(data == null ? new JSObject() : data);
    }

    @PluginMethod
    public void cerrarLlamada(PluginCall call) {
        Avisos.cerrarLlamada(getContext(), call.getString("callId", null));
        call.resolve();
    }

    @PluginMethod
    public void limpiarChat(PluginCall call) {
        Avisos.limpiarChat(getContext());
        call.resolve();
    }

    /**
     * Guarda las fotos de perfil que manda la web (clave de usuario → foto,
     * o null). Corre en segundo plano.
     */
    @PluginMethod
    public void avatares(PluginCall call) {
        JSArray lista = call.getArray("lista");
        Context ctx = getContext().getApplicationContext();
        if (lista == null) { call.resolve(); return; }
        // The list is walked off the main thread, and the call is resolved from this worker
        // thread. "hechas" counts only items with a non-empty key that were saved without
        // throwing; for example, 5 items with one missing "k" gives 4.
        new Thread(() -> {
            int hechas = 0;
            for (int i = 0; i < lista.length(); i++) {
                try {
                    JSONObject o = lista.getJSONObject(i);
                    String k = o.optString("k", "");
                    if (k.isEmpty()) continue;
                    // A JSON null in "foto" is passed on as a Java null, not as the string "null".
                    String foto = o.isNull("foto") ? null : o.optString("foto", null);
                    Fotos.guardar(ctx, k, foto);
                    hechas++;
                } catch (Exception ignorar) { /* item malformado: se salta */ }
            }
            JSObject ret = new JSObject();
            ret.put("hechas", hechas);
            call.resolve(ret);
        }).start();
    }

    /**
     * Salida: borra los avisos del chat, las fotos guardadas y los atajos
     * dinámicos.
     */
    @PluginMethod
    public void salir(PluginCall call) {
        Context ctx = getContext();
        Avisos.limpiarChat(ctx);
        Fotos.borrarTodo(ctx);
        // A failure while removing shortcuts is ignored so the logout still resolves.
        try { ShortcutManagerCompat.removeAllDynamicShortcuts(ctx); } catch (Exception ignorar) {}
        call.resolve();
    }

    /** Enciende/apaga el servicio del micrófono en 2° plano (durante llamadas). */
    @PluginMethod
    public void microfono(PluginCall call) {
        // A missing or null "activo" counts as false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("activo", false));
        Context ctx = getContext();
        Intent svc = new Intent(ctx, MicrofonoService.class);
        try {
            if (on) ContextCompat.startForegroundService(ctx, svc);
            else ctx.stopService(svc);
        } catch (Exception ignorar) {}
        if (!on) ruteo(ctx, false, true); // la llamada acaba: soltar ruteo y wake lock
        call.resolve();
    }

    /**
     * Ruteo de la llamada: altavoz (true) u oreja/auriculares (false). Modo de
     * audio + ruta del teléfono + wake lock de proximidad.
     */
    @PluginMethod
    public void altavoz(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // "fin" takes precedence over "on": with fin true the route is reset whatever "on" says.
        boolean fin = Boolean.TRUE.equals(call.getBoolean("fin", false));
        boolean ok = ruteo(getContext(), on, fin);
        JSObject ret = new JSObject();
        ret.put("on", on);
        ret.put("ok", ok);
        call.resolve(ret);
    }

    /**
     * Returns whether the requested route was applied. Any exception, or a missing AudioManager,
     * gives false.
     */
    private static boolean ruteo(Context ctx, boolean on, boolean fin) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            if (fin) {
                // fin de la llamada: se suelta TODO y se vuelve al estado normal
                cercania(ctx, false);
                if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
                else am.setSpeakerphoneOn(false);
                am.setMode(AudioManager.MODE_NORMAL);
                return true;
            }
            // Every call that is not an end switches to MODE_IN_COMMUNICATION, even if no device
            // is found afterwards.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= 31) {
                // dispositivos en orden de preferencia
                int[] prioridad = on
                        ? new int[] { AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        : new int[] { AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                                AudioDeviceInfo.TYPE_BLE_HEADSET,
                                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                                AudioDeviceInfo.TYPE_USB_HEADSET,
                                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE };
                List<AudioDeviceInfo> disponibles = am.getAvailableCommunicationDevices();
                AudioDeviceInfo elegido = null;
                // The first match in priority order wins. With a Bluetooth SCO headset and the
                // earpiece both listed, the headset is chosen and the proximity lock is released.
                for (int tipo : prioridad) {
                    for (AudioDeviceInfo d : disponibles) {
                        if (d.getType() == tipo) { elegido = d; break; }
                    }
                    if (elegido != null) break;
                }
                // se apaga la pantalla solo cuando SUENA el auricular de la oreja
                cercania(ctx, elegido != null && elegido.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                if (elegido != null) return am.setCommunicationDevice(elegido);
                // sin dispositivo: para la oreja se vuelve a la ruta por defecto;
                // el altavoz no se pudo elegir
                if (!on) am.clearCommunicationDevice();
                // When no device matches, an earpiece request reports true because the default
                // route is restored, and a speaker request reports false.
                return !on;
            }
            // Below API 31 there is no device list. The proximity lock is held only when the
            // speaker is off and neither a wired headset nor Bluetooth SCO is active. This branch
            // always returns true.
            am.setSpeakerphoneOn(on);
            boolean auriculares = am.isWiredHeadsetOn() || am.isBluetoothScoOn();
            cercania(ctx, !on && !auriculares);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Enciende/apaga el wake lock de proximidad durante la LLAMADA.
     * Mientras suene por la oreja la pantalla se apaga al acercar el teléfono;
     * con auriculares u altavoz se suelta. Tope de 4 h por si el fin de
     * llamada no corre. */
    private static void cercania(Context ctx, boolean on) {
        try {
            if (on) {
                // The lock is created once and reused. If the device has no proximity wake lock,
                // nothing is created and requests to turn it on do nothing.
                if (cerca == null) {
                    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
                    cerca = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "lordaza:oreja");
                    // The lock is not reference-counted, so a single release undoes any number of
                    // acquires.
                    cerca.setReferenceCounted(false);
                }
                // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms. Acquire only happens when the
                // lock is not already held.
                if (!cerca.isHeld()) cerca.acquire(4 * 60 * 60 * 1000L);
            } else if (cerca != null && cerca.isHeld()) {
                cerca.release(1); // espera a que el teléfono se aleje de la cara
            }
        } catch (Exception ignorar) { /* el ruteo sigue valiendo sin el wake lock */ }
    }

    /** Datos para "Acerca de": versión, Android, si los avisos están permitidos. */
    @PluginMethod
    public void info(PluginCall call) {
        Context ctx = getContext();
        JSObject ret = new JSObject();
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            ret.put("version", pi.versionName);
            // "build" is a long from API 28 and the int versionCode below that. If the package
            // lookup fails, only "version" is set, to an empty string, and "build" is absent.
            ret.put("build", Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode);
        } catch (Exception e) { ret.put("version", ""); }
        ret.put("android", Build.VERSION.RELEASE);
        ret.put("sdk", Build.VERSION.SDK_INT);
        ret.put("equipo", (Build.MANUFACTURER + " " + Build.MODEL).trim());
        ret.put("avisos", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
        // si el sistema permite que un aviso salte a pantalla completa
        boolean full = true;
        // The per-app full-screen check exists only from API 34, so older versions report true.
        if (Build.VERSION.SDK_INT >= 34) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            full = nm != null && nm.canUseFullScreenIntent();
        }
        ret.put("pantallaCompleta", full);
        // capacidades
        ret.put("fotos", true);
        ret.put("altavoz", true);    // ruteo de llamadas incluido
        call.resolve(ret);
    }

    /**
     * Pinta el fondo de la ventana y las barras del sistema con el color del
     * tema. Con "oscuro" los iconos de las barras quedan claros. Tolerante a fallos.
     */
    @PluginMethod
    public void barras(PluginCall call) {
        String color = call.getString("fondo", null);
        boolean oscuro = Boolean.TRUE.equals(call.getBoolean("oscuro", false));
        // The call resolves right away. The UI work runs later on the main thread, and its result
        // is not reported.
        getActivity().runOnUiThread(() -> {
            try {
                Window w = getActivity().getWindow();
                if (color != null) {
                    // An unparseable colour throws here, which also skips the icon appearance set
                    // below.
                    int c = Color.parseColor(color);
                    w.getDecorView().setBackgroundColor(c);
                    // también el fondo del contenedor del WebView
                    if (getBridge() != null && getBridge().getWebView() != null) {
                        View contenedor = (View) getBridge().getWebView().getParent();
                        if (contenedor != null) contenedor.setBackgroundColor(c);
                    }
                    if (Build.VERSION.SDK_INT < 35) {
                        w.setStatusBarColor(c);
                        w.setNavigationBarColor(c);
                    }
                }
                WindowInsetsControllerCompat ic =
                        WindowCompat.getInsetsController(w, w.getDecorView());
                // oscuro=true → fondo oscuro → iconos claros (apariencia no-clara)
                ic.setAppearanceLightStatusBars(!oscuro);
                ic.setAppearanceLightNavigationBars(!oscuro);
            } catch (Exception ignorar) { /* estético */ }
        });
        call.resolve();
    }

    // -------- Actualización in-app --------

    /**
     * Descarga el APK y abre el instalador del sistema. Avisa el progreso con
     * el evento "descarga".
     */
    @PluginMethod
    public void actualizar(PluginCall call) {
        final String url = call.getString("url", "");
        // Only an explicit false stops the setting from opening; a missing or null value counts as
        // true.
        final boolean pedirPermiso = !Boolean.FALSE.equals(call.getBoolean("pedirPermiso", true));
        final Context ctx = getContext();

        // Any URL starting with "http" passes, which covers both http and https.
        if (url == null || !url.startsWith("http")) {
            call.reject("Falta la dirección de la actualización.");
            return;
        }

        // Sin permiso para instalar apps: se abre el ajuste (si se pidió) y se para.
        if (Build.VERSION.SDK_INT >= 26 && !ctx.getPackageManager().canRequestPackageInstalls()) {
            if (pedirPermiso) {
                try {
                    Intent s = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + ctx.getPackageName()));
                    s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(s);
                } catch (Exception ignorar) { /* sin pantalla que abrir */ }
            }
            // Missing install permission resolves with permiso=false rather than rejecting, so the
            // web can tell it apart from a failed download.
            JSObject denegado = new JSObject();
            denegado.put("permiso", false);
            call.resolve(denegado);
            return;
        }

        // The download and the checks run on a worker thread, and the call is resolved or rejected
        // from it.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                File dir = new File(ctx.getCacheDir(), "actualizacion");
                if (!dir.exists()) dir.mkdirs();
                // The file name is fixed, so each download overwrites the previous one.
                File apk = new File(dir, "Lordaza.apk");

                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);

                int codigo = conn.getResponseCode();
                // Any status other than 200, including other 2xx codes, ends in reject.
                if (codigo != 200) {
                    throw new IllegalStateException("HTTP " + codigo);
                }

                // The content length is -1 when the server does not send it, and then no
                // "descarga" events are sent.
                long total = conn.getContentLengthLong();
                long leido = 0;
                int ultimoPct = -1;

                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        leido += n;
                        if (total > 0) {
                            // This is an integer percent; for example, 3,250,000 of 13,000,000
                            // bytes gives 25. Events fire only when the value changes, so there
                            // are at most 101 per download.
                            int pct = (int) (leido * 100 / total);
                            if (pct != ultimoPct) {
                                ultimoPct = pct;
                                JSObject p = new JSObject();
                                p.put("pct", pct);
                                notifyListeners("descarga", p);
                            }
                        }
                    }
                }

                // un APK válido pesa varios MB; uno raro en KB es un error, no la app
                if (apk.length() < 500_000) {
                    // The threshold is 500,000 bytes, about 488 KiB.
                    throw new IllegalStateException("lo que se bajó no es la app");
                }

                // el APK tiene que ser esta misma app, firmada con el mismo certificado
                if (!mismaFirma(ctx, apk)) {
                    apk.delete();
                    throw new IllegalStateException("lo que se bajó no es la app");
                }

                // The authority must match a FileProvider declared as "<package>.fileprovider";
                // otherwise getUriForFile throws and the call is rejected.
                Uri uri = FileProvider.getUriForFile(
                        ctx, ctx.getPackageName() + ".fileprovider", apk);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(uri, "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ctx.startActivity(install);

                // Success means the installer was opened, not that the update was installed.
                JSObject ok = new JSObject();
                ok.put("ok", true);
                call.resolve(ok);
            } catch (Exception e) {
                call.reject("No se pudo bajar la actualización: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /** Comprueba que el APK sea de este mismo paquete y con la firma de la app instalada. */
    @SuppressWarnings("deprecation")
    private static boolean mismaFirma(Context ctx, File apk) {
        // Any failure, including an archive the package manager cannot parse, counts as a
        // mismatch.
        try {
            PackageManager pm = ctx.getPackageManager();
            String paquete = ctx.getPackageName();
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo nuevo = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                if (nuevo == null || nuevo.signingInfo == null
                        || !paquete.equals(nuevo.packageName)) return false;
                Signature[] firmas = nuevo.signingInfo.getApkContentsSigners();
                if (firmas == null || firmas.length == 0) return false;
                // Every signer of the archive must be a certificate of the installed package, and
                // one unknown signer rejects it.
                for (Signature s : firmas) {
                    if (!pm.hasSigningCertificate(paquete, s.toByteArray(),
                            PackageManager.CERT_INPUT_RAW_X509)) return false;
                }
                return true;
            }
            PackageInfo nuevo = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            PackageInfo actual = pm.getPackageInfo(paquete, PackageManager.GET_SIGNATURES);
            if (nuevo == null || nuevo.signatures == null || nuevo.signatures.length == 0
                    || actual == null || actual.signatures == null
                    || !paquete.equals(nuevo.packageName)) return false;
            // Below API 28 both signature lists must be equal as sets, ignoring order and
            // duplicates.
            return new HashSet<>(Arrays.asList(nuevo.signatures))
                    .equals(new HashSet<>(Arrays.asList(actual.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    // -------- Diagnóstico: "Probar notificación" --------
    // Muestra un aviso de PRUEBA por el mismo camino que un aviso real
    // (tipo/title/body/url/k).
    @PluginMethod
    public void probar(PluginCall call) {
        Map<String, String> data = new HashMap<>();
        data.put("tipo", "aviso");
        data.put("title", "Lordaza");
        data.put("body", "Probando: si ves esto, las notificaciones funcionan \uD83C\uDF89");
        data.put("tag", "fd-test");
        data.put("url", "/chat");
        // The timestamp makes the key differ on every press, so no two test notices share a key.
        data.put("k", "test|" + System.currentTimeMillis()); // clave única
        Avisos.mostrar(getContext(), data);
        call.resolve();
    }

    // -------- Diagnóstico: pantalla completa de las llamadas --------
    // Abre el ajuste de pantalla completa (Android 14+) o los detalles de la app.
    @PluginMethod
    public void pedirPantallaCompleta(PluginCall call) {
        Context ctx = getContext();
        try {
            Intent s;
            if (Build.VERSION.SDK_INT >= 34) {
                s = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + ctx.getPackageName()));
            } else {
                s = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + ctx.getPackageName()));
            }
            s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(s);
        } catch (Exception ignorar) { /* sin pantalla que abrir */ }
        call.resolve();
    }

    // -------- Ajustes de avisos de la app --------
    @PluginMethod
    public void ajustesAvisos(PluginCall call) {
        Context ctx = getContext();
        try {
            Intent i;
            if (Build.VERSION.SDK_INT >= 26) {
                i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            } else {
                i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + ctx.getPackageName()));
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception ignorar) { /* sin pantalla que abrir */ }
        call.resolve();
    }

    // -------- Descargas y adjuntos: guardar en Descargas/Lordaza --------
    // Se guarda en DIRECTORY_DOWNLOADS vía MediaStore (Android 10+) o
    // getExternalFilesDir como respaldo. Después se abre con el visor del
    // sistema.
    @PluginMethod
    public void guardarArchivo(PluginCall call) {
        String nombre = call.getString("nombre", "archivo");
        String b64 = call.getString("base64", "");
        String mime = call.getString("mime", "application/octet-stream");
        if (nombre == null || nombre.trim().isEmpty()) nombre = "archivo";
        // Replaces \ / : * ? " < > | with underscores; for example, "a/b:c.pdf" becomes
        // "a_b_c.pdf".
        nombre = nombre.replaceAll("[\\\\/:*?\"<>|]", "_");

        try {
            // Invalid Base64 throws and ends in reject, while an empty string yields a zero-byte
            // file.
            byte[] datos = Base64.decode(b64, Base64.DEFAULT);
            Context ctx = getContext();
            Uri uri;

            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver cr = ctx.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, nombre);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/Lordaza");
                uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) throw new IllegalStateException("No se pudo crear el archivo");
                try (OutputStream os = cr.openOutputStream(uri)) {
                    if (os == null) throw new IllegalStateException("No se pudo escribir el archivo");
                    os.write(datos);
                }
            } else {
                // Before API 29 the file goes to the app-specific folder, or to the cache if that
                // is unavailable. An existing file with the same name there is overwritten.
                File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) dir = ctx.getCacheDir();
                File out = new File(dir, nombre);
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(datos);
                }
                uri = FileProvider.getUriForFile(
                        ctx, ctx.getPackageName() + ".fileprovider", out);
            }

            // "ok" is already true at this point, and a viewer that fails to open below does not
            // undo the save.
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("uri", uri.toString());

            // Toast nativo confirmando
            getActivity().runOnUiThread(() ->
                Toast.makeText(getContext(),
                    "Guardado en Descargas › Lordaza", Toast.LENGTH_SHORT).show());

            // Abrir con el visor del sistema
            try {
                Intent v = new Intent(Intent.ACTION_VIEW);
                v.setDataAndType(uri, mime);
                v.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getActivity().startActivity(v);
                ret.put("abierto", true);
            } catch (Exception e) {
                ret.put("abierto", false); // sin app que lo abra: ya quedó guardado
            }

            call.resolve(ret);
        } catch (Exception e) {
            call.reject("No se pudo guardar el archivo: " + e.getMessage());
        }
    }
}
