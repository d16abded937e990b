package galravik.wifihotspot;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class Util {
    /**
     * PRO while the key app is installed.
     */
    public static boolean isPro(Context context) {
        try {
            context.getPackageManager().getPackageInfo("galravik.key", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void putLong(Context context, String key, long value) {
        context.getSharedPreferences(Constant.getBlock(""), 0).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key, long value) {
        return context.getSharedPreferences(Constant.getBlock(""), 0).getLong(key, value);
    }

    public static Notification.Builder getNotification(Context context, String channel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(context, channel);
        }
        return new Notification.Builder(context);
    }

    /**
     * Loads the native engine.
     */
    public static void loadLibrary(Context context) {
        System.loadLibrary("galravik");
    }
}
