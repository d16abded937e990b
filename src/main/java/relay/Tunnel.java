/*
 * One relayed flow, found by key, fed packets and selector events, then expired or closed.
 */
package relay;

import java.nio.channels.SelectionKey;

public interface Tunnel {
    /**
     * send outgoing packet
     */
    void sendPacket(byte[] packet);

    void handleKey(SelectionKey key);

    boolean isExpired();

    void expire();

    void close();

    String getTunnelKey();
}
