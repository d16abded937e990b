package galravik.wifihotspot;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pConfig;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Preference Activity
 */

public class ActivityPreference extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = ActivityPreference.class.getSimpleName();

    /**
     * Lets WifiP2pConfig.Builder judge the values; if it throws, its message is toasted and false
     * rejects the preference change.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private boolean test(String name, String pass) {
        WifiP2pConfig.Builder builder = new WifiP2pConfig.Builder();
        try {
            builder.setNetworkName(name);
            builder.setPassphrase(pass);
        } catch (Exception e) {
            Toast.makeText(ActivityPreference.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void updateUI() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Same Q-and-later gate as in onCreate, so summaries and validators apply to the same
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            findPreference("network_name_i").setSummary(prefs.getString("network_name_i", ""));
            findPreference("network_pass_i").setSummary(prefs.getString("network_pass_i", ""));
            ListPreference listPref = (ListPreference) findPreference("network_band");
            // A missing or unknown band value gives index -1, and the summary is cleared instead
            // of indexing out of range.
            int index = listPref.findIndexOfValue(prefs.getString("network_band", "0"));
            listPref.setSummary(index >= 0 ? listPref.getEntries()[index] : null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "" + resultCode);
        // Any result other than RESULT_OK for request 1 recreates the activity, which rebuilds it
        // from stored preferences.
        if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                recreate();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.app_pref);
        // Unregistered in onDestroy; a change to any key refreshes every summary.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Each field is tested with a fixed value for the other. The name gets the
            // "DIRECT-NS-" prefix only for the test, and the stored value stays unprefixed.
            findPreference("network_name_i").setOnPreferenceChangeListener((preference, newValue) -> test("DIRECT-NS-" + newValue.toString(), "password"));
            findPreference("network_pass_i").setOnPreferenceChangeListener((preference, newValue) -> test("DIRECT-NS-name", newValue.toString()));
        }
        updateUI();
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        updateUI();
    }
}
