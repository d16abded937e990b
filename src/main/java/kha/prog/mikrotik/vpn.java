/*
 * Runs an Android VPN service that builds a TUN interface for all IPv4 and the 2000::/3 IPv6
 * range, then passes its descriptor to native code that forwards traffic through a SOCKS5 endpoint
 * at a fixed address. Each start intent carries an int command (0 starts, 1 stops). The command is
 * posted to CommandHandler on its own HandlerThread and handled while holding the service's lock.
 * onCreate must run first: it enters the foreground, creates the loopers and the native context
 * that every native call takes. onDestroy stops any running tunnel, closes the interface and
 * releases that context.
 */
package kha.prog.mikrotik;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import galravik.wifihotspot.Main;
import galravik.wifihotspot.R;
import galravik.wifihotspot.Util;
import galravik.wifihotspot.sender;

public class vpn extends VpnService {

    /**
     * Notification id passed to startForeground and cancelled again in stop().
     */
    public static int VPN_NF = 4;
    public static int PREFS_MODE = MODE_PRIVATE;

    /**
     * Intent extra key holding the command; onStartCommand treats a missing value as 1, which is
     * stop.
     */
    protected static String COMMAND = "ser.cmd";
    /**
     * Static, so it is shared by every instance; it becomes true only after startNative returns
     * without throwing.
     */
    private static boolean isRunning = false;
    public volatile static String myAddr = "192.168.43.2";

    private Thread tunnelThread = null;
    /**
     * Native context handle from init() in onCreate, passed to start, run, stop, clear and done;
     * it is 0 until init succeeds.
     */
    private long jni_context;
    private ConcurrentLinkedQueue<ByteBuffer> Net_vpn = new ConcurrentLinkedQueue<ByteBuffer>();
    private ParcelFileDescriptor vpnInterface = null;
    private HandlerThread netThread, commandThread;
    private volatile Looper netLooper;
    private NotificationManager notificationManager;
    public volatile CommandHandler ch;
    private volatile Looper commandLooper;
    private Map<Integer, String> uidMap;
    private boolean proMode = false;
    /**
     * When check is true, command 0 probes the SOCKS5 endpoint before starting instead of starting
     * directly.
     */
    private boolean starting = false, check = false;
    boolean extra = false;


    IntentFilter intentFilter;

    public vpn() {
	jni_context = 0;
	uidMap = new HashMap<Integer, String>();
    }

    public static boolean isRunning() {
	return isRunning;
    }

    private static void setRunning(boolean running) {
	isRunning = running;
    }

    private void dnsResolved(ResourceRecord rr) {
    }

    private boolean isDomainBlocked(ResourceRecord rr) {
	return false;
    }

    private void logPacket(Packet packet) {

    }

    @SuppressLint("NewApi")
    private Notification notif(String msg) {
	final Intent main = new Intent(this, Main.class);
	main.putExtra("num", 8);
	// Request code 0 is also used by showErrorNotification, so with FLAG_UPDATE_CURRENT both
	// resolve to the same PendingIntent, opening Main with num 8.
	final PendingIntent pi = PendingIntent.getActivity(this, 0, main,
		PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

	Notification.Builder builder = Util.getNotification(this, "foreground");
	builder.setContentTitle("GalraVik+");
	builder.setContentIntent(pi);
	builder.setContentText(msg);
	builder.setSmallIcon(R.mipmap.b);
	// Ongoing and not auto-cancelled, so the foreground notification stays until stopForeground or
	// cancel removes it.
	builder.setAutoCancel(false);
	builder.setOngoing(true);
	return builder.build();
    }


    public class CommandHandler extends Handler {
	public CommandHandler(Looper looper) {
	    super(looper);
	}

	@Override
	public void handleMessage(Message message) {
	    try {
		// Locking on the service serialises commands with onDestroy's teardown, and the empty
		// catch keeps a thrown error from ending the command thread.
		synchronized (vpn.this) {
		    handleIntent(message.what);
		}
	    } catch (Throwable ex) {

	    }
	}


	private void handleIntent(int k) {
	    // Any command value other than 0 or 1 is ignored.
	    switch (k) {
		case 1:
		    try {
			stop();
		    } catch (Throwable t) {
			t.printStackTrace();
		    }
		    break;
		case 0:
		    try {
			if (check)
			    checkGalravik();
			else
			    start();
		    } catch (Throwable t) {
			t.printStackTrace();
		    }
		    break;
	    }

	}

	// Starts the VPN only if the GalraVik proxy is reachable
	private void checkGalravik() {

	    Socket s = null;
	    // The Wi-Fi connection info is only written to the log.
	    WifiInfo inf = ((WifiManager) (getApplicationContext().getSystemService(Context.WIFI_SERVICE))).getConnectionInfo();
	    try {
		s = new Socket();
		// The connect times out after 3000 ms; on success start() runs inside this same message,
		// so no other command can run in between.
		s.connect(new InetSocketAddress("192.168.49.1", 8181), 3000);
		Log.i("GalraVik.Vpn", "Validated " + null + " " + inf);
		start();
	    } catch (IOException ex) {
		// A stop message is queued rather than run here, so it runs after this message finishes on
		// the same looper.
		ch.sendEmptyMessage(1);
		Log.e("GalraVik.Vpn", ex.toString());
		Log.i("GalraVik.Vpn", "No connectivity " + null + " " + inf);
	    } finally {
		if (s != null)
		    try {
			s.close();
		    } catch (IOException ex) {
			Log.e("GalraVik.Vpn", ex.toString() + "\n" + Log.getStackTraceString(ex));
		    }
	    }
	}


	private void stop() {
	    // Clears the "vpn" preferences file on every stop, even when no interface exists.
	    getSharedPreferences("vpn", PREFS_MODE).edit().clear().apply();
	    try {


		if (vpnInterface != null) {

		    // The tunnel thread is stopped and joined before its descriptor is closed, so it is
		    // not reading from a closed fd.
		    stopNative(true);
		    stopVPN(vpnInterface);
		    vpnInterface = null;
		}
	    } catch (Throwable ex) {
		Log.e("vpn", ex.toString() + "\n" + Log.getStackTraceString(ex));
	    }

	    if (starting) {
		starting = false;
	    }
	    isRunning = false;
	    stopForeground(true);
	    notificationManager.cancel(VPN_NF);
	    // stopSelf leads to onDestroy, which skips its own teardown because vpnInterface is
	    // already null here.
	    vpn.this.stopSelf();
	    isRunning = false;
	}

	private void start() {

	    try {
		vpnInterface = setupVPN();

		// A null interface, either from establish() or from a caught exception, queues a stop and
		// broadcasts -1 under "kha.vpn.start"; the success broadcast has no such extra.
		if (vpnInterface == null) {
		    ch.sendEmptyMessage(1);
		    sendBroadcast(new Intent("kha.vpn.start").putExtra("kha.vpn.start", -1).putExtra("msg", "vpn error"));
		    return;
		} else {
		    sendBroadcast(new Intent("kha.vpn.start").putExtra("msg", "connected successfully"));
		    startNative(vpnInterface);
		    isRunning = true;
		}

	    } catch (UnknownHostException ex) {
		ex.printStackTrace();
	    }


	}
    }


    @SuppressLint("NewApi")
    private ParcelFileDescriptor setupVPN() throws UnknownHostException {
	// An existing interface is returned unchanged, so a repeated start command reuses it, and
	// startNative will not launch a second tunnel thread.
	if (vpnInterface == null) {
	    Builder builder = new Builder();
	    // Both host addresses, IPv4 /32 and IPv6 /128, end in the same value from
	    // getLastOctet("49").
	    String addr = "192.168.97." + new sender().getLastOctet("49");
	    builder.addAddress("2001:db8:122:344::192.168.49." + new sender().getLastOctet("49"), 128);
	    builder.addAddress(InetAddress.getByName(addr), 32);
	    builder.addDnsServer("8.8.8.8");
	    builder.addDnsServer("8.8.4.4");
	    builder.addDnsServer(InetAddress.getByName("2001:4860:4860::8888"));
	    builder.addDnsServer(InetAddress.getByName("2001:4860:4860::8844"));
	    builder.addRoute("2000::", 3);
	    builder.addRoute("0.0.0.0", 0);
	    try {
		// Leaving this app out keeps its own sockets, including the native forwarder's connections
		// to the endpoint, from looping back into the tunnel.
		builder.addDisallowedApplication(getPackageName());
	    } catch (PackageManager.NameNotFoundException ex) {

	    }
	    builder.setMtu(10000);


	    // Create a new interface using the builder and save the parameters.
	    try {
		// establish() returns null if the app is not prepared for VPN or the permission was
		// revoked; start() handles that case.
		vpnInterface = builder.setSession("GalraVik").establish();

	    } catch (Exception ex) {
		ex.printStackTrace();
		vpnInterface = null;
	    }

	}
	return vpnInterface;

    }

    private void showErrorNotification(String msg) {

	Intent main = new Intent(this, Main.class);
	main.putExtra("num", 8);
	final PendingIntent pi = PendingIntent.getActivity(this, 0, main,
		PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

	Notification. Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
		new Notification.Builder(this, "notify") : new Notification.Builder(this);
	builder.setContentIntent(pi);
	builder.setContentText(msg);
	builder.setSmallIcon(R.drawable.b);
	builder.setAutoCancel(true);
	builder.setOngoing(false);
	// Id 0 differs from VPN_NF, so this notice survives the cancel in stop() and goes away when
	// tapped.
	notificationManager.notify(0, builder.build());
	// Every error notice also queues a stop command.
	ch.sendEmptyMessage(1);
    }


    public native long init(int sdkint);

    public native void clear(long cont);

    public native void done(long cont);

    public native void stop(long cont);

    public native void start(long ctx, int loglevel);

    public native void socks5(String addr, int port, String username, String password);

    /**
     * run blocks for the tunnel's lifetime; the thread below returns only when the native loop
     * ends.
     */
    public native void run(long ctx, int tun, boolean fwd53, int rcode);

    private void startNative(final ParcelFileDescriptor descriptor) {

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(vpn.this);
	boolean log = prefs.getBoolean("log", false);
	boolean logn = prefs.getBoolean("log_app", false);
	boolean filter = prefs.getBoolean("filter", false);
	Log.i("GalraVik.Vpn", "Start native log=" + log + "/" + logn + " filter=" + filter);
	try {

	    // Both values are stored as strings; a non-numeric one throws out of startNative into
	    // handleIntent's catch, leaving isRunning false.
	    final int logLevel = Integer.parseInt(prefs.getString("loglevel", Integer.toString(Log.WARN)));
	    final int rcode = Integer.parseInt(prefs.getString("rcode", "3"));

	    // Sets the SOCKS5 endpoint with empty credentials before the native loop starts.
	    socks5("192.168.49.1", 8181, "", "");
	    if (tunnelThread == null) {
		Log.i("GalraVik.Vpn", "Starting tunnel thread");
		start(jni_context, logLevel);
		tunnelThread = new Thread(new Runnable() {
		    @Override
		    public void run() {
			Log.i("GalraVik.Vpn", "Running tunnel");

			vpn.this.run(jni_context, descriptor.getFd(), false, rcode);

			Log.i("GalraVik.Vpn", "Tunnel exited");
			// The thread clears its own field on exit, so a later start can launch a new tunnel.
			tunnelThread = null;
		    }
		});
		tunnelThread.start();

		Log.i("GalraVik.Vpn", "Started tunnel thread");
	    }
	} catch (NullPointerException e) {
	    // Shows the connection error, which also queues a stop.
	    showErrorNotification(getResources().getString(R.string.conn));
	}
    }


    public void accountUsage(Usage usage) {
    }


    public void nativeExit(String reason) {
	Log.i("service nativ exit", reason);
	showErrorNotification(reason);
    }

    /**
     * Logs the message, then shows it through showErrorNotification, which also stops the service.
     */
    public void nativeError(String error) {
	Log.i("service native error", error);
	showErrorNotification(error);

    }


    public Allowed isAddressAllowed(Packet packet) {
	Allowed allowed = new Allowed();
	return allowed;
    }

    private void stopNative(boolean clear) {
	Log.i("GalraVik.Vpn", "Stop native clear=" + clear);
	if (tunnelThread != null) {
	    Log.i("GalraVik.Vpn", "Stopping tunnel thread");

	    // Signals the native loop to end, then waits for run() to return on the tunnel thread.
	    stop(jni_context);

	    Thread thread = tunnelThread;
	    // An interrupt makes the loop retry the join; it breaks only after the thread has ended.
	    while (thread != null) {
		try {
		    thread.join();
		    break;
		} catch (InterruptedException ex) {
		    ex.printStackTrace();
		}
	    }
	    tunnelThread = null;

	    // Both callers pass true, so the native context is always cleared after a stop.
	    if (clear)
		clear(jni_context);
	    Log.i("GalraVik.Vpn", "Stopped tunnel thread");
	}

    }

    private void stopVPN(ParcelFileDescriptor pfd) {
	Log.i("vpn", "Stopping");


	try {
	    pfd.close();
	} catch (IOException ex) {
	    Log.e("vpn", ex.toString() + "\n" + Log.getStackTraceString(ex));
	}
    }

    @Override
    public void onCreate() {
	super.onCreate();

	// From Android Q onward, startForeground takes an explicit foreground service type.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	    startForeground(VPN_NF, notif("Connected"), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
	} else {
	    startForeground(VPN_NF, notif("Connected"));
	}
	intentFilter = new IntentFilter();
	intentFilter.addAction("kha.prog.mikrotik.vpn.stop");
	netThread = new HandlerThread("GalraVik", Thread.MAX_PRIORITY);
	netThread.start();
	netLooper = netThread.getLooper();
	commandThread = new HandlerThread("GalraVik1", Thread.MAX_PRIORITY);
	commandThread.start();
	commandLooper = commandThread.getLooper();
	// ch is created only after the command looper exists; onStartCommand skips commands while ch
	// is still null.
	ch = new CommandHandler(commandLooper);
	try {
	    jni_context = init(Build.VERSION.SDK_INT);
	} catch (UnsatisfiedLinkError ex) {
	    ex.printStackTrace();
	    // If the library is not loaded, Util.loadLibrary is called and init is retried once. A second
	    // failure propagates out of onCreate.
	    Util.loadLibrary(this);
	    jni_context = init(Build.VERSION.SDK_INT);
	}

	// Set last; showErrorNotification needs it, so an error raised before this point would fail.
	notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	synchronized (this) {
	    setRunning(false);
	    // Quitting both loopers under the lock stops further CommandHandler messages; a tunnel still running is
	    // stopped and its descriptor closed, as a queued stop would, before done() releases the
	    // native context.
	    netLooper.quit();
	    commandLooper.quit();
	    if (vpnInterface != null) {
		stopNative(true);
		stopVPN(vpnInterface);
		vpnInterface = null;
	    }
	    done(jni_context);
	}

	setRunning(false);

    }

    @Override
    public void onRevoke() {
	// Revocation shows an error notice, which also queues a stop.
	showErrorNotification(getResources().getString(R.string.msg_revoked));
	Log.i("vpn", "revoke");
	super.onRevoke();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

	Log.d("vpnService", "startCommand");
	// A sticky restart delivers a null intent, which sends no command.
	if (intent == null) {
	} else {
	    extra = intent.hasExtra("addr");
	    Log.i("vpnService", "startCommand");

	    // Without the COMMAND extra the value defaults to 1, so the intent stops the service.
	    if (ch != null)
		ch.sendEmptyMessage(intent.getIntExtra(COMMAND, 1));


	}
	// START_STICKY lets the system restart the service with a null intent, which the branch above
	// ignores.
	return START_STICKY;
    }


}
