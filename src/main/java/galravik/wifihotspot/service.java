/*
 * Service subclass that adds preference bookkeeping and a usage limit around the superclass
 * service. On create it sets "wps" to false and "service_stat" to "disabled". For users without
 * the upgrade whose app traffic has reached 100 MiB, it also schedules interrupt(true) to run
 * after 90 minutes. On destroy it sets "onoff" and "wps" back to false and "service_stat" to
 * "enabled", and on rooted devices it may raise the stored "rate" to the current byte total.
 */
package galravik.wifihotspot;

import android.content.Intent;
import android.net.TrafficStats;
import android.os.Process;
import android.preference.PreferenceManager;

import java.util.Timer;
import java.util.TimerTask;

public class service extends kha.prog.mikrotik.service {

    @Override
    public void onCreate() {
        super.onCreate();
        // Reads "num" and writes the same value back, so the stored value stays the same, except
        // that a missing key becomes 0.
        long num = getSharedPreferences(Constant.getBlock(""),
                                        0).getLong("num",
                                                   0);
        getSharedPreferences(Constant.getBlock(""),
                             0).edit()
                               .putLong("num",
                                        num)
                               .apply();
        PreferenceManager.getDefaultSharedPreferences(this)
                         .edit()
                         .putBoolean("wps",
                                     false)
                         .apply();
        PreferenceManager.getDefaultSharedPreferences(this)
                         .edit()
                         .putString("service_stat",
                                    "disabled")
                         .apply();
        // TrafficStats counts the bytes this app's uid has received and sent since the device
        // booted; the two counts are added below.
        long rx = TrafficStats.getUidRxBytes(Process.myUid());
        long tx = TrafficStats.getUidTxBytes(Process.myUid());
        // 104_857_600 bytes is 100 MiB. For example, 60 MiB received plus 45 MiB sent reaches the
        // limit and arms the timer, while users with the upgrade never get the timer.
        if (!Util.isPro(this)
            && tx + rx >= 104_857_600) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   interrupt(true);
                               }
                           },
                           90 * 60_000);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this)
                         .edit()
                         .putBoolean("onoff",
                                     false)
                         .apply();
        PreferenceManager.getDefaultSharedPreferences(this)
                         .edit()
                         .putString("service_stat",
                                    "enabled")
                         .apply();
        long rx = TrafficStats.getUidRxBytes(Process.myUid());
        long tx = TrafficStats.getUidTxBytes(Process.myUid());
        // Only on rooted devices, the stored rate is replaced by the current total when it is
        // below half of that total. For example, with 100 MB of traffic a rate of 40 MB becomes
        // 100 MB, while a rate of 60 MB stays. Pro later copies this value to "pro_rate".
        if (MainActivity.isRoot()) {
            if (Util.getLong(this,
                             "rate",
                             0) < (rx + tx) / 2)
                Util.putLong(this,
                             "rate", rx + tx);
        }
        PreferenceManager.getDefaultSharedPreferences(this)
                         .edit()
                         .putBoolean("wps",
                                     false)
                         .apply();
    }

    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId) {
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }
}
