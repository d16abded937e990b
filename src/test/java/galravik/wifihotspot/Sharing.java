package galravik.wifihotspot;

import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the sharing service as Main does, its UDP endpoint on this machine.
 */
public final class Sharing {
    public static ServiceController<service> start() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("owner_address", "127.0.0.1").commit();
        return Robolectric.buildService(service.class).create().startCommand(0, 1);
    }

    public static void stop(ServiceController<service> controller) {
        controller.destroy();
    }
}
