package galravik.wifihotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import galravik.wifihotspot.shadows.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static class ExitTrapped extends Error {
    }

    @Before
    @SuppressWarnings("removal")
    public void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }
        });
    }

    @After
    @SuppressWarnings("removal")
    public void releaseExit() {
        System.setSecurityManager(null);
    }

    @Test
    public void progressPicksWifiThenStartsTheVpn() {
        ActivityController<ProgressActivity> controller = Robolectric.buildActivity(ProgressActivity.class).setup();
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, picker.getAction());
        assertTrue(controller.get().isFinishing());

        ShadowVpnService.setPrepareResult(null);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(vpn.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("ser.cmd", 1));

        app.sendBroadcast(new Intent("kha.vpn.start"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connected successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vpnActivityStartsTheVpnOrTellsOfTheRefusal() {
        ShadowVpnService.setPrepareResult(null);
        try {
            Robolectric.buildActivity(VpnActivity.class).setup();
            fail("the app should exit");
        } catch (ExitTrapped expected) {
        }
        assertEquals(vpn.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ShadowVpnService.setPrepareResult(new Intent("consent"));
        ActivityController<VpnActivity> refused = Robolectric.buildActivity(VpnActivity.class).setup();
        Intent consent = shadowOf(refused.get()).getNextStartedActivityForResult().intent;
        try {
            shadowOf(refused.get()).receiveResult(consent, Activity.RESULT_CANCELED, null);
            fail("the app should exit");
        } catch (ExitTrapped expected) {
        }
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(VpnActivity.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.conn), notification.extras.getString(Notification.EXTRA_TEXT));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        MainTest.waitFor(condition);
    }

    @Test
    public void vpnServiceStartsAndStops() throws Exception {
        List<Intent> results = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("kha.vpn.start"));
        ServiceController<vpn> controller = Robolectric.buildService(vpn.class,
                new Intent().putExtra("ser.cmd", 0)).create().startCommand(0, 1);
        waitFor(kha.prog.mikrotik.vpn::isRunning);
        waitFor(() -> !results.isEmpty());
        assertEquals(0, results.get(0).getIntExtra("kha.vpn.start", 0));
        assertTrue(ShadowVpnBuilder.addresses.toString(), ShadowVpnBuilder.addresses.contains("192.168.97.2/32"));

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(kha.prog.mikrotik.vpn.isRunning());
        controller.destroy();

        ServiceController<vpn> revoked = Robolectric.buildService(vpn.class,
                new Intent().putExtra("ser.cmd", 0)).create().startCommand(0, 1);
        waitFor(kha.prog.mikrotik.vpn::isRunning);
        revoked.get().onRevoke();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(app.getString(R.string.msg_revoked), notification.extras.getString(Notification.EXTRA_TEXT));
        waitFor(() -> !kha.prog.mikrotik.vpn.isRunning());
        revoked.destroy();

        ServiceController<vpn> destroyed = Robolectric.buildService(vpn.class,
                new Intent().putExtra("ser.cmd", 0)).create().startCommand(0, 1);
        waitFor(kha.prog.mikrotik.vpn::isRunning);
        ParcelFileDescriptor tun = ReflectionHelpers.getField(destroyed.get(), "vpnInterface");
        destroyed.destroy();
        assertFalse(tun.getFileDescriptor().valid());
    }
}
