package galravik.wifihotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pGroup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Preference click(PreferenceActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                activity.getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return screen.getPreference(i);
            }
        }
        throw new AssertionError(key);
    }

    private static String suLog() throws Exception {
        Path log = Paths.get(System.getenv("SU_LOG"));
        return Files.exists(log) ? new String(Files.readAllBytes(log)) : "";
    }

    @Test
    public void launcherShowsTheRows() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < main.getPreferenceScreen().getPreferenceCount(); i++) {
            titles.add(String.valueOf(main.getPreferenceScreen().getPreference(i).getTitle()));
        }
        assertTrue(titles.toString(), titles.containsAll(List.of("Share internet", "CONNECT TO GALRAVIK", "Settings", "Pro")));
        click(main, "connect");
        assertEquals(ProgressActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchSharesTheOwnedGroupAndStops() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(MainActivity::isRoot);
        WifiP2pGroup group = new WifiP2pGroup();
        ShadowWifiP2pGroup shadowGroup = Shadow.extract(group);
        shadowGroup.setNetworkName("DIRECT-NS-Test");
        shadowGroup.setPassphrase("secret123");
        shadowGroup.setIsGroupOwner(true);
        shadowOf(main.p2pManager).setGroupInfo(main.ch, group);

        Preference onoff = click(main, "onoff");
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("DIRECT-NS-Test\nsecret123", main.findPreference("group").getSummary().toString());
        assertEquals("secret123", app.getSharedPreferences("mainShared", 0).getString("network_pass", null));
        waitFor(() -> {
            try {
                return suLog().contains("iptables -t nat -A POSTROUTING -s 192.168.49.0/24 -j MASQUERADE");
            } catch (Exception e) {
                return false;
            }
        });

        click(main, "onoff");
        assertFalse(((android.preference.TwoStatePreference) onoff).isChecked());
        assertEquals(service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        waitFor(() -> {
            try {
                return suLog().contains("iptables -t nat -D POSTROUTING -s 192.168.49.0/24 -j MASQUERADE");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void switchResetsAGroupSettingThePlatformRefuses() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("network_pass_i", "1234").commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, "onoff");
        assertTrue(ShadowToast.getTextOfLatestToast().toLowerCase().contains("passphrase"));
        assertEquals("87654321", PreferenceManager.getDefaultSharedPreferences(app).getString("network_pass_i", null));
    }

    private static void enter(PreferenceActivity activity, String key, String text) {
        click(activity, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsRejectWhatThePlatformRefuses() {
        ActivityPreference settings = Robolectric.buildActivity(ActivityPreference.class).setup().get();
        enter(settings, "network_pass_i", "12345");
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().toLowerCase().contains("passphrase"));
        assertEquals("87654321", String.valueOf(settings.findPreference("network_pass_i").getSummary()));
        enter(settings, "network_pass_i", "abcdefgh");
        assertEquals("abcdefgh", settings.findPreference("network_pass_i").getSummary());
    }

    @Test
    public void proOffersTheUpgradeUntilTheKeyAppIsInstalled() {
        Pro pro = Robolectric.buildActivity(Pro.class).setup().get();
        assertNotNull(pro.limit);
        ((Button) pro.findViewById(R.id.limit)).performClick();
        assertEquals(MainActivity.getResult(3), ShadowToast.getTextOfLatestToast());

        PackageInfo key = new PackageInfo();
        key.packageName = "galravik.key";
        shadowOf(app.getPackageManager()).installPackage(key);
        pro = Robolectric.buildActivity(Pro.class).setup().get();
        assertTrue(pro.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
    }
}
