/*
 * Handles broadcasts from notification buttons and delete intents: a reject closes the call notice
 * and passes the intent on to FdNativoPlugin, while a forget action drops one chat's history.
 */
package app.lordaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Botones Rechazar / Olvidar de la bandeja. */
public class AccionReceiver extends BroadcastReceiver {
    static final String RECHAZAR = "app.lordaza.RECHAZAR";
    static final String OLVIDAR_CHATS = "app.lordaza.OLVIDAR_CHATS";

    @Override public void onReceive(Context context, Intent intent) {
        String accion = intent.getAction();
        if (RECHAZAR.equals(accion)) {
            // A null call id skips the active-call match, so the call notice is closed whatever
            // call is stored.
            Avisos.cerrarLlamada(context, null);
            FdNativoPlugin.emitirRechazo(intent);
        } else if (OLVIDAR_CHATS.equals(accion)) {
            // An empty or missing id makes olvidarChat clear every chat, as the summary's delete
            // intent sends.
            String gid = intent.getStringExtra(Avisos.EXTRA_GID);
            Avisos.olvidarChat(context, gid); // también actualiza el resumen
        }
    }
}
