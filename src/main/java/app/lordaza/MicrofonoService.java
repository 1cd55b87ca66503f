package app.lordaza;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.ServiceCompat;

/** Servicio en primer plano (tipo micrófono) con su notificación, para que la llamada siga con la
 *  app minimizada.
 *
 *  Si no se puede arrancar en primer plano, se detiene sin romper la app. Además toma un wake lock
 *  parcial mientras dura. */
public class MicrofonoService extends Service {

    static final int NOTIF_ID = Avisos.ID_MICROFONO;
    private PowerManager.WakeLock despierto;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The microphone service type exists only from API 30; 0 declares no type.
            int tipo = Build.VERSION.SDK_INT >= 30
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
            // Every start command repeats this with the same NOTIF_ID, which updates one
            // notification instead of adding more.
            ServiceCompat.startForeground(this, NOTIF_ID, Avisos.avisoMicrofono(this), tipo);
        } catch (Exception e) {
            // Android rechazó el startForeground: se detiene el servicio sin romper la app.
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // Wake lock parcial: mantiene la CPU activa durante la llamada.
            if (despierto == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    despierto = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lordaza:llamada");
                    // Not reference counted, so one release frees it no matter how many starts
                    // acquired it.
                    despierto.setReferenceCounted(false);
                }
            }
            // isHeld keeps a repeated start from resetting the timeout. 4 h is 14,400,000 ms.
            if (despierto != null && !despierto.isHeld()) despierto.acquire(4 * 60 * 60 * 1000L); // 4 h tope de seguridad
        } catch (Exception ignored) {}
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        try { if (despierto != null && despierto.isHeld()) despierto.release(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
