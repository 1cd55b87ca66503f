/*
 * Calls each FdNativo method through Pagina as the web page would and checks the answer and its
 * effects on the shadowed system: notices, app files, started or stopped services and activities,
 * audio routing and the window. Each test opens a new MainActivity after granting the notification
 * permission. Helpers wrap a call, assert success and return its data. Notices are posted directly
 * with Avisos.mostrar, without the messaging service.
 */
package app.lordaza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.view.WindowCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Jobs 14 to 26: FdNativo's methods, called as the web calls them. */
@RunWith(RobolectricTestRunner.class)
public class MetodosTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    /**
     * Set by abrir before every test, so each test talks to its own activity.
     */
    private Pagina p;

    @Before public void abrir() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        p = Pagina.abrir();
    }

    /** FdNativo.metodo(opciones) as the web calls it; the answer. */
    private JSONObject llamar(String metodo, String opciones) throws Exception {
        // Options are written as relaxed JSON text such as {callId:'c2'}, which org.json accepts
        // with unquoted keys and single quotes.
        return p.llamar(metodo, new JSONObject(opciones));
    }

    private JSONObject datos(String metodo, String opciones) throws Exception {
        JSONObject r = llamar(metodo, opciones);
        // The whole answer becomes the failure message, so an error answer shows its error;
        // optJSONObject gives null when there is no data object.
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.optJSONObject("data");
    }

    /**
     * Reuses AvisosTest's pair parsing to build the push data.
     */
    private void mostrar(String... kv) { Avisos.mostrar(app, AvisosTest.datos(kv)); }

    private File foto(String clave) { return new File(app.getFilesDir(), "fotos/" + clave + ".png"); }

    /**
     * cerrarLlamada cancels the call notice only when the given callId matches the one shown.
     */
    @Test public void cerrarLlamadaRetiraElAvisoDeEsaLlamada() throws Exception {
        mostrar("tipo", "llamada", "callId", "c1", "title", "Ana te está llamando", "k", "l1");
        datos("cerrarLlamada", "{callId:'c2'}");
        assertNotNull(shadowOf(nm).getNotification(Avisos.ID_LLAMADA));
        datos("cerrarLlamada", "{callId:'c1'}");
        assertNull(shadowOf(nm).getNotification(Avisos.ID_LLAMADA));
    }

    @Test public void limpiarChatBajaLosChatsYElResumen() throws Exception {
        mostrar("tipo", "chat", "chatId", "7", "title", "Ana", "body", "hola", "k", "m1");
        mostrar("tipo", "chat", "chatId", "9", "title", "Bea", "body", "hola", "k", "m2");
        // Two chats post three notices: one for each chat, plus the summary.
        assertEquals(3, nm.getActiveNotifications().length);
        datos("limpiarChat", "{}");
        assertEquals(0, nm.getActiveNotifications().length);
        assertFalse(Avisos.prefs(app).contains("chats2"));
    }

    /**
     * Builds a real 40 by 20 PNG as a data URL. The list holds a key with a photo, a photo without
     * a key and a key with a null photo; hechas is expected to be 2. The saved file must be
     * Fotos.LADO wide, and g_7 must be deleted.
     */
    @Test public void avataresGuardaLasFotosConClaveYBorraLasNulas() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // Saved first, so the null photo later in the list has a file to delete.
        Fotos.guardar(app, "g:7", url);
        assertTrue(foto("g_7").exists());
        JSONObject r = datos("avatares", "{lista:[{k:'e:ana@x.com',foto:'" + url + "'},{foto:'" + url + "'},{k:'g:7',foto:null}]}");
        assertEquals(2, r.getInt("hechas"));
        assertEquals(Fotos.LADO, android.graphics.BitmapFactory.decodeFile(foto("e_ana_x.com").getPath()).getWidth());
        assertFalse(foto("g_7").exists());
    }

    /**
     * salir is expected to clear every notice, every file in the photo folder and the dynamic
     * shortcuts. A one-byte file is written at a photo path so there is one to remove.
     */
    @Test public void salirBorraAvisosFotosYAtajos() throws Exception {
        mostrar("tipo", "chat", "chatId", "7", "title", "Ana", "body", "hola", "k", "m1");
        Fotos.guardar(app, "e:ana@x.com", null);
        Files.write(foto("e_ana_x.com").toPath(), new byte[] {1});
        // The chat notice is expected to have published its shortcut, so there is one to remove.
        assertEquals(1, ShortcutManagerCompat.getDynamicShortcuts(app).size());
        datos("salir", "{}");
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals(0, new File(app.getFilesDir(), "fotos").list().length);
        assertEquals(0, ShortcutManagerCompat.getDynamicShortcuts(app).size());
    }

    @Test public void microfonoApagadoParaElServicioYSueltaElAudio() throws Exception {
        datos("microfono", "{activo:true}");
        assertEquals(MicrofonoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Set to in-communication here, so the test can see microfono off restore MODE_NORMAL.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        datos("microfono", "{activo:false}");
        assertEquals(MicrofonoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    /**
     * Earpiece and speaker are available. on:true selects the speaker in communication mode,
     * on:false goes back to the earpiece, and fin:true clears the device and returns to normal
     * mode, even though on is also set.
     */
    @Test public void altavozEligeLaRutaYFinLaSuelta() throws Exception {
        AudioDeviceInfo parlante = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo oreja = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        shadowOf(audio).setAvailableCommunicationDevices(List.of(oreja, parlante));
        assertTrue(datos("altavoz", "{on:true}").getBoolean("ok"));
        assertEquals(parlante, audio.getCommunicationDevice());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        datos("altavoz", "{on:false}");
        assertEquals(oreja, audio.getCommunicationDevice());
        JSONObject r = datos("altavoz", "{on:true,fin:true}");
        assertTrue(r.getBoolean("ok"));
        assertNull(audio.getCommunicationDevice());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    /**
     * Expected values for this test build: version 1.0, build 1 and API 35; avisos follows whether
     * notifications are enabled.
     */
    @Test public void infoDaLaVersionYLoQueElEquipoPermite() throws Exception {
        JSONObject r = datos("info", "{}");
        assertEquals("1.0", r.getString("version"));
        assertEquals(1, r.getInt("build"));
        assertEquals(35, r.getInt("sdk"));
        assertTrue(r.getBoolean("avisos"));
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(datos("info", "{}").getBoolean("avisos"));
    }

    @Test public void barrasPintaElFondoYLosIconos() throws Exception {
        datos("barras", "{fondo:'#102030',oscuro:true}");
        // esperar runs the queued work before the window is read; #102030 must come out opaque as
        // 0xFF102030, and oscuro:true leaves the light status-bar look off.
        p.esperar();
        android.view.Window w = p.actividad.getWindow();
        assertEquals(0xFF102030, ((ColorDrawable) w.getDecorView().getBackground()).getColor());
        assertFalse(WindowCompat.getInsetsController(w, w.getDecorView()).isAppearanceLightStatusBars());
    }

    /**
     * A non-http URL fails at once. Without install permission the answer is permiso:false and the
     * unknown-sources screen opens. With permission, 600,000 zero bytes are not a package of this
     * app, so the call fails and no apk is left in the cache.
     */
    @Test public void actualizarPideUrlYPermisoYRechazaLoQueNoEsLaApp() throws Exception {
        assertFalse(llamar("actualizar", "{url:'ftp://x/app.apk'}").getBoolean("success"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(datos("actualizar", "{url:'http://x/app.apk'}").getBoolean("permiso"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        try (ServidorLocal s = new ServidorLocal("/app.apk", 200, new byte[600_000])) {
            assertFalse(llamar("actualizar", "{url:'" + ServidorLocal.origen() + "/app.apk'}").getBoolean("success"));
        }
        assertFalse(new File(app.getCacheDir(), "actualizacion/Lordaza.apk").exists());
    }

    @Test public void actualizarBajaLaAppFirmadaYAbreElInstalador() throws Exception {
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // The same SigningInfo, with one signature, goes on both the installed package and the
        // downloaded archive, so their signers match.
        SigningInfo firmas = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(firmas)).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        shadowOf(pm).getInternalMutablePackageInfo("app.lordaza").signingInfo = firmas;
        PackageInfo archivo = new PackageInfo();
        archivo.packageName = "app.lordaza";
        archivo.signingInfo = firmas;
        // Archive info is registered for the path the download is saved to, so parsing the
        // downloaded file yields this package.
        shadowOf(pm).setPackageArchiveInfo(new File(app.getCacheDir(), "actualizacion/Lordaza.apk").getPath(), archivo);
        String id = p.escuchar("FdNativo", "descarga");
        try (ServidorLocal s = new ServidorLocal("/app.apk", 200, new byte[600_000])) {
            assertTrue(datos("actualizar", "{url:'" + ServidorLocal.origen() + "/app.apk'}").getBoolean("ok"));
        }
        List<JSONObject> pct = p.respuestas(id);
        // Progress events must end at pct 100 once the download completes.
        assertEquals(100, pct.get(pct.size() - 1).getJSONObject("data").getInt("pct"));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("content://app.lordaza.fileprovider/actualizacion/Lordaza.apk", i.getDataString());
        assertEquals("application/vnd.android.package-archive", i.getType());
    }

    @Test public void probarMuestraUnAvisoDePrueba() throws Exception {
        datos("probar", "{}");
        // probar posts with the fixed tag fd-test on the general channel, so its id is that tag's
        // masked hash.
        Notification n = shadowOf(nm).getNotification("fd-test".hashCode() & 0x0FFFFFFF);
        assertEquals("Lordaza", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Avisos.CANAL_AVISOS, n.getChannelId());
    }

    @Test public void pedirPantallaCompletaAbreSuAjusteParaEstaApp() throws Exception {
        datos("pedirPantallaCompleta", "{}");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, i.getAction());
        assertEquals("package:app.lordaza", i.getDataString());
    }

    @Test public void ajustesAvisosAbreLosAjustesDeAvisosDeEstaApp() throws Exception {
        datos("ajustesAvisos", "{}");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("app.lordaza", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test public void guardarArchivoDejaElArchivoEnDescargasLordaza() throws Exception {
        // Registers DescargasDelEquipo under the MediaStore authority, so each insert becomes a
        // real file under public Downloads.
        Robolectric.setupContentProvider(DescargasDelEquipo.class, MediaStore.AUTHORITY);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Lordaza");
        // The slash and colon in a/b:c.pdf are expected to become underscores, and the written
        // bytes must read back as hola.
        JSONObject r = datos("guardarArchivo", "{nombre:'a/b:c.pdf',base64:'aG9sYQ==',mime:'application/pdf'}");
        assertEquals("hola", new String(Files.readAllBytes(new File(dir, "a_b_c.pdf").toPath())));
        assertTrue(r.getBoolean("abierto"));
        assertEquals(r.getString("uri"), shadowOf(app).getNextStartedActivity().getDataString());
        // esperar runs the queued work, so the toast has been shown before it is read.
        p.esperar();
        assertEquals("Guardado en Descargas › Lordaza", ShadowToast.getTextOfLatestToast());
        // An empty name falls back to archivo, and empty content still writes a file.
        datos("guardarArchivo", "{nombre:'',base64:''}");
        assertTrue(new File(dir, "archivo").exists());
    }
}
