/*
 * PreferenceActivity base that sets up Wi-Fi Direct and tries to form a group in which this device
 * is group owner. onCreate gets the WifiManager, sets up the p2p manager and channel, and
 * registers a receiver for Wi-Fi state changes. startGroup runs a worker thread that asks for a
 * group up to four times and polls the group info each time, stopping early once a callback
 * reports ownership through the shared created flag. On Android Q and later the group takes its
 * name, passphrase and band from default preferences through getNetworkConfig. GroupInfo is an
 * empty hook for subclasses, and stop stops the service class.
 */
package galravik.wifihotspot;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class model extends PreferenceActivity {
    public ArrayList<Object> serv = new ArrayList<>();
    public ArrayList<String> Wifi_list = new ArrayList<>();
    public ArrayList<WifiP2pDevice> P2pDevices = new ArrayList<>();
    public WifiManager wm;
    public WifiP2pManager p2pManager;
    public WifiP2pManager.Channel ch;
    public IntentFilter dir;
    /**
     * The group info callback sets this and the worker loop in startGroup reads it, so a reported
     * ownership ends the retries.
     */
    private boolean created = false;

    @TargetApi(Build.VERSION_CODES.Q)
    private WifiP2pConfig getNetworkConfig() {
        SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String networkName = "DIRECT-NS-" + pf.getString("network_name_i", "Hotspot");
            String pass = pf.getString("network_pass_i", "87654321");
            // The band is stored as a string and defaults to "0". A non-numeric value throws here
            // and ends up in the catch below.
            int band = Integer.parseInt(pf.getString("network_band", "0"));
            WifiP2pConfig.Builder builder = new WifiP2pConfig.Builder();
            builder.setGroupOperatingBand(band);
            builder.setNetworkName(networkName);
            builder.setPassphrase(pass);
            return builder.build();
        } catch (Exception e) {
            e.printStackTrace();
            pf.edit()
              .putString("network_name_i", "Hotspot")
              .apply();
            pf.edit()
              .putString("network_pass_i", "87654321")
              .apply();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT)
                 .show();
            return null;
        }
    }

    private void p2pInitialise() {
        // An existing manager and channel are reused; new ones are created only when either is
        // null.
        if (p2pManager == null || ch == null) {//Create a new channel.
            p2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
            ch = p2pManager.initialize(this, getMainLooper(), new WifiP2pManager.ChannelListener() {
                @Override
                public void onChannelDisconnected() {
                    // Losing the channel is reported through onFailure with zero for both reason
                    // and message.
                    onFailure(0, 0);
                }
            });
        }
    }

    public void GroupInfo(WifiP2pGroup group) {

    }

    WifiP2pManager.GroupInfoListener groupInfoListener = new WifiP2pManager.GroupInfoListener() {
        @Override
        public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
            GroupInfo(wifiP2pGroup);
            // GroupInfo runs once for any answer, including null, and a second time when this
            // device owns the group.
            if (wifiP2pGroup != null && wifiP2pGroup.isGroupOwner()) {
                GroupInfo(wifiP2pGroup);
                Log.i("server", "group info");
            }
        }
    };
    BroadcastReceiver wRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("rec", intent.getAction());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dir = new IntentFilter();
        wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);// wifi manager
        p2pInitialise();

        // The receiver only logs the action. onDestroy unregisters it, which is needed to avoid
        // leaking the registration.
        registerReceiver(wRecv, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wRecv);
    }

    public void onFailure(int reason, int messageId) {
        Log.e(model.class.getSimpleName(), "");
    }

    protected void startGroup() {
        // Building the config once before the thread starts avoids running the loop with settings
        // that cannot be built. On Q and later the config is then rebuilt on every attempt, so
        // preferences are read again each time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getNetworkConfig() == null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset so that a success from an earlier run does not end this run at once.
                created = false;
                // At most four attempts spaced 1.5 s apart, so the loop ends after about 6 s
                // whether or not a group exists. createGroup is not awaited and the group info
                // answer arrives asynchronously, so a success is usually seen only at the start of
                // the next pass.
                for (int i = 0; i < 4; i++) {
                    p2pInitialise();
                    if (created)
                        break;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        p2pManager.createGroup(ch, getNetworkConfig(), null);
                    } else
                        p2pManager.createGroup(ch, null);
                    p2pManager.requestGroupInfo(ch, new WifiP2pManager.GroupInfoListener() {
                        @Override
                        public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
                            GroupInfo(wifiP2pGroup);
                            if (wifiP2pGroup != null && wifiP2pGroup.isGroupOwner()) {
                                GroupInfo(wifiP2pGroup);
                                Log.i("server", "group info");
                                created = true;
                            }
                        }
                    });
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        // This is logged as soon as the thread starts, not once the group exists.
        Log.i("server stat", "start server");
    }

    protected void stop() {
        // Only stops the service class; the Wi-Fi Direct group is not removed here.
        stopService(new Intent(model.this, service.class));
    }
}
