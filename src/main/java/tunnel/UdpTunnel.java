/*
 * Declares two shared static byte buffers and no behaviour of its own.
 */
package tunnel;

public class UdpTunnel extends Thread{
    public static byte[] receiveBuffer;
    public static byte[] sendBuffer;
}
