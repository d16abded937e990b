package galravik.wifihotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import galravik.wifihotspot.shadows.ShadowP2pManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<service> controller;

    @After
    public void tearDown() {
        if (kha.prog.mikrotik.service.isRunning()) {
            Sharing.stop(controller);
        }
    }

    private static boolean accepts(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean udpEndpointTaken() {
        try (DatagramSocket socket = new DatagramSocket(6000, InetAddress.getByName("127.0.0.1"))) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Test
    public void freeServiceOpensEverythingAndAlarmStopsIt() {
        ShadowP2pManager.calls.clear();
        controller = Sharing.start();
        service running = controller.get();
        Notification notification = shadowOf(running).getLastForegroundNotification();
        assertEquals("Remove 2 Mb speed limit", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Pro.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(notification.actions);
        assertTrue(kha.prog.mikrotik.service.isRunning());
        assertTrue(udpEndpointTaken());
        assertTrue(accepts(8181));
        assertTrue(accepts(8282));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowP2pManager.calls.toString(), ShadowP2pManager.calls.stream().anyMatch(c -> c.startsWith("addLocalService")));

        new AlarmRec().onReceive(app, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(running).isStoppedBySelf());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(kha.prog.mikrotik.service.promo));
        Sharing.stop(controller);
        assertFalse(accepts(8181));
        assertFalse(accepts(8282));
        assertFalse(udpEndpointTaken());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("onoff", true));
        assertFalse(kha.prog.mikrotik.service.isRunning());
    }

    @Test
    public void proStopActionRemovesTheGroup() {
        PackageInfo key = new PackageInfo();
        key.packageName = "galravik.key";
        shadowOf(app.getPackageManager()).installPackage(key);
        ShadowP2pManager.calls.clear();
        controller = Sharing.start();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("STOP", notification.actions[0].title);
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(service.class.getName(), stop.getComponent().getClassName());
        controller.withIntent(stop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(ShadowP2pManager.calls.contains("removeGroup"));
    }

    @Test
    public void wifiOffStopsIt() {
        controller = Sharing.start();
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
