package app.lordaza;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

/** The start command of the README: opens the app under Robolectric as a phone's launcher does and
 *  prints what started. Not a test (surefire runs it only when named with -Dtest=Iniciar). */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {
    @Test public void iniciar() throws Exception {
        Pagina p = Pagina.abrir();
        Bridge bridge = p.actividad.getBridge();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Actividad: " + p.actividad.getComponentName().flattenToShortString());
        System.out.println("WebView cargando: " + shadowOf(p.webView).getLastLoadedUrl());
        System.out.println("Plugins del puente: " + ((Map<?, ?>) plugins.get(bridge)).keySet());
        System.out.print("Canales de avisos:");
        for (NotificationChannel c : p.actividad.getSystemService(NotificationManager.class).getNotificationChannels())
            System.out.print(" " + c.getId() + " (" + c.getName() + ")");
        System.out.println();
    }
}
