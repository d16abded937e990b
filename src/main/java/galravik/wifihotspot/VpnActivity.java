/*
 * Activity that asks the system for VPN permission and then starts the vpn service. Every onStart
 * calls protect, which either opens the system consent dialog under request code 71 or, when
 * consent already exists, passes a made-up OK result straight to onActivityResult. On OK the vpn
 * is started unless it is already running; on refusal a notification that reopens MainActivity is
 * posted. Either way the activity then closes and the process exits, and onCreate clears any
 * earlier notification so each new attempt starts without it.
 */
package galravik.wifihotspot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class VpnActivity extends Activity {
    /**
     * The same number serves as the request code for the consent dialog and as the "num" extra in
     * the notification intent, and it equals NOTIFICATION_ID.
     */
    private static int VPN_REQUEST_CODE = 71;
    public static int NOTIFICATION_ID = 71;
    String tag = "VpnActivity";
    NotificationManager notificationManager;

    @SuppressLint("NewApi")
    private void notif(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("num", VPN_REQUEST_CODE);
        PendingIntent in = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(VpnActivity.this, "notify");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle("GalraVik+");
        builder.setContentIntent(in);
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setContentText(context.getResources().getString(R.string.conn));
        builder.setSmallIcon(R.drawable.b);
        Notification notification = builder.getNotification();
        notificationManager.notify(NOTIFICATION_ID, notification);

    }

    /**
     * Finishes the activity and then ends the whole process with System.exit(0).
     */
    protected void closeThis() {
        Log.i(tag, "close");
        finish();
        onDestroy();
        System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("activity result", "" + resultCode);
        // Results for any other request code are ignored and leave the activity open.
        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Log.i(tag, "ores");
                // The superclass isRunning check keeps a second start command from reaching a vpn
                // that is already active.
                if (!kha.prog.mikrotik.vpn.isRunning())
                    vpn.start(VpnActivity.this);
            } else {
                notif(this);
            }
            closeThis();
            return;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        Log.i(tag, "oncreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because this runs on every onStart, coming back to the activity repeats the permission
        // check.
        protect();
    }

    void protect() {

        try {
            Log.i(tag, "prepare");
            // VpnService.prepare returns null when the app already holds VPN consent, and
            // otherwise an Intent for the consent dialog.
            Intent prepareIntent = VpnService.prepare(getApplicationContext());
            if (prepareIntent != null) {
                Log.e(tag, "prepare");
                startActivityForResult(prepareIntent, VPN_REQUEST_CODE);
            } else {
                // Calling the result handler directly with OK lets both paths share the same
                // start-and-close logic.
                onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null);
                Log.e(tag, "prepared");
            }

        } catch (ActivityNotFoundException e) {
            Log.e(tag, "activity not found");
        } catch (NullPointerException e) {
            Log.e(tag, "null");
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("addr", "f");
            getApplicationContext().startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.e("vv", "Error while preparing vpn", e);
            Toast.makeText(this, "GalraVik+: Error while preparing vpn", Toast.LENGTH_SHORT).show();

        }
    }

}
