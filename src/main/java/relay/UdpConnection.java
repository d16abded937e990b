/*
 * Relays one UDP flow between the device and a connected, non-blocking DatagramChannel. Device
 * payloads (the bytes after a 28-byte IP and UDP header) are queued, up to 8 at a time, and
 * written when the channel is writable. Each datagram read from the channel is wrapped in a copy
 * of the saved header with addresses and ports swapped, then handed to the host. The key always
 * wants OP_READ and adds OP_WRITE while the queue is non-empty, and the flow counts as expired two
 * minutes after its last selector event or once expire has run.
 */
package relay;

import android.util.Log;

import config.Config;
import packet.IpPacket;
import packet.PacketUtil;
import packet.UdpHeader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class UdpConnection implements Tunnel {



    private final static String TAG = "UdpConnection";

    private final DatagramChannel channel;
    private final TunnelHost host;
    /**
     * First 28 bytes of the device's first packet, a 20-byte IP header and the 8-byte UDP header,
     * reused for every reply.
     */
    private final byte[] header;

    private final String label;

    private final SelectionKey selectionKey;
    private int interestOps;
    private long lastActive;
    private boolean closed;


    /**
     * Holds at most 8 payloads; offer drops a payload when the queue is full.
     */
    private final BlockingQueue<byte[]> pendingPackets = new ArrayBlockingQueue<>(8);
    /**
     * Receive buffer; a datagram longer than 1460 bytes is cut to 1460, since DatagramChannel.read
     * discards the excess.
     */
    ByteBuffer buffer = ByteBuffer.allocate(1460);


    /**
     * The first packet's payload is queued immediately, so the key has write interest as soon as
     * it is registered.
     */
    public UdpConnection(TunnelHost host, Selector selector, byte[] bytes) throws IOException {

        this.host = host;
        this.header = Arrays.copyOfRange(bytes, 0, 28);

        IpPacket ip = new IpPacket(bytes, 0);
        UdpHeader udp = new UdpHeader(ip.data, ip.getHeaderLength());
        label = (udp.getSourcePort() & 0xffff) + " -> " +
                PacketUtil.addressToString(ip.getDestinationAddress()) +
                ":" + (udp.getDestinationPort() & 0xffff) + ":" + protocol();
        lastActive = System.currentTimeMillis();
        channel = openChannel(ip, udp);
        interestOps = SelectionKey.OP_READ;

        selectionKey = channel.register(selector, interestOps, this);

        sendPacket(ip.data);

        updateInterest();
    }


    @Override
    public void sendPacket(byte[] packet) {

        IpPacket ip = new IpPacket(packet, 0);

        // The payload starts at byte 28, which assumes a 20-byte IP header; a total length of 128
        // gives 100 bytes, and empty payloads are not queued.
        int length = Math.min(ip.length(), ip.data.length)-28;
        if (length>0) {
            byte[] data = new byte[length];
            System.arraycopy(ip.data,28, data, 0, length);
            pendingPackets.offer(data);
        }
        updateInterest();

    }

    @Override
    public boolean isExpired() {
        // lastActive is set only in the constructor and handleKey, so sends from the device alone
        // do not keep the flow alive.
        return (System.currentTimeMillis() >= lastActive + 2 * 60 * 1000L ||
                closed);
    }

    @Override
    public void handleKey(SelectionKey key) {

        // Any ready event, read or write, counts as activity.
        lastActive = System.currentTimeMillis();

        if (key.isValid() && key.isReadable()) {
            readFromChannel();
        }


        if (key.isValid() && key.isWritable()) {
            writeToChannel();
        }
        updateInterest();
    }

    /**
     * Unlike expire, this leaves closed false and does not remove the tunnel from the host.
     */
    @Override
    public void close() {

        selectionKey.cancel();
        try {
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        pendingPackets.clear();
    }

    @Override
    public void expire() {
        selectionKey.cancel();
        try {
            channel.close();
        } catch (IOException e) {
            Log.e(TAG, label + " Cannot close connection channel: " + e.getLocalizedMessage());
        }
        buffer.clear();
        pendingPackets.clear();
        closed = true;
        host.removeTunnel(this);
    }

    @Override
    public String getTunnelKey() {
        return label;
    }

    DatagramChannel openChannel(IpPacket ip, UdpHeader udp) throws IOException {


        DatagramChannel channel = DatagramChannel.open();
        channel.configureBlocking(false);
        try {
            InetSocketAddress address = new InetSocketAddress(PacketUtil.toInetAddress(ip.getDestinationAddress()), udp.getDestinationPort() & 0xffff);
            // DNS queries (port 53) addressed to one fixed address are sent to a fixed resolver
            // address instead.
            if (address.getHostString().equals("192.168.113.1") && (udp.getDestinationPort() & 0xffff) == 53) {
                address = new InetSocketAddress("8.8.8.8", 53);
            }
            channel.connect(address);

        } catch (Exception e) {
            Log.e(TAG, label + "  Cannot connect the channel: " + e.getLocalizedMessage());
            // An IOException closes the channel and makes the constructor fail. Other errors leave
            // the channel unconnected.
            if (e instanceof IOException) {
                channel.close();
                throw e;
            } else return channel;
        }
        return channel;
    }

    public int protocol() {
        return 17;
    }

    /**
     * The reply is the header copy plus the payload, with the IP total length set to 28 plus the
     * payload length, so a 100-byte payload gives 128.
     */
    void forwardToTunnel(byte[] payload) {
        byte[] newPacketData = new byte[28 + payload.length];
        System.arraycopy(header, 0, newPacketData, 0, header.length);
        System.arraycopy(payload, 0, newPacketData, header.length, payload.length);

        IpPacket ip = new IpPacket(newPacketData, 0);
        ip.setTotalLength(newPacketData.length);
        fillHeaders(ip, new UdpHeader(ip.data, ip.getHeaderLength()), payload.length);

        host.enqueueReceived(ip.data);
    }

    void fillHeaders(IpPacket ip, UdpHeader udp, int length) {
        int originalSource = ip.getSourceAddress();

        // set the source address to the destination address
        ip.setSourceAddress(ip.getDestinationAddress());
        short originalSrcPort = udp.getSourcePort();
        ip.setDestinationAddress(originalSource);
        udp.setSourcePort(udp.getDestinationPort());
        udp.setDestinationPort(originalSrcPort);
        // The UDP length counts its own 8-byte header, so a 100-byte payload gives 108.
        udp.setLength(length + 8);
        PacketUtil.computeUdpChecksums(ip, udp);

    }



    /**
     * Reads one datagram per call, and any exception, not only an IOException, expires the flow.
     */
    void readFromChannel() {
        try {
            buffer.clear();

            int readBytes = channel.read(buffer);
            if (readBytes==-1) {
                Log.i(TAG, label + " reached eof");
                expire();
                return;
            }

            buffer.flip();
            byte[] response = new byte[buffer.remaining()];
            System.arraycopy(buffer.array(), 0, response, 0, response.length);


            forwardToTunnel(response);
            if (Config.throttle) {
                // A full 1460-byte read pauses 1 ms.
                int sleep = readBytes / 1000;
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, label + " cannot read from channel: " + e.getLocalizedMessage());
            // Explicitly expire here
            expire();
        }
    }


    /**
     * Writes only the payloads that were queued when the call started. A non-blocking datagram
     * write sends all of its bytes or none, so any short count expires the flow and the rest of
     * the queue is dropped.
     */
    void writeToChannel() {
        try {
            //Check length of queue
            int unwritten = pendingPackets.size();
            if (unwritten==0) {
                Log.d(TAG,label + "  If netBuffer is 0, then processSend() should not have been called");
                return;
            }

            for (int i=0; i< unwritten; ++i) {
                byte[] data = pendingPackets.poll();
                int packetLength = data.length;
                ByteBuffer b = ByteBuffer.wrap(data);
                int written = channel.write(b);

                // Check if packet was not fully written
                if (written!=packetLength) {
                    Log.i(TAG, label + "  Cannot write to channel");
                    expire();
                    return;
                }

                if (Config.throttle) {
                    int sleep = written / 300;
                    // Pauses only above 1 ms: 600 bytes give 2 ms, while 450 bytes compute to 1 ms
                    // and give no pause.
                    if (sleep > 1) {
                        try {
                            Thread.sleep(sleep);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }

        } catch (IOException e) {
            Log.e(TAG, label + " Cannot write to channel: " + e.getLocalizedMessage());
            // Explicitly expire here
            expire();
        }
    }

    protected void updateInterest() {
        // key cancelled
        if (!selectionKey.isValid()) {
            return;
        }

        int newInterest = SelectionKey.OP_READ;

        if (pendingPackets.size() > 0) {
            // we have data buffered to write
            newInterest |= SelectionKey.OP_WRITE; }

        // Only call this method if something has changed since last time
        if (interestOps != newInterest) {
            interestOps = newInterest;
            selectionKey.interestOps(newInterest);
        }
    }



}
