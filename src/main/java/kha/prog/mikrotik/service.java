/*
 * Android foreground service that shares a connection and advertises it over Wi-Fi P2P. On
 * creation it shows a foreground notification, sets up a native context and binds a non-blocking
 * UDP channel on port 6000. It also opens listening sockets on ports 8181 and 8282, serves each
 * with a ConnectionHandler on a two-thread pool, and gives the UDP socket's descriptor to a native
 * tunnel thread. A main-thread handler advertises a DNS-SD record with the stored network name and
 * password and refreshes peer discovery every 20 seconds, until two minutes after the timestamp
 * written in onCreate. onDestroy reverses all of this through stop(), and a "stop" extra, the stop
 * broadcast and Wi-Fi turning off all end in stopSelf.
 */
package kha.prog.mikrotik;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.RingtoneManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import app.proxy.ConnectionHandler;

import config.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import galravik.wifihotspot.Constant;
import galravik.wifihotspot.Main;
import galravik.wifihotspot.Pro;
import galravik.wifihotspot.R;
import galravik.wifihotspot.Util;
import galravik.wifihotspot.VReceiver;

public class service extends Service {

    /**
     * Static so other code can read it through isRunning() without an instance; start() sets it
     * after opening resources and stop() clears it.
     */
    private static boolean isRunning = false;

    static {
        // Loads the native library behind the native methods below. A load failure is only
        // printed, which leaves those methods unbound; onCreate catches UnsatisfiedLinkError only
        // around init.
        try {
            System.loadLibrary("galravik");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    private VReceiver vReceiver;

    private NotificationManager notificationManager;

    private final long fTime = -1;
    ExecutorService executorService;
    private final boolean isInterrupted = false;

    /**
     * The pool is shut down first so its handler threads are interrupted before their sockets
     * close. Each close is tried separately with IOException swallowed, so one failure does not
     * skip the rest, but a field whose close threw keeps its reference.
     */
    private void closeResources() {
        if (executorService != null) {
            executorService.shutdownNow();
        }
        if (socks5 != null) {
            try {
                socks5.close();
                socks5 = null;
            } catch (IOException e) {
            }
        }
        if (proxy != null) {
            try {
                proxy.close();
                proxy = null;
            } catch (IOException e) {
            }
        }
        if (tun != null) {
            try {
                tun.close();
                tun = null;
            } catch (IOException e) {
            }
        }
        if (channel != null) {
            try {
                channel.close();
                channel = null;
            } catch (IOException e) {
            }
        }
    }

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Builds the ongoing notification used as foreground notification 13. It opens Main for pro
     * users and Pro otherwise, and only pro users get a STOP action that starts
     * galravik.wifihotspot.service with a "stop" extra.
     */
    private Notification notif() {
        Intent intent = new Intent(this, Util.isPro(this) ? Main.class : Pro.class);
        intent.putExtra("num", 4);
        // Request code 0 with FLAG_UPDATE_CURRENT means that each call reuses the same
        // PendingIntent and replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "foreground");
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setContentTitle("GalraVik+");
        builder.setContentIntent(pendingIntent);
        PendingIntent pendingIntent2;
        if (Util.isPro(this)) {
            builder.setSubText("PRO");
            Intent intent2 = new Intent(this, galravik.wifihotspot.service.class);
            intent2.putExtra("stop", true);
            pendingIntent2 = PendingIntent.getService(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            builder.addAction(new Notification.Action(R.drawable.b, "STOP", pendingIntent2));
        }
        builder.setContentText(Util.isPro(this) ? "Internet Share is Active" : "Remove 2 Mb speed limit");
        builder.setSmallIcon(R.drawable.b);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        return builder.build();
    }

    @SuppressLint("NewApi")
    private void openResources() {
        // The pro flag is written to the block preferences as "pro_any" before the handlers
        // receive those preferences.
        SharedPreferences blockPreferences = getSharedPreferences(Constant.getBlock(""), MODE_PRIVATE);
        blockPreferences.edit().putBoolean("pro_any", Util.isPro(this)).apply();
        SharedPreferences logPreferences = getSharedPreferences(Constant.getLog(""), MODE_PRIVATE);
        // The order matters: the channel is bound before its socket is wrapped as the tunnel
        // descriptor, and Config.throttle is set before the handlers are submitted. Any exception,
        // including a bind failure on a busy port, ends in stopSelf; resources opened up to that
        // point stay open until stop() runs from onDestroy.
        try {
            channel = DatagramChannel.open();
            // The bind address comes from the "owner_address" preference, with a fixed default
            // when the key is absent.
            channel.socket().bind(new InetSocketAddress(PreferenceManager.getDefaultSharedPreferences(this).getString("owner_address", "192.168.49.1"), 6000));
            channel.configureBlocking(false);
            socks5 = new ServerSocket(8181);
            proxy = new ServerSocket(8282);
            // Two threads, one per ConnectionHandler, so both listening sockets are served at the
            // same time.
            executorService = Executors.newFixedThreadPool(2);
            Config.throttle = !Util.isPro(this);
            executorService.submit(new ConnectionHandler(socks5, blockPreferences, logPreferences));
            executorService.submit(new ConnectionHandler(proxy, blockPreferences, logPreferences));
            tun = ParcelFileDescriptor.fromDatagramSocket(channel.socket());
            startNative(tun);
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    /**
     * Posts an auto-cancelling notification under the id held in the static promo field that opens
     * Pro with "p" set to "notification". Below Android O there are no channels, so the sound is
     * set on the builder directly.
     */
    private void promo() {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, Pro.class).putExtra("p", "notification"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "promo");
        } else {
            builder = new Notification.Builder(this);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        builder.setSmallIcon(R.drawable.b).
                setContentText("Time limit reached, please unlock full version to avoid these limits").
                setContentIntent(pendingIntent).setOngoing(false).setAutoCancel(true);
        notificationManager.notify(promo, builder.getNotification());
    }

    public static void setRunning(boolean running) {
        isRunning = running;
    }

    /**
     * Shows fixed error text as notification 12 and then calls stopSelf, so every native error or
     * native exit with a reason ends the service.
     */
    private void showErrorNotification(String str) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, Main.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "notify");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.b).setContentTitle("Error").setContentText("unknown error while starting GalraVik").setContentIntent(pendingIntent).setOngoing(false).setAutoCancel(true);
        notificationManager.notify(12, builder.getNotification());
        stopSelf();
    }

    /**
     * The notification manager is fetched before anything else because promo,
     * showErrorNotification and stop all use it. setRunning(true) runs even when openResources
     * failed; the stopSelf it called then leads to onDestroy, which clears the flag again.
     */
    private void start() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        openResources();
        setRunning(true);
    }

    private void startNative(ParcelFileDescriptor descriptor) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Log.i(TAG, "Start native log=" + defaultSharedPreferences.getBoolean("log", false) + "/" + defaultSharedPreferences.getBoolean("log_device", false) + " filter=" + defaultSharedPreferences.getBoolean("filter", false));

        // "loglevel" is stored as a string with "2" as default. A non-numeric value throws
        // NumberFormatException, which openResources catches, and the service then stops.
        int loglevel = Integer.parseInt(defaultSharedPreferences.getString("loglevel", Integer.toString(2)));
        socks5("", 0, "", "");
        // Start native thread
        if (tunnelThread == null) {
            Log.i(TAG, "Starting tunnel thread");
            start(jni_context, loglevel);
            tunnelThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "Running tunnel");
                    service.this.run(jni_context, descriptor.getFd(), false, 3);
                    Log.i(TAG, "Tunnel exited");
                    tunnelThread = null;
                }
            });
            tunnelThread.start();
            Log.i(TAG, "Started tunnel thread");
        }
    }

    private void stop() {
        // The native tunnel is stopped and joined before closeResources closes the descriptor it
        // reads, and done releases the native context only after that.
        stopNative(tun, true);
        closeResources();
        done(jni_context);
        Log.d("netService", "service.stop():" + System.currentTimeMillis());
        if (timer != null) {
            timer.cancel();
        }
        if (timerThread != null) {
            timerThread.interrupt();
        }
        stopForeground(true);
        notificationManager.cancel(13);
        // Clears the log preferences and resets the shared "maximum_balace" and "server_stat"
        // entries. The "devices" broadcast then lets receivers read the stopped state.
        getSharedPreferences(Constant.getLog(""), vpn.PREFS_MODE).edit().clear().apply();
        getSharedPreferences("mainShared", vpn.PREFS_MODE).edit().putString("maximum_balace", getHint(R.string.start_hint)).apply();
        getSharedPreferences("mainShared", vpn.PREFS_MODE).edit().putBoolean("server_stat", false).apply();
        setRunning(false);
        sendBroadcast(new Intent("devices"));
        setRunning(false);
    }

    /**
     * Signals the native loop to stop, then joins the tunnel thread, retrying the join after an
     * interrupt until the thread has ended. When clear is true, which is the case from stop(), the
     * native clear runs as well.
     */
    private void stopNative(ParcelFileDescriptor descriptor, boolean clear) {
        Log.i(TAG, "Stop native clear=" + clear);
        if (tunnelThread != null) {
            Log.i(TAG, "Stopping tunnel thread");
            stop(jni_context);
            Thread thread = tunnelThread;
            // Wait for the tunnel thread to exit
            while (thread != null) {
                try {
                    thread.join();
                    break;
                } catch (InterruptedException ignored) {

                }
            }
            tunnelThread = null;
            if (clear) {
                clear(jni_context);
            }
            Log.i(TAG, "Stopped tunnel thread");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android Q the foreground call also names the data-sync service type; both branches
        // use id 13, the same id stop() cancels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(13, notif(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(13, notif());
        }
        // If init fails, jni_context stays 0 and that value is what later reaches the other native
        // calls.
        try {
            jni_context = init(Build.VERSION.SDK_INT);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        start();
        // Wi-Fi being turned off reaches wifiChanged below and stops the service; network changes
        // are ignored.
        vReceiver = new VReceiver(onNewIntent, "service");
        // From Android 14 a runtime receiver must be registered with an explicit export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(vReceiver, VReceiver.getFilter(), Context.RECEIVER_EXPORTED);
            registerReceiver(interruptReceiver, new IntentFilter("kha.prog.mikrotik.service.stop"), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(vReceiver, VReceiver.getFilter());
            registerReceiver(interruptReceiver, new IntentFilter("kha.prog.mikrotik.service.stop"));
        }
        p2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        pr_m = getSharedPreferences("mainShared", Context.MODE_PRIVATE);
        // Empty strings are advertised when the network name or password is missing.
        Map<String, String> map = new HashMap<>();
        map.put("name", pr_m.getString("network_name", ""));
        map.put("pass", pr_m.getString("network_pass", ""));
        p2pDnsSdServiceInfo = WifiP2pDnsSdServiceInfo
                .newInstance("galravik", "internet", map);
        // This timestamp starts the two-minute advertising window that both P2P runnables check.
        pr_m.edit().putLong("p2p.discovery.rest", System.currentTimeMillis()).apply();
        handler.post(p2pRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(vReceiver);
        unregisterReceiver(interruptReceiver);
        // Pending P2P callbacks are removed before stop() so that no further advertising or
        // discovery is scheduled during teardown.
        handler.removeCallbacks(p2pRunnable);
        handler.removeCallbacks(refreshRunnable);
        stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed, and the restart
        // may deliver a null intent, hence the null check. A "stop" extra ends the service without
        // the promo notification.
        if (intent != null && intent.getBooleanExtra("stop", false)) {
            interrupt(false);
        }
        return START_STICKY;
    }

    private final VReceiver.OnNewIntent onNewIntent = new VReceiver.OnNewIntent() {
        @Override
        public void networkChanged(Intent intent, boolean connected, boolean isWifi) {

        }

        @Override
        public void wifiChanged(Intent intent, boolean enabled) {
            if (!enabled) stopSelf();
        }
    };

    /**
     * Removes the Wi-Fi P2P group on a freshly initialised channel without waiting for the result.
     * When isTime is true the promo notification is shown, and stopSelf then leads to onDestroy
     * and stop().
     */
    public void interrupt(boolean isTime) {
        Log.d(TAG, "interrupt connection, time " + System.currentTimeMillis() / 1000);
        WifiP2pManager manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        manager.removeGroup(manager.initialize(this, getMainLooper(), null),
                null);
        if (isTime) promo();
        stopSelf();
    }

    /**
     * Any broadcast with the stop action is treated as the timed case, so it always shows the
     * promo notification.
     */
    private final BroadcastReceiver interruptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            interrupt(true);
        }
    };

    /**
     * Native context handle from init, passed to every later native call; it is 0 until init
     * succeeds.
     */
    private long jni_context = 0;
    private ServerSocket proxy = null;
    private ServerSocket socks5 = null;
    private DatagramChannel channel = null;
    private ParcelFileDescriptor tun = null;

    private Thread tunnelThread = null;
    private final Thread timerThread = null;
    private static final String TAG = "GalraVik.MainService";

    private native long init(int sdk);

    public native void done(long jni_context);

    public native void clear(long jni_context);

    public native void start(long jni_context, int loglevel);

    public native void socks5(String addr, int port, String username, String password);

    public native void run(long jni_context, int tun, boolean fwd53, int rcode);

    public native void stop(long context);

    /**
     * Notification id used by promo().
     */
    public static int promo = 9;
    // Called from native code
    public void nativeError(String error) {
        Log.e("service native error", error);
        showErrorNotification(error);
    }

    /**
     * A null reason is only logged. A non-null reason shows the error notification and saves
     * "enabled" as false in the default preferences.
     */
    public void nativeExit(String reason) {
        Log.e("service nativ exit", reason);
        if (reason != null) {
            showErrorNotification(reason);
            PreferenceManager.getDefaultSharedPreferences(service.this).edit().putBoolean("enabled", false).apply();
        }
    }

    public void log(Packet packet) {

    }

    public void accountUsage(Usage usage) {

    }

    /**
     * Returns true for every socket without doing anything with it.
     */
    public boolean protect(int socket) {
        return true;
    }

    public boolean isDomainBlocked(ResourceRecord record) {
        return false;
    }

    /**
     * Returns an Allowed with a null address and port 0 for every packet.
     */
    public Allowed isAddressAllowed(Packet packet) {
        Allowed allowed = new Allowed();
        return allowed;
    }

    public void dnsResolved(ResourceRecord rr) {

    }

    private final String startAction = "start";

    String getHint(int resId) {
        return getResources().getString(resId);
    }

    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    private SharedPreferences pr_m;
    private WifiP2pDnsSdServiceInfo p2pDnsSdServiceInfo;
    /**
     * Clearing the channel on disconnect makes the next runnable run initialise a new one.
     */
    WifiP2pManager.ChannelListener channelListener = new WifiP2pManager.ChannelListener() {
        @Override
        public void onChannelDisconnected() {
            p2pChannel = null;
        }
    };
    private final String wpsTag = "Wps";

    private final String separator = "_";

    private final String persistentTag = "Persistent";

    private final String groupTag = "Group";

    public Timer timer = null;
    /**
     * Created during service construction on the main thread, so every posted runnable and every
     * retry runs on the main looper.
     */
    private final Handler handler = new Handler();
    /**
     * Clears the local services and then adds the DNS-SD record. On success it schedules
     * refreshRunnable in 20 seconds, and any failure retries the whole sequence after 2 seconds.
     * Retries stop once two minutes have passed since the stored timestamp: a failure at 119
     * seconds schedules one more try at 121 seconds, and that try returns at once.
     */
    Runnable p2pRunnable = new Runnable() {
        @Override
        public void run() {
            long discoveryRest = pr_m.getLong("p2p.discovery.rest", 0);
            if ((System.currentTimeMillis() - discoveryRest) >= 120000) {
                return;
            }
            if (p2pChannel == null)
                p2pChannel = p2pManager.initialize(service.this,
                        service.this.getMainLooper(), channelListener);

            p2pManager.clearLocalServices(p2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    p2pManager.addLocalService(p2pChannel,
                            p2pDnsSdServiceInfo,
                            new WifiP2pManager.ActionListener() {
                                @Override
                                public void onSuccess() {
                                    Log.d(TAG, "local service added");
                                    handler.postDelayed(refreshRunnable, 20000);
                                }

                                @Override
                                public void onFailure(int e) {
                                    Log.d(TAG, "adding service failed " + e);
                                    handler.postDelayed(p2pRunnable, 2000);
                                }
                            });
                }

                @Override
                public void onFailure(int i) {
                    Log.d(TAG, "clearing services failed " + i);
                    handler.postDelayed(p2pRunnable, 2000);
                }
            });
        }
    };
    /**
     * Restarts peer discovery every 20 seconds while the window is open. Example: with the service
     * added at 5 seconds, refreshes run at 25, 45 and so on up to 105 seconds; at 125 seconds the
     * elapsed time is at least 120000 ms, so the local services are cleared and no further refresh
     * is scheduled.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            long discoveryRest = pr_m.getLong("p2p.discovery.rest", 0);
            if ((System.currentTimeMillis() - discoveryRest) >= 120000) {
                p2pManager.clearLocalServices(p2pChannel, null);
                return;
            }
            if (p2pChannel == null) {
                p2pChannel = p2pManager.initialize(
                        service.this, service.this.getMainLooper(), channelListener);
            }
            Log.d(TAG, "refresh services");
            p2pManager.discoverPeers(p2pChannel, null);
            handler.postDelayed(refreshRunnable, 20000);
        }
    };

}
