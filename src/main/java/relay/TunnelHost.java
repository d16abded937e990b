/*
 * Callbacks a tunnel uses to reach its router's queues and unregister itself.
 */
package relay;

public interface TunnelHost {
    void removeTunnel(Tunnel tunnel);

    int available();

    void enqueueReceived(byte[] packet);

    int getSendQueueSize();
}
