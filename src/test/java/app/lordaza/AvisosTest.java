/*
 * Drives notices from end to end. Pushes go to whichever messaging service the manifest registers
 * for the FCM event, and the test reads the notifications, pending intents, preferences and bridge
 * events that result. Pagina opens MainActivity and plays the web page, so a test can subscribe to
 * plugin events and compare what reaches the page with what reaches the shade. Where a push ends
 * up depends on the static MainActivity.enPrimerPlano, which the tests share, so it is reset
 * before each one.
 */
package app.lordaza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 4 to 13: notices, their buttons and the services, each started as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class AvisosTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadowed manager that the tests read back from, by notification id, by shortcut id or as the
     * list of active notices.
     */
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Runs before every test, so each test starts in the background with notifications allowed,
     * whatever order JUnit picks.
     */
    @Before public void enSegundoPlano() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity.enPrimerPlano = false; // no activity of an earlier test is in front
    }

    /** FCM's part: the messaging service that the manifest declares gets a message with this data. */
    private FlowdeskMessagingService servicio() throws Exception {
        // Finds the service the way the platform would deliver an FCM message: by the
        // MESSAGING_EVENT action, limited to this package, so the class the manifest declares is
        // the one tested.
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Takes the first match; if the manifest declares none, get(0) throws and the test fails.
        String clase = app.getPackageManager().queryIntentServices(i, 0).get(0).serviceInfo.name;
        // A new instance is created on every call, so onCreate runs each time; asSubclass fails at
        // once if the declared class is not a FlowdeskMessagingService.
        return (FlowdeskMessagingService) Robolectric.buildService(Class.forName(clase).asSubclass(FlowdeskMessagingService.class)).create().get();
    }

    /** A push's data map from its key, value pairs. */
    static Map<String, String> datos(String... kv) {
        Map<String, String> d = new HashMap<>();
        // Reads the pairs two at a time, so ("tipo","chat") becomes {tipo=chat}; an odd count
        // throws on the last key, and a repeated key keeps the later value.
        for (int i = 0; i < kv.length; i += 2) d.put(kv[i], kv[i + 1]);
        return d;
    }

    private void push(String... kv) throws Exception {
        // Each push is a data-only message handled by a freshly created service from servicio().
        servicio().onMessageReceived(new RemoteMessage.Builder("fcm").setData(datos(kv)).build());
    }

    private static Intent abrirApp(String accion, String callId) {
        // Unwraps the PendingIntent that Avisos.abrirApp builds for request 1, so MainActivity can
        // be started with the exact intent a tap would deliver; the chat path, chat id and video
        // flag are fixed, and only the action and call id vary.
        return shadowOf(Avisos.abrirApp(RuntimeEnvironment.getApplication(), 1, accion, "/chat/7", "7", callId, "video")).getSavedIntent();
    }

    /**
     * Returns null when no notice with that id is posted, which the tests use to check cancelling.
     */
    private Notification aviso(int id) { return shadowOf(nm).getNotification(id); }

    /**
     * Chat notices are found by their conversation shortcut id chat_<chatId>, not by notification
     * id; returns null when none matches.
     */
    private Notification chat(String chatId) {
        for (Notification n : shadowOf(nm).getAllNotifications()) if (("chat_" + chatId).equals(n.getShortcutId())) return n;
        return null;
    }

    /**
     * Takes the data of the latest event sent to a listener, and throws if none has arrived.
     */
    private static JSONObject ultimo(List<JSONObject> eventos) throws Exception {
        return eventos.get(eventos.size() - 1).getJSONObject("data");
    }

    private void enviar(PendingIntent pi) throws Exception {
        // send only queues the broadcast; idling the main looper makes the receiver run before the
        // test asserts.
        pi.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Checks both routes a notice action can take: on a cold open it waits to be fetched by
     * pendiente, and while a listener is registered a new intent arrives as an accion event and
     * leaves nothing pending.
     */
    @Test public void unaAccionDelAvisoLlegaComoEventoOEsperaAPendiente() throws Exception {
        Pagina p = Pagina.abrir(abrirApp("abrir", ""));
        JSONObject d = p.llamar("pendiente", new JSONObject()).getJSONObject("data");
        assertEquals("abrir", d.getString("accion"));
        assertEquals("/chat/7", d.getString("url"));
        // The second pendiente returns {}, so the first read consumes the pending action.
        assertEquals(0, p.llamar("pendiente", new JSONObject()).getJSONObject("data").length());

        String id = p.escuchar("FdNativo", "accion");
        // Delivered to the running activity, as a tap does when the app is already open.
        p.control.newIntent(abrirApp("atender", "c1"));
        assertEquals("c1", ultimo(p.respuestas(id)).getString("callId"));
        assertEquals(0, p.llamar("pendiente", new JSONObject()).getJSONObject("data").length());
    }

    /**
     * A call intent should put the activity over the lock screen and turn the screen on; stopping
     * the activity must undo both, or a later normal launch would keep them.
     */
    @Test public void unaLlamadaEntranteSeMuestraSobreElBloqueoHastaQueSeDetiene() {
        Pagina p = Pagina.abrir(abrirApp("llamada", "c1"));
        assertTrue(shadowOf(p.actividad).getShowWhenLocked());
        assertTrue(shadowOf(p.actividad).getTurnScreenOn());
        p.control.pause().stop();
        assertFalse(shadowOf(p.actividad).getShowWhenLocked());
        assertFalse(shadowOf(p.actividad).getTurnScreenOn());
    }

    /**
     * Two pushes while nothing is in front post two notices; opening the app sets the foreground
     * flag and clears both, and pausing clears the flag.
     */
    @Test public void alVolverALaAppSeBajanLosAvisosDeChatYDeLlamada() throws Exception {
        push("tipo", "chat", "chatId", "7", "title", "Ana", "body", "hola", "k", "m1");
        push("tipo", "llamada", "callId", "c1", "title", "Ana te está llamando", "k", "l1");
        assertEquals(2, nm.getActiveNotifications().length);
        Pagina p = Pagina.abrir();
        assertTrue(MainActivity.enPrimerPlano);
        assertEquals(0, nm.getActiveNotifications().length);
        p.control.pause();
        assertFalse(MainActivity.enPrimerPlano);
    }

    /**
     * While the page is in front, an untyped push and a chat push both reach it as
     * pushNotificationReceived events and post nothing. In the background, a call push posts the
     * call notice and a call end removes it, while an untyped push still reaches the page, making
     * three events in all.
     */
    @Test public void elDespachoSigueAlTipoYAlPrimerPlano() throws Exception {
        Pagina p = Pagina.abrir();
        String id = p.escuchar("PushNotifications", "pushNotificationReceived");
        push("sin", "tipo");
        push("tipo", "chat", "chatId", "7", "title", "Ana", "body", "hola", "k", "m1");
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals(2, p.respuestas(id).size());

        p.control.pause();
        push("tipo", "llamada", "callId", "c1", "title", "Ana te está llamando", "k", "l1");
        assertNotNull(aviso(Avisos.ID_LLAMADA));
        push("tipo", "llamada-fin", "callId", "c1");
        assertNull(aviso(Avisos.ID_LLAMADA));
        push("sin", "tipo");
        assertEquals(3, p.respuestas(id).size());

        p.control.resume();
        // Back in front, a call end goes to the page as an event carrying its original data under
        // data.
        push("tipo", "llamada-fin", "callId", "c1");
        assertEquals("llamada-fin", ultimo(p.respuestas(id)).getJSONObject("data").getString("tipo"));
    }

    /**
     * A new token is emitted to registration listeners as {value} and stored under token in the
     * fd_avisos preferences.
     */
    @Test public void unTokenNuevoLlegaALaWebYQuedaGuardado() throws Exception {
        Pagina p = Pagina.abrir();
        String id = p.escuchar("PushNotifications", "registration");
        servicio().onNewToken("tok-1");
        assertEquals("tok-1", ultimo(p.respuestas(id)).getString("value"));
        assertEquals("tok-1", app.getSharedPreferences("fd_avisos", 0).getString("token", null));
    }

    /**
     * Ten messages for chat 7 post one notice, and the eleventh push repeats the key a10. The
     * style keeps only the last eight, m3 to m10, while number counts all ten, and the chat
     * becomes the first dynamic shortcut. A second chat then brings a group summary.
     */
    @Test public void cadaChatLlevaSuHistorialYDosChatsTraenElResumen() throws Exception {
        for (int i = 1; i <= 10; i++) push("tipo", "chat", "chatId", "7", "de", "ana@x.com", "title", "Ana", "body", "m" + i, "k", "a" + i);
        // It uses the same k as the tenth message, so it is dropped, and number stays at 10.
        push("tipo", "chat", "chatId", "7", "title", "Ana", "body", "repetido", "k", "a10");
        assertEquals(1, nm.getActiveNotifications().length);
        Notification n = chat("7");
        NotificationCompat.MessagingStyle s = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
        assertEquals(8, s.getMessages().size());
        assertEquals("m3", s.getMessages().get(0).getText().toString());
        assertEquals("m10", s.getMessages().get(7).getText().toString());
        // Those ten pushes set de, so the sender's person is expected to carry an icon.
        assertNotNull(s.getMessages().get(0).getPerson().getIcon());
        assertEquals(10, n.number);
        assertEquals("chat_7", ShortcutManagerCompat.getDynamicShortcuts(app).get(0).getId());

        // The title "Bea en Equipo" is expected to give the sender name Bea, to stay whole as the
        // conversation title and to mark a group conversation.
        push("tipo", "chat", "chatId", "9", "title", "Bea en Equipo", "body", "hola", "k", "b1");
        s = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(chat("9"));
        assertTrue(s.isGroupConversation());
        assertEquals("Bea en Equipo", s.getConversationTitle().toString());
        assertEquals("Bea", s.getMessages().get(0).getPerson().getName().toString());
        // The summary sits on ID_CHAT: chat 7's 10 messages plus chat 9's 1 make 11 messages
        // across 2 chats.
        assertEquals("11 mensajes de 2 chats", aviso(Avisos.ID_CHAT).extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * A call push posts a CallStyle notice whose full-screen intent carries fd_accion llamada and
     * whose answer and decline intents carry the call id. A call end cancels it only when its
     * callId matches, or when it carries no callId.
     */
    @Test public void laLlamadaEntranteTieneSusBotonesYSeCierraSoloConSuId() throws Exception {
        push("tipo", "llamada", "callId", "c1", "gid", "7", "title", "Ana te está llamando", "k", "l1");
        Notification n = aviso(Avisos.ID_LLAMADA);
        assertEquals(Notification.CallStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("llamada", shadowOf(n.fullScreenIntent).getSavedIntent().getStringExtra("fd_accion"));
        PendingIntent rechazar = n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class);
        PendingIntent atender = n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class);
        assertEquals(AccionReceiver.RECHAZAR, shadowOf(rechazar).getSavedIntent().getAction());
        assertEquals("c1", shadowOf(atender).getSavedIntent().getStringExtra("fd_call"));

        // c2 is not the c1 on show, so the notice stays.
        push("tipo", "llamada-fin", "callId", "c2");
        assertNotNull(aviso(Avisos.ID_LLAMADA));
        push("tipo", "llamada-fin", "callId", "c1");
        assertNull(aviso(Avisos.ID_LLAMADA));
        push("tipo", "llamada", "callId", "c3", "title", "Bea te está llamando", "k", "l2");
        // With no callId, whatever call is showing is expected to be cleared.
        push("tipo", "llamada-fin");
        assertNull(aviso(Avisos.ID_LLAMADA));
    }

    /**
     * Other types are posted by tag: the id is the tag's hashCode with its top four bits cleared,
     * so it is never negative. Without a tag, k is hashed instead, and a push without a title
     * shows Lordaza.
     */
    @Test public void otroAvisoLlevaTituloTextoYFotoConSuIdDeTagOK() throws Exception {
        push("tipo", "mencion", "title", "Ana te mencionó", "body", "mirá esto", "de", "ana@x.com", "deNombre", "Ana", "tag", "t-1", "k", "z1");
        Notification n = aviso("t-1".hashCode() & 0x0FFFFFFF);
        assertEquals("Ana te mencionó", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("mirá esto", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The push set de, so a large icon is expected.
        assertNotNull(n.getLargeIcon());
        push("tipo", "aviso", "body", "sin tag", "k", "z2");
        assertEquals("Lordaza", aviso("z2".hashCode() & 0x0FFFFFFF).extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * The decline button cancels the call notice and reaches the page as accion rechazar with the
     * callId. Swiping one chat away forgets only that chat, so a new message for chat 7 counts 2
     * messages in 2 chats, not 3. Swiping the summary clears everything and leaves chats2 as {}.
     */
    @Test public void losBotonesRechazanLaLlamadaYOlvidanLosChats() throws Exception {
        Pagina p = Pagina.abrir();
        // Paused so that the call push posts a notice instead of going to the page.
        p.control.pause();
        String id = p.escuchar("FdNativo", "accion");
        push("tipo", "llamada", "callId", "c1", "title", "Ana te está llamando", "k", "l1");
        enviar(aviso(Avisos.ID_LLAMADA).extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));
        assertNull(aviso(Avisos.ID_LLAMADA));
        assertEquals("rechazar", ultimo(p.respuestas(id)).getString("accion"));
        assertEquals("c1", ultimo(p.respuestas(id)).getString("callId"));

        push("tipo", "chat", "chatId", "7", "title", "Ana", "body", "hola", "k", "m1");
        push("tipo", "chat", "chatId", "9", "title", "Bea", "body", "hola", "k", "m2");
        enviar(chat("7").deleteIntent);
        assertNotNull(aviso(Avisos.ID_CHAT)); // cancelling the summary takes chat 9 down with it
        push("tipo", "chat", "chatId", "7", "title", "Ana", "body", "otra", "k", "m3");
        assertEquals("2 mensajes de 2 chats", aviso(Avisos.ID_CHAT).extras.getString(Notification.EXTRA_TITLE));
        enviar(aviso(Avisos.ID_CHAT).deleteIntent);
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals("{}", app.getSharedPreferences("fd_avisos", 0).getString("chats2", "{}"));
    }

    @Test public void elServicioDelMicrofonoAvisaYMantieneLaCpuDespierta() throws Exception {
        Pagina p = Pagina.abrir();
        p.llamar("microfono", new JSONObject().put("activo", true));
        Intent i = shadowOf(app).getNextStartedService();
        // Robolectric only records the started service, so the recorded intent is replayed into a
        // built service; startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<MicrofonoService> s = Robolectric.buildService(MicrofonoService.class, i).create().startCommand(0, 1);
        assertEquals(3001, shadowOf(s.get()).getLastForegroundNotificationId());
        PowerManager.WakeLock w = ShadowPowerManager.getLatestWakeLock();
        assertEquals("lordaza:llamada", shadowOf(w).getTag());
        assertTrue(w.isHeld());
        // Destroying the service must release the wake lock, which the next assertion checks.
        s.destroy();
        assertFalse(w.isHeld());
    }
}
