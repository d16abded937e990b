package galravik.wifihotspot;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Build;
import android.os.Bundle;

/**
 * The main screen: the share switch, the group's name and passphrase, and the rows that open the
 * other screens.
 */
public class MainActivity extends model {
    private static volatile boolean root = false;

    public static boolean isRoot() {
        return root;
    }

    public static void setRoot(boolean isRoot) {
        root = isRoot;
    }

    /**
     * Text of a billing response code.
     */
    public static String getResult(int responseCode) {
        switch (responseCode) {
            case 0:
                return "OK";
            case 1:
                return "Canceled";
            case 2:
                return "Service unavailable";
            case 3:
                return "Billing unavailable";
            case 4:
                return "Item unavailable";
            case 5:
                return "Developer error";
            case 7:
                return "Item already owned";
            case 8:
                return "Item not owned";
            case -1:
                return "Service disconnected";
            case -2:
                return "Feature not supported";
            default:
                return "Error " + responseCode;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_pref);
        findPreference("onoff").setOnPreferenceChangeListener((preference, newValue) -> {
            if ((Boolean) newValue) {
                startGroup();
            } else {
                stop();
            }
            return true;
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            for (String channel : new String[]{"foreground", "notify", "promo"}) {
                notificationManager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    public void GroupInfo(WifiP2pGroup group) {
        getSharedPreferences("mainShared", MODE_PRIVATE).edit()
                .putString("network_name", group.getNetworkName())
                .putString("network_pass", group.getPassphrase())
                .apply();
        findPreference("group").setSummary(group.getNetworkName() + "\n" + group.getPassphrase());
        Intent intent = new Intent(this, service.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
}
