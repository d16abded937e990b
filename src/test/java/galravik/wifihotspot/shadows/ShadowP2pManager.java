package galravik.wifihotspot.shadows;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric's WifiP2pManager lacks local services and peer discovery (NullPointerException):
 * records the calls and answers onSuccess, as its createGroup does; records removeGroup too.
 */
@Implements(WifiP2pManager.class)
public class ShadowP2pManager extends ShadowWifiP2pManager {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer("clearLocalServices", listener);
    }

    @Implementation
    protected void addLocalService(WifiP2pManager.Channel channel, WifiP2pServiceInfo info, WifiP2pManager.ActionListener listener) {
        answer("addLocalService " + info, listener);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer("discoverPeers", listener);
    }

    @Implementation
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        calls.add("removeGroup");
        super.removeGroup(channel, listener);
    }

    private static void answer(String call, WifiP2pManager.ActionListener listener) {
        calls.add(call);
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
