/*
 * Subclass of the vpn service that adds static start and stop helpers and watches for the loss of
 * Wi-Fi. start stops the hotspot service if it is running and then sends COMMAND 0, while stop
 * sends COMMAND 1. From Android O both use startForegroundService, after which the service has to
 * call startForeground promptly. On Android N and later a NetworkCallback for Wi-Fi networks
 * reports loss, earlier versions use VReceiver broadcasts, and both paths send message 1 to the
 * superclass handler ch.
 */
package galravik.wifihotspot;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

public class vpn extends kha.prog.mikrotik.vpn {
    private VReceiver vReceiver;
    private Object networkCallback;

    private VReceiver.OnNewIntent onNewIntent = new VReceiver.OnNewIntent() {
        @Override
        public void networkChanged(Intent intent, boolean connected, boolean isWifi) {
            // Only changes that are not Wi-Fi send message 1; the connected flag is not checked.
            if (!isWifi) {
                ch.sendEmptyMessage(1);
            }
        }

        @Override
        public void wifiChanged(Intent intent, boolean enable) {

        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void listenToNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        ConnectivityManager.NetworkCallback nc = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLost(Network network) {
                Log.d("GalraVik.Vpn",
                      "lost network= " + connectivityManager.getNetworkInfo(network));
                ch.sendEmptyMessage(1);
            }
        };
        connectivityManager.registerNetworkCallback(builder.build(), nc);
        networkCallback = nc;
    }

    public static void start(Context context) {
        // Stops a running hotspot service before starting the vpn, so the two do not run at the
        // same time.
        if (kha.prog.mikrotik.service.isRunning())
            context.stopService(new Intent(context,
                                           service.class));
        Intent startVpn = new Intent(context, vpn.class);
        startVpn.putExtra(COMMAND, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startVpn);
        } else {
            context.startService(startVpn);
        }
    }

    public static void stop(Context context) {
        Intent startVpn = new Intent(context, vpn.class);
        startVpn.putExtra(COMMAND, 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startVpn);
        } else {
            context.startService(startVpn);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void unListenToNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) networkCallback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        vReceiver = new VReceiver(onNewIntent, "GalraVik.Vpn");
        // This version check must match the one in onDestroy, so that whichever listener was
        // registered is the one removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            listenToNetwork();
        } else
            registerReceiver(vReceiver,
                             VReceiver.getFilter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            unListenToNetwork();
        else
            unregisterReceiver(vReceiver);
        if (networkCallback != null) {
            networkCallback = null;
        }
    }
}
