package app.lordaza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {
    @Test public void abre() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        List<ResolveInfo> r = ctx.getPackageManager().queryIntentActivities(lanzador, 0);
        assertEquals(1, r.size());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, lanzador).setup().get();
        WebView wv = a.getBridge().getWebView();
        System.out.println("URL " + shadowOf(wv).getLastLoadedUrl());
        System.out.println("plugins " + a.getBridge().getPlugin("FdNativo") + " " + a.getBridge().getPlugin("PushNotifications"));
        System.out.println(ctx.getSystemService(NotificationManager.class).getNotificationChannels());
    }
}
