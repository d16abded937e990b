/*
 * Runs a connection flow. It turns Wi-Fi on if needed, then starts a WPS push-button session; once
 * the network receiver reports a Wi-Fi connection, it asks for VPN permission and starts the VPN.
 * Progress is shared through the "p2p" preferences file: a write to its "state" key updates the
 * on-screen label, and a write to "finish" closes the screen. A "kha.vpn.start" broadcast with
 * status 0 closes the screen with a success toast, and any other status shows an error. The stat
 * field lets WPS start only from WAITING.
 */
package galravik.wifihotspot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ProgressActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static String TAG = "ProgressActivity";
    /**
     * Set to true whenever this activity resumes; nothing in this class reads it.
     */
    public static boolean RUN = false;
    private WifiManager wifi;
    AlertDialog errorDlg;

    private TextView textView;
    private enum ConnectState {PENDING, CONNECTING, FAILED, WAITING}

    /**
     * Starts as WAITING. start() moves it to PENDING and protect() to CONNECTING, and no path here
     * returns it to WAITING, so WPS starts at most once per instance.
     */
    private ConnectState stat = ConnectState.WAITING;
    private VReceiver vReceiver;
    /**
     * These callbacks come from VReceiver. wifiChanged covers the case where onCreate had to
     * switch Wi-Fi on before WPS could begin.
     */
    VReceiver.OnNewIntent onNewIntent = new VReceiver.OnNewIntent() {
        @Override
        public void networkChanged(Intent mainIntent, boolean connected, boolean isWifi) {
            // stat is not checked here, so every report of a connected Wi-Fi network calls protect
            // again.
            if (connected && isWifi) {
                protect();
            }
        }

        @Override
        public void wifiChanged(Intent mainIntent, boolean enabled) {
            if (enabled && stat == ConnectState.WAITING) {
                start();
            }
        }
    };

    /**
     * Makes showError act only once per instance, even if both a thrown exception and the WPS
     * failure callback reach it.
     */
    private boolean errored = false;

    private void protect() {
        Log.i(TAG, "prepare");
        stat = ConnectState.CONNECTING;
        // prepare returns an Intent while user consent is still needed and null once it is
        // granted. Both paths lead to onActivityResult with request code 4, so startVpn is reached
        // from one place.
        final Intent prepare = VpnService.prepare(this.getApplicationContext());
        if (prepare != null) {
            try {
                this.startActivityForResult(prepare, 4);
            } catch (Throwable all) {
                Log.e("MainActivity", all.toString() + "\n" + Log.getStackTraceString(all));
                onActivityResult(4, RESULT_CANCELED, null);
            }
        } else {
            onActivityResult(4, RESULT_OK, null);
            Log.i(TAG, "already prepared");
        }
    }

    // Sends the user to pick a network manually; title and message are not shown.
    private void showError(String title, String message, boolean shouldAuto) {
        if (errored) return;
        errored = true;
        startActivityForResult(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK), 124);
        if (!isFinishing())  finish();
    }

    BroadcastReceiver wRecv =new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action=intent.getAction();
            Log.i("rec",action);
            if ("kha.vpn.start".equals(action)) {
                // The extra uses the action's own name; a missing extra defaults to 0 and so
                // counts as success.
                int stat = intent.getIntExtra("kha.vpn.start", 0);
                if (stat==0){
                    closeThis("connected successfully",false);
                } else {
                    Toast.makeText(ProgressActivity.this, "Unknown error", Toast.LENGTH_LONG).show();
                    closeThis(null,false);
                }
            }
        }
    };
    private void start() {
        stat = ConnectState.PENDING;
        try {
            startWps();
        } catch (Error | Exception e) {
            e.printStackTrace();
            showError("Connection Error", "Failed to connect using WPS.\nClick \"OK\" to go to Wifi Settings and connect manually then relaunch GalraVik and tap on \"CONNECT TO GALRAVIK\" again to complete the connection", true);
        }
    }

    private void startVpn(){
        // If the VPN is already running, the screen just finishes. Otherwise writing "state" here
        // makes the preference listener update textView.
        if (!kha.prog.mikrotik.vpn.isRunning()) {
            vpn.start(ProgressActivity.this);
            SharedPreferences pref = getSharedPreferences("p2p", 0);
            pref.edit().putString("state", "Establishing VPN connection...").apply();
        } else {
            finish();
        }
    }

    @SuppressLint("NewApi")
    private void startWps() {
        WpsInfo wps = new WpsInfo();
        // PBC is push-button mode, so no PIN is involved. The cancelWps call ends any session
        // already in progress before the new one starts.
        wps.setup = WpsInfo.PBC;

        wifi.cancelWps(null);
        wifi.startWps(wps, new WifiManager.WpsCallback() {

            @Override
            public void onFailed(int reason) {
                showError("Connection Error", "Failed to connect using WPS.\nClick \"OK\" to go to Wifi Settings and connect manually relaunch GalraVik and tap on \"CONNECT TO GALRAVIK\" again to complete the connection", true);
            }

            @Override
            public void onStarted(String pin) {
                Log.i("WPS", "started: " + pin);
            }

            @Override
            public void onSucceeded() {
                // Success only records progress; the VPN step waits for networkChanged to report a
                // connected Wi-Fi network.
                Log.i("WPS", "succeeded ");
                SharedPreferences pref = getSharedPreferences("p2p", 0);
                pref.edit().putString("state", "Waiting wifi connection...").apply();
            }
        });
    }

    /**
     * A null s shows no toast, and b picks a long or short toast. The isFinishing guard keeps
     * several callbacks from each calling finish.
     */
    protected void closeThis(String s, boolean b) {
        if (s != null)
            Toast.makeText(this, s, b ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        if (!isFinishing())  finish();
    }

    public void manually(View view) {
        // Opens the system Wi-Fi picker and closes this screen; onActivityResult ignores request
        // code 124, so nothing follows the user's choice here.
        startActivityForResult(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK), 124);
        if (!isFinishing())  finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("activity result", resultCode+"");
        if (requestCode==4) {
            if (resultCode == RESULT_OK) {
                startVpn();
            } else closeThis("VPN REQUEST ERROR", true);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_bar);
        textView = findViewById(R.id.textView);
        // Registered before any step writes "state" and removed in onDestroy, alongside the two
        // broadcast receivers.
        getSharedPreferences("p2p", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        setFinishOnTouchOutside(false);
        wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        IntentFilter filter = new IntentFilter("kha.vpn.start");
        registerReceiver(wRecv, filter);
        vReceiver = new VReceiver(onNewIntent,TAG);
        registerReceiver(vReceiver, VReceiver.getFilter());
        // When Wi-Fi is off, the code only asks to enable it; WPS then starts from the wifiChanged
        // callback.
        if (wifi.isWifiEnabled()) {
            if (stat == ConnectState.WAITING)
                start();
        } else
            wifi.setWifiEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (errorDlg != null) {
            errorDlg.dismiss();
            errorDlg = null;
        }
        unregisterReceiver(wRecv);
        unregisterReceiver(vReceiver);
        getSharedPreferences("p2p", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        RUN = true;
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // The value is read for every key but shown only when the changed key is "state"; the
        // default appears if that key has no value.
        String text = sharedPreferences.getString("state", "Scanning Wi-Fi networks");
        
        if (key.equals("state")) {
            textView.setText(text);
        } else if (key.equals("finish")) {
            closeThis(null,false);
        }
        
        Log.d(TAG, "SharedPreferences key " + key + " changed");

    }
}
