/*
 * Builds and posts the app's Android notifications from push data maps, keeping their state in
 * SharedPreferences. mostrar is the entry point: it closes a call on "llamada-fin", drops repeated
 * keys, then routes to the call, chat or plain builder. Each chat message is appended to a JSON
 * history under "chats2", shown as one MessagingStyle notification per chat with a stable id,
 * linked to a dynamic shortcut, and summarized by an InboxStyle group summary. Dismissals come
 * back through AccionReceiver to olvidarChat, which trims the history and refreshes the summary.
 * The history and dedupe methods are synchronized on the class lock.
 */
package app.lordaza;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Avisos nativos: canales propios, chats agrupados con MessagingStyle,
 *  llamadas entrantes y el aviso fijo del micrófono. */
final class Avisos {
    // Canales.
    static final String CANAL_MENSAJES = "mensajes";
    static final String CANAL_AVISOS = "avisos";
    /**
     * On Android 8+ a channel's sound, vibration and importance are fixed once created, so
     * crearCanales re-running createNotificationChannel leaves existing user settings in place.
     */
    static final String CANAL_LLAMADAS = "llamadas_v1";
    static final String CANAL_EN_CURSO = "en_curso";

    // Extras que viajan en las acciones de la notificación -> MainActivity.
    static final String EXTRA_ACCION = "fd_accion";
    /**
     * abrirApp writes url, gid, call and kind as empty strings rather than null, so readers can
     * compare them without null checks.
     */
    static final String EXTRA_URL = "fd_url";
    static final String EXTRA_GID = "fd_gid";
    static final String EXTRA_CALL = "fd_call";
    static final String EXTRA_KIND = "fd_kind";

    // IDs fijos: resumen de chats, llamada y micrófono.
    static final int ID_CHAT = 1001;
    /**
     * idDeAviso and mostrarSuelto shift hashed ids that land on one of these three values, so chat
     * or plain notices never replace the summary, call or microphone notice.
     */
    static final int ID_LLAMADA = 2001;
    static final int ID_MICROFONO = 3001;
    /**
     * Shared by every chat notification and the summary, which is what lets the summary collapse
     * them in the drawer.
     */
    static final String GRUPO_CHATS = "app.lordaza.CHATS";
    private static final String PREFS = "fd_avisos";
    /**
     * Only the last eight messages per chat are stored and shown; the counter "n" keeps counting
     * past it.
     */
    private static final int MAX_MENSAJES = 8;
    private static final int COLOR = 0xFFEA6A1E;

    private Avisos() {}

    /**
     * Holds the keys "vistos" (dedupe), "chats2" (chat history), "llamada" (active call id) and
     * "chats" (only removed here).
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
    /**
     * Every map lookup goes through this, so absent push fields behave like empty strings.
     */
    private static String sinNulo(String v) { return v == null ? "" : v; }

    // ---------- canales ----------
    static void crearCanales(Context c) {
        // Channels exist only from API 26; below that, the builders' setPriority, setSound and
        // setVibrate calls take effect instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager mgr = c.getSystemService(NotificationManager.class);
        if (mgr == null) return;

        NotificationChannel msg = new NotificationChannel(CANAL_MENSAJES,
            "Mensajes", NotificationManager.IMPORTANCE_HIGH);
        msg.setDescription("Mensajes nuevos de los chats");
        msg.enableVibration(true);
        mgr.createNotificationChannel(msg);

        NotificationChannel avisos = new NotificationChannel(CANAL_AVISOS,
            "Menciones y asignaciones", NotificationManager.IMPORTANCE_HIGH);
        avisos.setDescription("Cuando te mencionan o te asignan una tarea");
        avisos.enableVibration(true);
        mgr.createNotificationChannel(avisos);

        NotificationChannel llamadas = new NotificationChannel(CANAL_LLAMADAS,
            "Llamadas", NotificationManager.IMPORTANCE_HIGH);
        llamadas.setDescription("Llamadas y videollamadas entrantes");
        // The ringtone is set on the channel because from Android 8 the channel's sound overrides
        // the one set on the call builder.
        llamadas.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        llamadas.enableVibration(true);
        // The pattern starts with no delay and then alternates vibrate and pause, in milliseconds.
        llamadas.setVibrationPattern(new long[]{0, 900, 700, 900, 700});
        llamadas.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mgr.createNotificationChannel(llamadas);

        // Low importance keeps the microphone notice silent and collapsed; badges are off because
        // it is not unread content.
        NotificationChannel curso = new NotificationChannel(CANAL_EN_CURSO,
            "Micrófono en uso", NotificationManager.IMPORTANCE_LOW);
        curso.setDescription("Llamada o grabación en curso");
        curso.setShowBadge(false);
        mgr.createNotificationChannel(curso);
    }

    // ---------- PendingIntents ----------
    static PendingIntent abrirApp(Context c, int codigo, String accion,
                                  String url, String gid, String callId, String kind) {
        // Example: codigo 2102 and accion "atender" give the action
        // "app.lordaza.AVISO.atender.2102", distinct from every other action/code pair.
        Intent i = new Intent(c, MainActivity.class);
        // Action única por aviso: los PendingIntent que solo difieren en los
        // extras se reutilizarían entre notificaciones.
        i.setAction("app.lordaza.AVISO." + accion + "." + codigo);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra(EXTRA_ACCION, accion);
        i.putExtra(EXTRA_URL, sinNulo(url));
        i.putExtra(EXTRA_GID, sinNulo(gid));
        i.putExtra(EXTRA_CALL, sinNulo(callId));
        i.putExtra(EXTRA_KIND, sinNulo(kind));
        // With FLAG_UPDATE_CURRENT, a PendingIntent matching an existing one has its extras
        // replaced by these, so the latest url or call id wins.
        return PendingIntent.getActivity(c, codigo, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ---------- publicación ----------
    private static boolean puedeAvisar(Context c) {
        // Posting is skipped entirely when the user turned notifications off or, on API 33+, never
        // granted POST_NOTIFICATIONS.
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= 33
            && ContextCompat.checkSelfPermission(c,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }
    private static void publicar(Context c, int id, Notification n) {
        if (!puedeAvisar(c)) return;
        // A SecurityException from notify is swallowed, so a failed post is silent and callers
        // never see an error.
        try { NotificationManagerCompat.from(c).notify(id, n); }
        catch (SecurityException ignorado) {}
    }

    // ---------- anti-duplicado por clave "k" (guarda las últimas 40) ----------
    private static synchronized boolean yaVisto(Context c, String clave) {
        // Keys without a value are never deduplicated. The last keys are kept as one
        // newline-joined string; a key already present returns true and is not re-added.
        if (clave == null || clave.isEmpty()) return false;
        SharedPreferences p = prefs(c);
        List<String> vistos = new ArrayList<>();
        for (String v : p.getString("vistos", "").split("\n")) if (!v.isEmpty()) vistos.add(v);
        if (vistos.contains(clave)) return true;
        vistos.add(clave);
        while (vistos.size() > 40) vistos.remove(0);
        p.edit().putString("vistos", String.join("\n", vistos)).apply();
        return false;
    }

    // =====================================================================
    // DESPACHO
    // =====================================================================
    static void mostrar(Context c, Map<String, String> d) {
        // "llamada-fin" is handled before the dedupe check, so a call-end push is never swallowed
        // as a repeat.
        String tipo = sinNulo(d.get("tipo"));
        if ("llamada-fin".equals(tipo)) { cerrarLlamada(c, d.get("callId")); return; }
        if (yaVisto(c, d.get("k"))) return;
        // Any type other than "llamada" or "chat", including a missing one, is shown as a plain
        // notice.
        if ("llamada".equals(tipo)) mostrarLlamada(c, d);
        else if ("chat".equals(tipo)) mostrarChat(c, d);
        else mostrarSuelto(c, d);
    }

    private static String idDeChat(Map<String, String> d) {
        // An explicit chatId wins; otherwise the segment after "/chat/" in the url is used, e.g.
        // "/chat/abc?x=1" gives "abc", and with neither every message shares the id "chat".
        String id = sinNulo(d.get("chatId"));
        if (!id.isEmpty()) return id;
        Matcher m = Pattern.compile("/chat/([^/?#]+)")
            .matcher(sinNulo(d.get("url")));
        return m.find() ? m.group(1) : "chat";
    }
    private static String enumerar(List<String> nombres) {
        // Examples: ["A","B"] gives "A y B"; four or more names, e.g. five, give "A, B y 3 más".
        // An empty list is not handled.
        if (nombres.size() == 1) return nombres.get(0);
        if (nombres.size() == 2) return nombres.get(0) + " y " + nombres.get(1);
        if (nombres.size() == 3) return nombres.get(0) + ", " + nombres.get(1) + " y " + nombres.get(2);
        return nombres.get(0) + ", " + nombres.get(1) + " y " + (nombres.size() - 2) + " más";
    }

    /** ID estable por chat: pusheos nuevos del MISMO chat reemplazan su aviso,
     *  los de chats distintos se apilan (cada uno con su foto). */
    private static int idDeAviso(String chatId) {
        // The mask clears the sign and top bits, so ids stay non-negative and below 0x10000000;
        // the same chatId always maps to the same id.
        int id = ("chat:" + chatId).hashCode() & 0x0FFFFFFF;
        // no pisar los IDs fijos
        return (id == ID_CHAT || id == ID_LLAMADA || id == ID_MICROFONO) ? id + 11 : id;
    }

    // ---------- estado por chat (historial, número, fotos) ----------
    // Formato v2: {"chatId": {"n":2,"nombre":"…","url":"…","grupo":true,
    //              "emoji":"🍕","msgs":[{"de","nombre","texto","at","foto"}]}}
    private static JSONObject chatsGuardados(SharedPreferences p) {
        // Unreadable or missing stored JSON yields an empty object, so the history silently
        // restarts instead of failing.
        try { return new JSONObject(p.getString("chats2", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }
    private static long fecha(String iso) {
        // Missing or unparseable timestamps fall back to the current time, so a message is never
        // dropped for a bad date.
        if (iso == null || iso.isEmpty()) return System.currentTimeMillis();
        try {
            SimpleDateFormat f = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Only the first 19 characters are read, dropping fractions and any zone suffix, and
            // are taken as UTC.
            String s = iso.length() >= 19 ? iso.substring(0, 19) : iso;
            java.util.Date d = f.parse(s);
            return d == null ? System.currentTimeMillis() : d.getTime();
        } catch (Exception e) { return System.currentTimeMillis(); }
    }

    /** Foto del remitente: el agente usa el logo; el resto, lo que resuelva
     *  Fotos (con la foto de la push, si vino). */
    private static Bitmap fotoDeAutor(Context c, String de, String nombre, String fotoPush) {
        // The address match ignores case; when the logo cannot be loaded, the agent falls through
        // to Fotos like any other author.
        if (AGENTE.equalsIgnoreCase(de)) {
            Bitmap logo = Fotos.logo(c);
            if (logo != null) return logo;
        }
        return Fotos.dePersona(c, de, nombre, fotoPush);
    }
    private static final String AGENTE = "agente@asistente.example";

    /** Mensaje de chat: se actualiza el historial persistido y se publica UNA
     *  tanda por chat con MessagingStyle. */
    private static synchronized void mostrarChat(Context c, Map<String, String> d) {
        // Synchronized because it reads, changes and rewrites "chats2"; two pushes in parallel
        // would otherwise each save over the other's message.
        SharedPreferences p = prefs(c);
        JSONObject raiz = chatsGuardados(p);

        String chatId = idDeChat(d);
        // title llega como "AUTOR en GRUPO" (grupos) o como el nombre del autor.
        String title = sinNulo(d.get("title"));
        String body = sinNulo(d.get("body"));
        // Si llega el campo explícito, usarlo; si no, deducirlo del título.
        final boolean esGrupo = d.containsKey("esGrupo")
            ? "1".equals(d.get("esGrupo")) : title.contains(" en ");
        String autor = sinNulo(d.get("de")).toLowerCase(Locale.ROOT);
        String autorNombre = sinNulo(d.get("deNombre"));
        if (autorNombre.isEmpty()) {
            int en = title.indexOf(" en ");
            // For a group title "Ana en Ventas" the author is "Ana"; a title starting with " en "
            // (index 0) is kept whole, and an empty title gives "Lordaza".
            autorNombre = esGrupo && en > 0 ? title.substring(0, en)
                : (title.isEmpty() ? "Lordaza" : title);
        }
        String texto = sinNulo(d.get("texto"));
        if (texto.isEmpty()) texto = body;
        String chatNombre = sinNulo(d.get("chatName"));
        // For a DM the chat is named after its author; for a group the whole title is used when
        // chatName is absent.
        if (chatNombre.isEmpty()) chatNombre = esGrupo ? title : autorNombre;
        String url = sinNulo(d.get("url"));
        // A fallback url built from the chat id keeps the notification and the shortcut able to
        // open the chat.
        if (url.isEmpty()) url = "/chat/" + chatId;
        long at = fecha(d.get("at"));

        JSONObject entrada;
        JSONArray msgs;
        int n;
        try {
            entrada = raiz.optJSONObject(chatId);
            if (entrada == null) entrada = new JSONObject();
            // "n" counts every message since the chat was last forgotten, so it can exceed the
            // eight messages kept in "msgs".
            n = entrada.optInt("n", 0) + 1;
            msgs = entrada.optJSONArray("msgs");
            if (msgs == null) msgs = new JSONArray();
            JSONObject m = new JSONObject();
            m.put("de", autor);
            m.put("nombre", autorNombre);
            m.put("texto", texto);
            m.put("at", at);
            m.put("foto", sinNulo(d.get("deFoto")));
            msgs.put(m);
            while (msgs.length() > MAX_MENSAJES) msgs.remove(0); // rolling
            entrada.put("n", n);
            entrada.put("nombre", chatNombre);
            entrada.put("url", url);
            entrada.put("grupo", esGrupo);
            entrada.put("emoji", sinNulo(d.get("grupoEmoji")));
            entrada.put("grupoNombre", sinNulo(d.get("grupo")));
            entrada.put("msgs", msgs);
            raiz.put(chatId, entrada);
        } catch (Exception e) { return; }
        // The history is saved before the notification is built, so later pushes and the summary
        // see this message even if posting is skipped.
        p.edit().putString("chats2", raiz.toString()).apply();

        // ---- MessagingStyle con todo el historial del chat ----
        Person yo = new Person.Builder().setName("Vos").setKey("yo").build();
        NotificationCompat.MessagingStyle estilo = new NotificationCompat.MessagingStyle(yo);
        if (esGrupo) estilo.setConversationTitle(chatNombre).setGroupConversation(true);
        Map<String, Person> personas = new HashMap<>();
        // autor del último mensaje, para el shortcut de un DM
        Person ultima = null;
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (m == null) continue;
            String m_de = m.optString("de", "");
            String m_nombre = m.optString("nombre", "");
            // People are keyed by address, or by "n:" plus the display name when no address came,
            // so nameless authors with different names stay distinct.
            String clave = m_de.isEmpty() ? "n:" + m_nombre : m_de;
            Person per = personas.get(clave);
            // One Person per key per publication, so each author's photo is resolved once even
            // across several of their messages.
            if (per == null) {
                Bitmap foto = fotoDeAutor(c, m_de, m_nombre, m.optString("foto", ""));
                Person.Builder b = new Person.Builder()
                    .setName(m_nombre.isEmpty() ? "Alguien" : m_nombre).setKey(clave);
                if (foto != null) b.setIcon(IconCompat.createWithBitmap(foto));
                per = b.build();
                personas.put(clave, per);
            }
            // After the loop this holds the newest message's author, which is what a DM shortcut
            // is tied to.
            ultima = per;
            estilo.addMessage(new NotificationCompat.MessagingStyle.Message(
                m.optString("texto", ""), m.optLong("at", System.currentTimeMillis()), per));
        }

        // la foto que muestra la lista de avisos: grupos -> foto del grupo; DM -> del autor
        Bitmap grande = esGrupo
            ? Fotos.deGrupo(c, chatId, sinNulo(d.get("grupo")), sinNulo(d.get("grupoEmoji")))
            : fotoDeAutor(c, autor, autorNombre, sinNulo(d.get("deFoto")));

        // Shortcut dinámico del chat, para enlazarlo con la notificación.
        String shortcutId = "chat_" + chatId;
        // Groups pass no Person, because the shortcut stands for the conversation rather than one
        // sender.
        boolean tieneShortcut = publicarAtajo(c, shortcutId, chatNombre, grande,
            url, esGrupo ? null : ultima);

        // Same id for every push of a chat, so each new message replaces that chat's notice
        // instead of stacking.
        int id = idDeAviso(chatId);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CANAL_MENSAJES)
            .setSmallIcon(R.drawable.ic_stat_flowdesk)
            .setColor(COLOR)
            .setStyle(estilo)
            .setLargeIcon(grande)
            .setContentTitle(chatNombre)
            .setContentText(esGrupo ? autorNombre + ": " + texto : texto)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH) // pre-Oreo
            .setAutoCancel(true)
            .setShowWhen(true)
            .setWhen(at)
            .setNumber(n)
            .setGroup(GRUPO_CHATS)
            // al descartar la tanda se olvida el chat
            .setDeleteIntent(olvidarChatIntent(c, chatId, id))
            .setContentIntent(abrirApp(c, id % 40000 + 5000, "abrir", url, "", "", ""));
        // "3 mensajes nuevos" solo cuando REALMENTE hubo más de uno
        if (n > 1) b.setSubText(n + " mensajes nuevos");
        // enlazar con el shortcut de la conversación
        if (tieneShortcut) b.setShortcutId(shortcutId);
        // The chat notice is posted before the summary so the summary reflects the just-saved
        // history.
        publicar(c, id, b.build());
        publicarResumen(c, raiz);
    }

    /** Resumen "5 mensajes de 3 chats" (InboxStyle) con el último de cada chat.
     *  Sostiene la agrupación en el cajón. */
    private static void publicarResumen(Context c, JSONObject raiz) {
        // With one chat, cancelling the summary would also take down that chat's notice in the
        // group, so it is left alone; with none stored it is cancelled.
        if (raiz.length() < 2) {
            // con menos de dos chats no hace falta resumen; con uno en pantalla se
            // deja, porque cancelarlo también bajaría el aviso de ese chat
            if (raiz.length() == 0) try { NotificationManagerCompat.from(c).cancel(ID_CHAT); } catch (Exception ignorado) {}
            return;
        }
        int total = 0;
        List<String> nombres = new ArrayList<>();
        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
        Iterator<String> it = raiz.keys();
        while (it.hasNext()) {
            JSONObject e = raiz.optJSONObject(it.next());
            if (e == null) continue;
            // The total adds each chat's full counter, not just the messages kept, e.g. chats with
            // n=3 and n=2 give "5 mensajes de 2 chats".
            total += e.optInt("n", 0);
            String nombre = e.optString("nombre", "Chat");
            nombres.add(nombre);
            JSONArray msgs = e.optJSONArray("msgs");
            JSONObject ultimo = msgs != null && msgs.length() > 0
                ? msgs.optJSONObject(msgs.length() - 1) : null;
            String de = ultimo == null ? "" : ultimo.optString("nombre", "");
            String texto = ultimo == null ? "" : ultimo.optString("texto", "");
            // Each line is the chat name plus its last message, with the author inserted for
            // groups: "Ventas: Ana: hola" versus "Ana: hola".
            inbox.addLine(nombre + ": " + (e.optBoolean("grupo") && !de.isEmpty() ? de + ": " : "") + texto);
        }
        // The title always uses the plural forms; this branch only runs with two or more chats.
        String titulo = total + " mensajes de " + raiz.length() + " chats";
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CANAL_MENSAJES)
            .setSmallIcon(R.drawable.ic_stat_flowdesk)
            .setColor(COLOR)
            .setContentTitle(titulo)
            .setContentText(enumerar(nombres))
            .setStyle(inbox.setBigContentTitle(titulo).setSummaryText(enumerar(nombres)))
            .setGroup(GRUPO_CHATS)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setNumber(total)
            .setDeleteIntent(olvidarChatIntent(c, "", ID_CHAT)) // todo olvidado
            .setContentIntent(abrirApp(c, ID_CHAT, "abrir", "/chat", "", "", ""));
        publicar(c, ID_CHAT, b.build());
    }

    /** Publica (o refresca) el shortcut del chat con su foto y devuelve si
     *  se pudo publicar. */
    private static boolean publicarAtajo(Context c, String id, String titulo,
                                         Bitmap foto, String url, Person persona) {
        // Any failure while building or pushing the shortcut returns false, and the caller then
        // posts without linking a shortcut.
        try {
            Intent i = new Intent(c, MainActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra(EXTRA_ACCION, "abrir");
            i.putExtra(EXTRA_URL, url);
            ShortcutInfoCompat.Builder b = new ShortcutInfoCompat.Builder(c, id)
                .setShortLabel(titulo.isEmpty() ? "Chat" : titulo)
                .setLongLabel(titulo.isEmpty() ? "Chat" : titulo)
                .setLongLived(true)
                .setIntent(i);
            if (foto != null) b.setIcon(IconCompat.createWithBitmap(foto));
            if (persona != null) b.setPerson(persona);
            // Pushing with an existing id updates that shortcut's label, icon and person instead
            // of adding a second one.
            ShortcutManagerCompat.pushDynamicShortcut(c, b.build());
            return true;
        } catch (Exception e) { return false; }
    }

    private static PendingIntent olvidarChatIntent(Context c, String chatId, int clave) {
        Intent i = new Intent(c, AccionReceiver.class);
        i.setAction(AccionReceiver.OLVIDAR_CHATS);
        i.putExtra(EXTRA_GID, chatId);
        // Request code example: the summary's 1001 gives 1001 + 1002 = 2003; chat ids give values
        // from 1002 to 91001.
        return PendingIntent.getBroadcast(c, clave % 90000 + 1002, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /** Dismiss: "ya me ocupé" — se olvida el chat (o todo si no hay id). */
    static synchronized void olvidarChat(Context c, String chatId) {
        SharedPreferences p = prefs(c);
        // A missing id means the summary was dismissed, so every chat notice is cancelled and all
        // history forgotten.
        if (chatId == null || chatId.isEmpty()) { limpiarChat(c); return; }
        JSONObject raiz = chatsGuardados(p);
        raiz.remove(chatId);
        p.edit().putString("chats2", raiz.toString()).apply();
        // After one chat is removed, the summary is redrawn, or cancelled if no chats remain.
        publicarResumen(c, raiz);
    }

    static synchronized void olvidarChats(Context c) {
        // Removes both the current "chats2" history and the "chats" key.
        prefs(c).edit().remove("chats").remove("chats2").apply();
    }
    /** Cancela las tandas de todos los chats y el resumen, y olvida el historial. */
    static synchronized void limpiarChat(Context c) {
        // The history is read before it is removed because its keys are needed to find each chat's
        // notification id.
        JSONObject raiz = chatsGuardados(prefs(c));
        NotificationManagerCompat mgr = NotificationManagerCompat.from(c);
        Iterator<String> it = raiz.keys();
        while (it.hasNext()) try {
            // Uses the same idDeAviso mapping as mostrarChat, so each stored chat's notice is
            // found; exceptions on one chat do not stop the others.
            mgr.cancel(idDeAviso(it.next()));
        } catch (Exception ignorado) {}
        try { mgr.cancel(ID_CHAT); } catch (Exception ignorado) {}
        olvidarChats(c);
    }

    // ---------- notificación suelta (push directo sin historial de chat) ----------
    private static void mostrarSuelto(Context c, Map<String, String> d) {
        String title = sinNulo(d.get("title"));
        String body = sinNulo(d.get("body"));
        // A "tag" lets the sender group notices; without it the dedupe key "k" is used for the id.
        String k = sinNulo(d.get("tag"));
        if (k.isEmpty()) k = sinNulo(d.get("k"));
        // Equal tags hash to the same id, so a new push replaces the old one; without any key the
        // current time makes each notice separate.
        int id = ((k.isEmpty() ? String.valueOf(System.currentTimeMillis()) : k)
            .hashCode() & 0x0FFFFFFF);
        // Shifting by 7 keeps plain notices off the three fixed ids.
        if (id == ID_CHAT || id == ID_LLAMADA || id == ID_MICROFONO) id += 7;

        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CANAL_AVISOS)
            .setSmallIcon(R.drawable.ic_stat_flowdesk)
            .setColor(COLOR)
            .setContentTitle(title.isEmpty() ? "Lordaza" : title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setContentIntent(abrirApp(c, id % 50000 + 4000, "abrir",
                sinNulo(d.get("url")), "", "", ""));
        String de = sinNulo(d.get("de"));
        String deNombre = sinNulo(d.get("deNombre"));
        // A photo is looked up only when the push names a sender by address or by name.
        if (!de.isEmpty() || !deNombre.isEmpty()) {
            Bitmap foto = fotoDeAutor(c, de, deNombre, sinNulo(d.get("deFoto")));
            if (foto != null) b.setLargeIcon(foto);
        }
        publicar(c, id, b.build());
    }

    // =====================================================================
    // LLAMADAS
    // =====================================================================
    private static void mostrarLlamada(Context c, Map<String, String> d) {
        // Incoming call: stores the call id, then posts one insistent, full-screen notice under
        // ID_LLAMADA that replaces any earlier call.
        String gid = sinNulo(d.get("gid"));
        String callId = sinNulo(d.get("callId"));
        String kind = sinNulo(d.get("kind"));
        String url = sinNulo(d.get("url"));
        // Without a url, the group id gives "/chat/<gid>", so answering can still open the right
        // chat.
        if (url.isEmpty() && !gid.isEmpty()) url = "/chat/" + gid;
        String title = sinNulo(d.get("title")); // "Nombre te está llamando"
        String body = sinNulo(d.get("body"));
        String quien = sinNulo(d.get("quien"));
        if (quien.isEmpty()) {
            // Example: "Ana te está llamando" gives "Ana"; a title without that phrase is used
            // whole, and an empty one gives "Lordaza".
            int i = title.indexOf(" te está llamando");
            quien = i > 0 ? title.substring(0, i) : (title.isEmpty() ? "Lordaza" : title);
        }
        // recordar la llamada activa (para cerrarla con llamada-fin)
        prefs(c).edit().putString("llamada", callId).apply();

        // Fixed request codes mean a new call updates the previous call's PendingIntents with its
        // own extras rather than creating more.
        PendingIntent entrante = abrirApp(c, 2101, "llamada", url, gid, callId, kind);
        PendingIntent atender = abrirApp(c, 2102, "atender", url, gid, callId, kind);
        // Rechazar va a un RECEIVER (no abre la app).
        Intent rc = new Intent(c, AccionReceiver.class);
        rc.setAction(AccionReceiver.RECHAZAR);
        rc.putExtra(EXTRA_GID, gid);
        rc.putExtra(EXTRA_CALL, callId);
        rc.putExtra(EXTRA_KIND, kind);
        rc.putExtra(EXTRA_URL, url);
        // Rejecting goes to AccionReceiver, which closes the notice and forwards the intent
        // without opening the app.
        PendingIntent rechazar = PendingIntent.getBroadcast(c, 2103, rc,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap foto = fotoDeAutor(c, sinNulo(d.get("de")), quien, sinNulo(d.get("deFoto")));
        Person caller = new Person.Builder().setName(quien).setImportant(true)
            .setIcon(foto != null ? IconCompat.createWithBitmap(foto) : null).build();

        // Ongoing keeps the notice from being swiped away, and the 45000 ms timeout removes it if
        // no call-end push arrives.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CANAL_LLAMADAS)
            .setSmallIcon(R.drawable.ic_stat_flowdesk)
            .setColor(COLOR)
            .setContentTitle(title.isEmpty() ? quien + " te está llamando" : title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true) // no se barre sola
            .setAutoCancel(false)
            .setTimeoutAfter(45000) // si no llega llamada-fin, se cae sola
            .setFullScreenIntent(entrante, true) // pantalla apagada -> alza la app
            .setContentIntent(entrante)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioManager.STREAM_RING)
            .setVibrate(new long[]{0, 900, 700, 900, 700});

        boolean puesto = false;
        // If CallStyle cannot be built, e.g. it throws on this device, the plain actions below are
        // added instead.
        try {
            b.setStyle(NotificationCompat.CallStyle
                .forIncomingCall(caller, rechazar, atender));
            puesto = true;
        } catch (Exception ignorado) {}
        if (!puesto) { // reserva
            b.addAction(0, "Rechazar", rechazar)
             .addAction(0, "Atender", atender);
        }
        Notification n = b.build();
        // The flag is set on the built Notification because it makes the ringtone repeat until the
        // notice is answered or removed.
        n.flags |= Notification.FLAG_INSISTENT; // el timbre se repite
        publicar(c, ID_LLAMADA, n);
    }

    /** Cierra el aviso de una llamada (o de cualquiera si callId viene vacío). */
    static void cerrarLlamada(Context c, String callId) {
        // Closes the stored call only when callId is empty, nothing is stored, or the ids match; a
        // different call's end is ignored.
        SharedPreferences p = prefs(c);
        String activa = p.getString("llamada", "");
        // Example: stored "c1", incoming "c2" returns without touching the notice; incoming "c1"
        // or "" clears it.
        if (callId != null && !callId.isEmpty() && !activa.isEmpty() && !callId.equals(activa)) return;
        p.edit().remove("llamada").apply();
        try { NotificationManagerCompat.from(c).cancel(ID_LLAMADA); } catch (Exception ignorado) {}
    }

    // =====================================================================
    // MICRÓFONO EN USO
    // =====================================================================
    /** Aviso fijo mientras se usa el micrófono. */
    static Notification avisoMicrofono(Context c) {
        // Returns the notice without posting it; the caller decides where and under which id it is
        // shown.
        return new NotificationCompat.Builder(c, CANAL_EN_CURSO)
            .setSmallIcon(R.drawable.ic_stat_flowdesk)
            .setColor(COLOR)
            .setContentTitle("Lordaza")
            .setContentText("Usando el micrófono")
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(abrirApp(c, 3101, "volver", "", "", "", ""))
            .build();
    }
}
