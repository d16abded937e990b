package galravik.wifihotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmRec extends BroadcastReceiver {
    private static final String TAG = AlarmRec.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "got called, stopping the service");
        // Only broadcasts while the service reports running, so alarms after it stops do nothing.
        if (kha.prog.mikrotik.service.isRunning()) {
            context.sendBroadcast(new Intent("kha.prog.mikrotik.service.stop"));
        }

    }
}
