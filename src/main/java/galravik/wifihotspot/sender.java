package galravik.wifihotspot;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class sender {
    /**
     * The last number of this device's IPv4 address in 192.168.subnet.0/24, or "2" where it has none.
     */
    public String getLastOctet(String subnet) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    String host = address.getHostAddress();
                    if (address instanceof Inet4Address && host.startsWith("192.168." + subnet + ".")) {
                        return host.substring(host.lastIndexOf('.') + 1);
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "2";
    }
}
