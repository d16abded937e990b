/*
 * Routes IPv4 packets between one PPP client and per-flow tunnels on a single selector thread.
 * queueOutgoing copies each client packet into sendQueue and wakes the selector. run() then drains
 * that queue, and dispatch() chooses TCP, UDP or ICMP handling. Known flows go to their Tunnel,
 * and new ones get a TcpConnection or UdpConnection registered on the shared selector. Everything
 * bound for the client, whether from tunnels, resets or echo replies, goes through receiveQueue to
 * receiverThread, which frames it with FrameEncoder and hands it to the PacketSink. queueOutgoing
 * relies on the selector that run() opens.
 */
package relay;

import android.util.Log;

import tunnel.FrameEncoder;

import packet.IcmpHeader;
import packet.IpPacket;
import packet.PacketUtil;
import packet.TcpHeader;
import packet.UdpHeader;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NioRouter extends Thread {
    private static final String tag = NioRouter.class.getSimpleName();

    /**
     * Capacity 512; every producer uses offer(), so when the client side falls behind, further
     * packets are dropped with a warning instead of blocking the router thread.
     */
    private final BlockingQueue<byte[]> receiveQueue = new ArrayBlockingQueue<>(512);
    // receive queue holds packets received from the tunnels for the client
    private final BlockingQueue<byte[]> sendQueue = new ArrayBlockingQueue<>(128);
    // send queue holds incoming packets received from client

    private Selector selector;

    private final List<Tunnel> tunnels = new ArrayList<>();
    // number of open sessions
    private int sessionCount = 0;

    private final TunnelHost host = new TunnelHost() {
        @Override
        public void removeTunnel(Tunnel tunnel) {
            tunnels.remove(tunnel);
            Log.d(tag,"removed tunnel: "+tunnel.getTunnelKey());
        }

        @Override
        public int available() {
            return receiveQueue.size();
        }

        @Override
        public void enqueueReceived(byte[] packet) {
            if(!receiveQueue.offer(packet)) {
                Log.w(tag,"cannot add more packet to receive queue, " +
                        "receive_queue: "+receiveQueue.size() +
                        "   send_queue: "+sendQueue.size() +
                        "   cons: "+sessionCount );
            }
        }
        @Override
        public int getSendQueueSize(){
            return sendQueue.size();
        }
    };

    public interface PacketSink {
        /**
         * @return false if the packet could not be delivered, which stops the receiver thread
         */
        boolean accept(byte[] packet);
    }
    /**
     * Passed straight to FrameEncoder.encapsulate: true gives flag-delimited frames with a CRC,
     * false gives a four-byte header carrying the length.
     */
    private final boolean encapsulate;
    private final PacketSink output;

    public NioRouter(PacketSink output, boolean encapsulated) {
        this.encapsulate = encapsulated;
        this.output = output;
        this.setName("RouterNio");
    }


    boolean stopped =false;
    // the thread that sends received packets back to the ppp client
    Thread receiverThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (!stopped) {
                try {
                    byte[] data = FrameEncoder.encapsulate(receiveQueue.take(), encapsulate);
                    // Once the sink refuses a frame, this thread ends for good while the router
                    // keeps running, so receiveQueue then fills and later packets are dropped by
                    // offer().
                    if(!output.accept(data)){
                        Log.i(tag,"receiver thread stopped");
                        break;
                    }
                } catch (InterruptedException e) {
                    // shutdown() interrupts take() to get here; the loop then re-reads stopped and
                    // exits, while an interrupt without a shutdown just resumes waiting.
                    Log.e(tag,"receiver error: "+e.getLocalizedMessage());
                }
            }
        }
    });

    private final ExecutorService pingExecutor = Executors.newFixedThreadPool(32);
    private void handleTcp(IpPacket packet, TcpHeader tcpHeader){
        if(stopped){
            return ;
        }
        // The key is the source port, the destination address and port, then protocol 6, so source
        // port 40000 to port 443 gives "40000 -> <destination>:443:6". Masking with 0xffff keeps a
        // port above 32767 from printing as a negative number.
        String key = (tcpHeader.getSourcePort() & 0xffff) + " -> " + PacketUtil.addressToString(packet.getDestinationAddress()) +
                ":" + (tcpHeader.getDestinationPort() & 0xffff) + ":6";
        // find cached tunnel
        Tunnel tunnel = null;
        for (Tunnel conn : tunnels) {
            if (conn.getTunnelKey().equals(key)) {
                tunnel = conn;
                break;
            }
        }

        if (tunnel==null) {
            // Only a SYN may open a flow, so segments of a flow that expired or was never seen
            // cannot create a tunnel.
            if(!tcpHeader.isSyn()) {
                Log.d(tag,"discard invalid packet: "+packet+" / "+tcpHeader);
                sendReset(packet.data);
                // drop this packet
                return;
            }
            Log.d(tag, "creating tcp tunnel: "+ key +"   sessions: "+  "t: "+sessionCount);
            try {
                TcpConnection tcpConnection = new TcpConnection(host, selector, packet.data);
                tunnels.add(tcpConnection);
                sessionCount++;
                Log.i(tag, key +" added tcp tunnel");
            }catch (IOException e){
                e.printStackTrace();
                Log.e(tag,"cannot add new tcp tunnel: "+ e.getLocalizedMessage());
            }
        }else{
            tunnel.sendPacket(packet.data);
        }
    }

    /**
     * UDP has no handshake, so the first datagram of any unseen flow creates a UdpConnection; the
     * key ends in 17 instead of 6, so TCP and UDP flows on the same ports never share a tunnel.
     */
    private void handleUdp(IpPacket packet, UdpHeader udpHeader) {
        String key = (udpHeader.getSourcePort() & 0xffff) + " -> " + PacketUtil.addressToString(packet.getDestinationAddress()) +
                ":" + (udpHeader.getDestinationPort() & 0xffff) + ":17";
        Tunnel tunnel = null;
        for (Tunnel conn : tunnels) {
            if (conn.getTunnelKey().equals(key)) {
                tunnel = conn;
                break;
            }
        }
        if (tunnel==null) {
            try {
                UdpConnection udpConnection = new UdpConnection(host, selector, packet.data);
                tunnels.add(udpConnection);
                sessionCount++;
                Log.d(tag, key + " added udp tunnel");
            }catch (IOException e){
                e.printStackTrace();
                Log.e(tag,"cannot add new udp tunnel: "+ e.getLocalizedMessage());
            }
        }else{
            tunnel.sendPacket(packet.data);
        }
    }

    private void sendReset(byte[] incomingPacket){
        // Takes the first 40 bytes, a 20-byte IPv4 header plus a 20-byte TCP header, into a fresh
        // array so the incoming buffer stays untouched; copyOfRange pads with zeros if the packet
        // is shorter.
        IpPacket ipPacket = new IpPacket(Arrays.copyOfRange(incomingPacket,0,40), 0);
        TcpHeader tcpHeader = new TcpHeader(ipPacket.data, ipPacket.getHeaderLength());
        ipPacket.setTotalLength(40);
        tcpHeader.setFlags((byte) 4);
        tcpHeader.setHeaderLength(20);
        // RFC 793: the reset's sequence number is the acknowledgment number of the segment it answers
        tcpHeader.setSequenceNumber(tcpHeader.getAcknowledgmentNumber());
        tcpHeader.setWindowSize((short) 0);
        tcpHeader.setUrgentPointer(0);

        TcpConnection.recomputeChecksums(ipPacket, tcpHeader);
        this.receiveQueue.offer(ipPacket.data);
    }


    /**
     * Order matters: the flag is set first so both loops see it when they wake, the queues are
     * emptied so nothing more is sent, and only then are the blocked take() and select() woken.
     */
    public void shutdown(){
        this.stopped=true;

        receiveQueue.clear();
        sendQueue.clear();

        if(!receiverThread.isInterrupted()) {
            this.receiverThread.interrupt();
        }
        // null until run() opens it; run() then sees stopped and ends
        if (selector != null) {
            selector.wakeup();
        }
    }

    /**
     * offset points at the first byte of the IPv4 header, and the total-length field two bytes
     * further in decides how much is copied; with a 62-byte frame, offset 2 and a length field of
     * 60, bytes 2 to 61 are queued.
     */
    public void queueOutgoing(byte[] input, int offset) {
        final int newStart = offset + 2;
        if (offset < 0 || input.length < newStart + 2) {
            Log.d(tag, "null  packet");
            return;
        }

        int packetSize = PacketUtil.readShort(input, newStart) & 0xffff;
        // 20 is the smallest IPv4 header, and the packet may not run past the end of the input; a
        // length shorter than the frame is accepted and the trailing bytes are ignored.
        if (packetSize < 20 || packetSize > input.length - offset) {
            Log.d(tag, "invalid packet length: " + packetSize + "  frame length: " + input.length);
            return;
        }
        // make defensive copy and add to queue
        if(!sendQueue.offer(Arrays.copyOfRange(input, offset, packetSize + offset))) {
            Log.w(tag,"cannot add more packet to send_queue, " +
                    " send_queue: "+sendQueue.size() +
                    "  receive_queue: "+receiveQueue.size()+
                    "   cons: "+sessionCount);
        }
        // Wakes select() so run() drains sendQueue now; otherwise the packet would wait until some
        // channel became ready.
        selector.wakeup();
    }

    void dispatch(byte[] packet) {
        IpPacket ipPacket = new IpPacket(packet, 0);
        if (ipPacket.getHeaderLength() < 20 || ipPacket.getHeaderLength() > packet.length) {
            Log.d(tag, "invalid header length: " + ipPacket.getHeaderLength());
            return;
        }
        if (ipPacket.length() > 1500) {
            Log.i(tag, "large packet: "+ipPacket);
        }

        if (ipPacket.protocol() == 17) {
            handleUdp(ipPacket, new UdpHeader(ipPacket.data, ipPacket.getHeaderLength()));
        } else if (ipPacket.protocol() == 6) {
            handleTcp(ipPacket, new TcpHeader(ipPacket.data, ipPacket.getHeaderLength()));
        } else if (ipPacket.protocol() == 0x01) {
            // handle ping
            IcmpHeader icmpMessage = new IcmpHeader(ipPacket.data, ipPacket.getHeaderLength());
            if (icmpMessage.type() == 8) {
                // respond to ping requests
                if(PacketUtil.addressToString(ipPacket.getDestinationAddress()).equals("192.168.113.1")){
                    // Echo requests to this fixed local address are answered here: type 0 marks
                    // the reply, and it is set before swapAddresses because that call recomputes
                    // the checksum.
                    icmpMessage.setType((byte) 0);
                    IpPacket r = new IpPacket(icmpMessage.data, 0);
                    PingTask.swapAddresses(r);
                    receiveQueue.offer(r.data);
                }else {
                    // Any other destination is probed with the system ping on the executor;
                    // PingTask ignores the sink's false return, and a reply is queued only if the
                    // probe succeeds.
                    pingExecutor.submit(new PingTask(new PacketSink() {
                        @Override
                        public boolean accept(byte[] packet) {
                            receiveQueue.offer(packet);
                            return false;
                        }
                    }, icmpMessage));
                }
                Log.d(tag, "new icmp echo request: " + icmpMessage );
            }else {
                Log.w(tag, "non-ping icmp packet: "+ipPacket +"   "+icmpMessage);
            }
        }
    }

    @Override
    public void run() {
        receiverThread.start();

        List<Tunnel> expiredConnections = new ArrayList<>();
        try {
            // A Selector is a multiplexor of SelectableChannel objects
            selector = Selector.open();
            Log.i(tag, "Relay server started");
            while (!stopped) {
                // dispatch the packets queued from the client
                int queueSize = sendQueue.size();
                // queueSize is a snapshot, so packets that arrive while draining wait for the next
                // pass instead of keeping the loop from reaching select().
                if (queueSize > 0 && selector.isOpen()) {
                    int i = 0;
                    while (i < queueSize) {
                        byte[] packet = sendQueue.poll();
                        if (packet==null) break;
                        dispatch(packet);
                        i++;
                    }
                }

                // Waits for selected channels to be ready for read/write operation
                int readyChannels = selector.select();

                if(stopped){
                    break;
                }


                // clean up expired tunnels
                expiredConnections.clear();
                // select() has no timeout, so expiry is checked only when a channel becomes ready
                // or a wakeup arrives; an idle router leaves expired tunnels in place.
                for (Tunnel t : tunnels) {
                    if (t.isExpired()) {
                        expiredConnections.add(t);
                        sessionCount--;
                    }
                }
                // expire() runs only after the scan, so any removal from tunnels that it causes
                // through removeTunnel cannot disturb the iteration above.
                if (expiredConnections.size() > 0) {
                    for (Tunnel conn : expiredConnections) {
                        Log.d(tag, "remove expired tunnels: " + conn.getTunnelKey());
                        conn.expire();
                    }
                    expiredConnections.clear();
                }

                // tunnels with data ready to be read from
                if (readyChannels > 0) {
                    Set<SelectionKey> selectionKeySet = selector.selectedKeys();
                    for (SelectionKey key : selectionKeySet) {
                        // Every key on this selector must carry its Tunnel as attachment, or this
                        // cast fails.
                        Tunnel connection = (Tunnel) key.attachment();
                        connection.handleKey(key);
                    }
                    // clear processed events
                    selectionKeySet.clear();
                }
            }

            Log.i(tag,"clearing sessions");
            Tunnel tunnel;
            Iterator<Tunnel> iterator = tunnels.iterator();
            while (iterator.hasNext()){
                tunnel = iterator.next();
                Log.d(tag, "remove finished tunnels: " + tunnel.getTunnelKey());
                tunnel.close();
                sessionCount--;
            }
            tunnels.clear();

            try {
                Log.i(tag,"closing selector");
                selector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.i(tag,"shutdown threads");
            pingExecutor.shutdownNow();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
