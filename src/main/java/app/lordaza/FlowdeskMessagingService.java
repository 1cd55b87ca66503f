package app.lordaza;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Avisos de Lordaza — reemplaza al MessagingService del plugin push.
 *
 *   · mensaje sin "tipo" → lo atiende el plugin.
 *   · llamada-fin → se retira el aviso de llamada; con la app abierta
 *     también lo recibe el plugin.
 *   · app en 1° plano → lo atiende el plugin, sin aviso nativo.
 *   · app en 2° plano → se muestra el aviso nativo.
 */
public class FlowdeskMessagingService extends MessagingService {

    /**
     * Order matters: llamada-fin is checked before the foreground test, so the call notice is
     * withdrawn even while the app is open.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String tipo = data.get("tipo");

        // Sin "tipo" no es nuestro: delegación pura al plugin.
        if (tipo == null) {
            super.onMessageReceived(remoteMessage);
            return;
        }

        // Llamada terminada: retirar el aviso de llamada.
        if ("llamada-fin".equals(tipo)) {
            Avisos.cerrarLlamada(this, data.get("callId"));
            if (MainActivity.enPrimerPlano) super.onMessageReceived(remoteMessage);
            return;
        }

        // App abierta: delegar al MessagingService del plugin, sin mostrar nada.
        if (MainActivity.enPrimerPlano) {
            super.onMessageReceived(remoteMessage);
            return;
        }

        // App en segundo plano: se muestra el aviso nativo.
        Avisos.mostrar(this, data);
    }

    @Override
    public void onNewToken(String token) {
        // Mismo comportamiento que el plugin, más una copia en las preferencias.
        super.onNewToken(token);
        // The token is also stored under the "token" key in Avisos.prefs, written asynchronously
        // through apply().
        Avisos.prefs(this).edit().putString("token", token).apply();
    }
}
