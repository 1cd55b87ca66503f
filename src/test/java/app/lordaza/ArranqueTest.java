/*
 * Opens the app as a phone's launcher does and checks its start: the WebView loads the local
 * server origin, the bridge holds the FdNativo and PushNotifications plugins, exactly four
 * notification channels exist, and a first FdNativo call comes back through the bridge.
 */
package app.lordaza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {
    @Test public void elLanzadorAbreLaAppConSuPuenteYSusCanales() throws Exception {
        Pagina p = Pagina.abrir();
        assertEquals("http://localhost:8080", shadowOf(p.webView).getLastLoadedUrl());
        assertNotNull(p.actividad.getBridge().getPlugin("FdNativo"));
        assertNotNull(p.actividad.getBridge().getPlugin("PushNotifications"));
        Set<String> canales = new TreeSet<>();
        for (NotificationChannel c : p.actividad.getSystemService(NotificationManager.class).getNotificationChannels()) canales.add(c.getId());
        // The ids are compared as a set, so the order the manager lists them in does not matter,
        // but an extra or missing channel fails.
        assertEquals(Set.of("mensajes", "avisos", "llamadas_v1", "en_curso"), canales);
        // the web reaches FdNativo through the bridge
        JSONObject r = p.llamar("pendiente", new JSONObject());
        assertTrue(r.toString(), r.getBoolean("success"));
    }
}
