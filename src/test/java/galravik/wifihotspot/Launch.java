package galravik.wifihotspot;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches Main as the launcher does and prints what its screen shows. Not a test
 * (surefire runs it only when asked for by name).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("galravik.wifihotspot", Main.class.getName());
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        System.out.println("== " + main.getTitle() + " ==");
        PreferenceScreen screen = main.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference row = screen.getPreference(i);
            String state = row instanceof TwoStatePreference ? (((TwoStatePreference) row).isChecked() ? " [on]" : " [off]") : "";
            System.out.println("* " + (row.getTitle() == null ? "(" + row.getClass().getSimpleName() + ")" : row.getTitle())
                    + state + (row.getSummary() == null ? "" : ": " + row.getSummary()));
        }
    }
}
