package config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tunnel.TcpTunnel;

/**
 * Settings shared by the sharing service, the proxy and the PPP relay, and the free tier's speed limit.
 */
public class Config {
    /** The free tier: the service sets it while the app is not PRO; clients are then held to 2 Mbit/s. */
    public static volatile boolean throttle;

    public static boolean useLargeBuffers;

    /** Client address to its running PPP tunnel. */
    public static final Map<String, TcpTunnel> tunnels = new ConcurrentHashMap<>();

    // 2 Mbit in bytes
    private static final long limitBytes = 2_000_000 / 8;

    // client address to {second, bytes counted in that second}
    private static final Map<String, long[]> usage = new ConcurrentHashMap<>();

    /** True while the free tier is on and the client has passed 2 Mbit in the current second. */
    public static boolean isRateLimited(String client) {
        if (!throttle) {
            return false;
        }
        long[] count = usage.get(client);
        if (count == null) {
            return false;
        }
        synchronized (count) {
            return count[0] == System.currentTimeMillis() / 1000 && count[1] > limitBytes;
        }
    }

    public static void recordUsage(String client, int bytes) {
        long[] count = usage.computeIfAbsent(client, c -> new long[2]);
        long second = System.currentTimeMillis() / 1000;
        synchronized (count) {
            if (count[0] != second) {
                count[0] = second;
                count[1] = 0;
            }
            count[1] += bytes;
        }
    }
}
