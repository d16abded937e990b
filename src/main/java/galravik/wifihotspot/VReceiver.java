package galravik.wifihotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Hands connectivity and Wi-Fi state changes to its listener.
 */
public class VReceiver extends BroadcastReceiver {
    public interface OnNewIntent {
        void networkChanged(Intent intent, boolean connected, boolean isWifi);

        void wifiChanged(Intent intent, boolean enabled);
    }

    private final OnNewIntent listener;
    private final String tag;

    public VReceiver(OnNewIntent listener, String tag) {
        this.listener = listener;
        this.tag = tag;
    }

    public static IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(tag, "received " + intent.getAction());
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            listener.wifiChanged(intent, intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED);
        } else {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            listener.networkChanged(intent, info != null && info.isConnected(),
                    info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
        }
    }
}
