/*
 * Terminates a device TCP flow taken from the tunnel and relays it to the real destination over a
 * non-blocking SocketChannel. The constructor parses the device's SYN options, then opens the
 * channel and registers it for OP_CONNECT. Once the connect finishes, a SYN-ACK is built from the
 * stored 40-byte header template, and the device's ACK moves the state to ESTABLISHED. Device
 * segments arrive through sendPacket(byte[]), are buffered in netBuffer and are written to the
 * channel on OP_WRITE; ackNum advances only by the bytes written. Remote data is read on OP_READ
 * within the device's advertised window and sent back as ACK segments, each reusing the template
 * with addresses and ports swapped, and updateInterest re-derives the selector interest after each
 * event.
 */
package relay;

import android.util.Log;

import config.Config;
import packet.IpPacket;
import packet.PacketUtil;
import packet.TcpHeader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * Device packets enter through sendPacket(byte[]) and channel readiness through handleKey; every
 * packet for the device leaves through host.enqueueReceived.
 */
public class TcpConnection implements Tunnel {


    private final static String TAG = "TcpConnection";

    private final SocketChannel channel;
    private final TunnelHost host;
    /**
     * First 40 bytes of the device's SYN, a 20-byte IP header followed by a 20-byte TCP header;
     * every outgoing segment starts as a copy of it, so addresses and ports come from that SYN.
     */
    private final byte[] template;

    /**
     * Taken from Config.throttle at construction; when set, the channel's socket send and receive
     * buffers are shrunk to 8192 bytes.
     */
    private final boolean smallBuffers;

    /**
     * Built as "srcPort -> dstAddr:dstPort:6"; it is also the tunnel key and the prefix of every
     * log line.
     */
    private final String label;

    /**
     * Set to SYN_SENT in openChannel and to SYN_RECEIVED after the SYN-ACK; the device's first
     * in-order ACK makes it ESTABLISHED, and closing moves it through FIN_WAIT_1/2, CLOSE_WAIT,
     * LAST_ACK or CLOSING.
     */
    private State state;

    // Our sequence number towards the device
    private int sentBytes = 0;

    // Acknowledgment number sent to the device
    private int ackNum = 0;
    private int startAck;

    // Window scale from the device's SYN options, in effect as the SYN-ACK answers with its own; 1
    // if none is given
    private int windowScale = 1;

    // Window size last announced by the device
    private int winSize;

    // Last sequence number received from the device
    private int peerSeq = 0;

    // Last acknowledgment number received from the device
    private int peerAckNum = 0;

    private final SelectionKey selectionKey;
    private boolean sackEnabled;
    /**
     * Capacity of netBuffer and the window the SYN-ACK announces (the short -2 is 0xFFFE = 65534);
     * later segments announce this value minus the bytes still buffered.
     */
    private int maxBufferSize = 65534;
    /**
     * Set true on entry to readFromChannel and false after the read call, so an early return for a
     * closed window or a full backlog leaves it true.
     */
    boolean reading = false;
    /**
     * Sequence number following our FIN, which is the acknowledgment the device must send for it;
     * handleData compares against it in FIN_WAIT_1.
     */
    int finSeq;
    // Set when first fin is received
    boolean finReceived = false;
    /**
     * Cleared by handleFin once the device has sent FIN, which makes shouldRead refuse further
     * remote reads; sendFin sets it again.
     */
    boolean readable = true;


    // Data received from the device, waiting to be written to the remote channel
    final ByteBuffer netBuffer = ByteBuffer.allocate(maxBufferSize);
    // Next sequence number expected from the device
    private int nextRecvSeq;
    /**
     * Set only by expire.
     */
    boolean closed = false;
    /**
     * PSH bit of the last in-order ACK segment; updateInterest clears it whenever it sets write
     * interest.
     */
    boolean pushFlag;

    /**
     * Last ops passed to interestOps, cached so that updateInterest calls interestOps only on a
     * change.
     */
    int currentInterest;

    /**
     * The bytes are the device's SYN. Its options are parsed before the channel is opened, and an
     * IOException from openChannel propagates after that method has closed the channel.
     */
    public TcpConnection(TunnelHost host, Selector selector, byte[] bytes) throws IOException {

        // Copied before any parsing so that later header edits never touch the template; the copy
        // assumes 20-byte IP and TCP base headers.
        this.template = Arrays.copyOfRange(bytes, 0, 40);

        this.host = host;

        IpPacket ip = new IpPacket(bytes.clone(), 0);
        TcpHeader tcp = new TcpHeader(ip.data, ip.getHeaderLength());

        smallBuffers = Config.throttle;

        label = (tcp.getSourcePort() & 0xffff) + " -> " +
                PacketUtil.addressToString(ip.getDestinationAddress()) +
                ":" + (tcp.getDestinationPort() & 0xffff) + ":" + protocol();

        // Default MSS when the SYN carries no MSS option.
        short mss = 1460;

        // Try to set the options
        {
            if (tcp.getHeaderLength() > 20) {

                // Options are scanned from byte 40 to the end of the packet, bounded by both the
                // IP total length and the array size; max keeps the wrapped length from going
                // negative on a short array.
                int optionsEnd = Math.max(40, Math.min(ip.length(), bytes.length));
                ByteBuffer buffer = ByteBuffer.wrap(bytes, 40, optionsEnd - 40);


                //Read options here
                while (buffer.hasRemaining()) {
                    // Kinds 1 (NOP) and 0 (end) have no length byte; every other kind is followed
                    // by a length that counts the kind and length bytes themselves.
                    final byte kind = buffer.get();
                    if (kind == 0x01) continue;  // nop
                    else if (kind == 0x00) break; // end
                    if (!buffer.hasRemaining()) break;
                    final int len = buffer.get() & 0xff;

                    // Kind 4 is SACK-permitted; it is recorded before the length handling because
                    // it carries no data (length 2).
                    if (kind == 0x04) {
                        sackEnabled = true;
                    }

                    if (len == 2) continue;
                    // A length below 2, or one longer than what remains, means malformed options,
                    // so parsing stops instead of reading past the buffer.
                    if (len < 2 || len - 2 > buffer.remaining()) break;
                    final byte[] b = new byte[len];
                    // Only len - 2 data bytes exist: for MSS (len 4), b[0..1] hold the value; for
                    // window scale (len 3), b[0] holds the shift.
                    buffer.get(b, 0, len - 2);
                    switch (kind) {
                        case 0x02:
                            mss = PacketUtil.readShort(b, 0);
                            break;
                        case 0x03:
                            // The shift becomes a multiplier, so a shift of 7 gives 2^7 = 128; a
                            // shift of 0 leaves 1, which sendSynAck treats as no scaling offered.
                            windowScale = (int) Math.pow(2D, b[0]);
                    }
                }
            }

            // Raw 16-bit window from the SYN; TCP never scales the window in a SYN, so the
            // multiplier applies only from later segments.
            winSize = tcp.getWindowSize() & 0xffff;

        }
        Log
                .d(TAG, "tcp " +
                        label + "  with options: WIN: " + winSize + " MSS: " + mss + " WS: " +
                        windowScale + "  SACKS: " + sackEnabled);


        // The key's attachment is this connection, and only OP_CONNECT is wanted until the connect
        // completes.
        channel = openChannel(ip, tcp);
        currentInterest = SelectionKey.OP_CONNECT;
        selectionKey = channel.register(selector, currentInterest, this);
        netBuffer.clear();
    }

    /**
     * Runs only after finishConnect succeeds, so the device sees its handshake complete only once
     * the real destination has accepted.
     */
    private void sendSynAck() {
        // The packet is the 40-byte template plus 4 bytes for a single MSS option, and 4 more for a
        // window scale option (NOP, shift 0) when the device offered one, so that its scale applies.
        byte[] newPacketData = new byte[40 + (windowScale > 1 ? 8 : 4)];

        System.arraycopy(
                template, 0, newPacketData, 0, template.length);

        final IpPacket ip = new IpPacket(newPacketData, 0);
        ip.setTotalLength(newPacketData.length);
        ip.setHeaderLength(20);
        final TcpHeader tcp = new TcpHeader(ip.data, ip.getHeaderLength());
        // The template still holds the device's SYN, so its sequence number plus one is the first
        // byte expected from the device; ackNum and nextRecvSeq both start there.
        ackNum = tcp.getSequenceNumber() + 1;
        nextRecvSeq = tcp.getSequenceNumber() + 1;
        tcp.setHeaderLength(newPacketData.length - 20);
        // (short) -2 is 0xFFFE, or 65534, which matches the capacity of the still-empty netBuffer.
        tcp.setWindowSize((short) -2);
        tcp.setAcknowledgmentNumber(ackNum);
        // Our initial sequence number is sentBytes, which is 0 at this point.
        tcp.setSequenceNumber(sentBytes);
        tcp.setFlags((byte) 18); // SYN + ACK
        // Set options for the corresponding syn-ack: MSS, then window scale if offered

        ip.data[40] = 0x02;   //mss
        ip.data[41] = 0x04;
        // MSS announced to the device: 1500 - 40 - 12 = 1448, leaving room for the IP and TCP
        // headers plus 12 bytes of options.
        PacketUtil.writeShort(ip.data, 42, (short) (1500 - 40 - 12));
        if (windowScale > 1) {
            ip.data[44] = 0x01;   //nop
            // Bytes 45-46 are kind 3 and length 3; byte 47 stays 0 from the allocation, so our
            // shift is 0 and our windows go out unscaled.
            ip.data[45] = 0x03;   //window scale, shift 0
            ip.data[46] = 0x03;
        }

        // Swaps addresses and ports so that the segment is addressed to the device, then fills in
        // the checksums.
        recomputeChecksums(ip, tcp);
        writeToTunnel(ip.data);
        state = State.SYN_RECEIVED;
        Log.i(TAG, "connection: " + label + "  " + state);
        sentBytes++;  // SYN counts as a byte
    }

    /**
     * Starts a non-blocking connect whose completion is picked up later by finishConnect in
     * onConnectable; any IOException closes the channel before it is rethrown.
     */
    private SocketChannel openChannel(IpPacket ip, TcpHeader tcp) throws IOException {
        SocketChannel channel = SocketChannel.open();
        try {
            channel.configureBlocking(false);
            if (smallBuffers) {
                channel.socket().setSendBufferSize(8192);
                channel.socket().setReceiveBufferSize(8192);
            }


            // One fixed destination address is redirected to another fixed host on the same port;
            // every other destination is connected as addressed.
            if (PacketUtil.addressToString(ip.getDestinationAddress()).equals("10.1.0.10")) {
                channel.connect(new InetSocketAddress("192.168.1.97", tcp.getDestinationPort() & 0xffff));
            } else {
                channel.connect(new InetSocketAddress(PacketUtil.toInetAddress(ip.getDestinationAddress()), tcp.getDestinationPort() & 0xffff));
            }
        } catch (IOException e) {
            channel.close();
            throw e;
        }


        state = State.SYN_SENT;
        Log.i(TAG, "connection: " + label + "  " + state);
        return channel;
    }


    /**
     * Used when the remote reaches end of stream, and it acts only in ESTABLISHED. The FIN takes
     * one sequence number, so with sentBytes at 5001 the FIN goes out with sequence 5001 and
     * finSeq becomes 5002.
     */
    private void sendFin() {
        readable = true;
        if (state == State.ESTABLISHED) {
            sendPacket(new byte[0], (byte) 17); // FIN + ACK
            state = State.FIN_WAIT_1;
            // State is already FIN_WAIT_1 here, so shouldRead fails and read interest is dropped.
            updateInterest();
            Log.i(TAG, "connection: " + label + "  " + state);
            finSeq = ++sentBytes;
        }
    }

    /**
     * finishConnect returning false means the connect is still pending; this is treated like a
     * failure and the flow is reset.
     */
    private void onConnectable() {
        try {
            if (channel.finishConnect()) {
                sendSynAck();
            } else {
                Log.i(TAG, label + " cannot finish connect");
                reset();
            }
        } catch (IOException e) {
            Log.e(TAG, label + " cannot finish connect: " + e.getLocalizedMessage());
            reset();
        }
    }


    private void writeToTunnel(byte[] packet) {
        host.enqueueReceived(packet);
    }

    /**
     * Bytes the device can still accept: its last acknowledgment plus its scaled window, minus our
     * next sequence number. With peerAckNum 1000, winSize 500 and scale 4, the right edge is 3000,
     * so sentBytes 2500 leaves 500. A result below 0 or above the full scaled window gives 0.
     */
    private int availableWindow() {
        int windowSize = peerAckNum + winSize * windowScale - sentBytes;
        if (windowSize < 0 || windowSize > winSize * windowScale) return 0;
        return windowSize;
    }

    private boolean isSynSent() {
        return (state == State.SYN_SENT);
    }


    /**
     * Reads happen only after the handshake, before any close, while the device has not sent FIN,
     * the host backlog is under 300 and the window is open.
     */
    private boolean shouldRead() {
        if (!state.isConnected()) return false;
        if (state.isClosing()) return false;
        if (!readable) {
            Log.i(TAG, label + "  stop reading");
            return false;
        }

        // Reading is also gated on the host's receive backlog being under 300.
        if(host.available()<300 && availableWindow()>0) return true ;
        return false;
    }

    /**
     * Reads at most min(window, 1400) bytes so that each segment fits both the device window and
     * one packet; the bytes go out as a single ACK segment carrying sequence sentBytes, which then
     * grows by the count.
     */
    private void readFromChannel() {
        try {
            reading = true;
            int bufferLen = availableWindow();
            // Checked again because the window or the host backlog can change between
            // updateInterest and the read event.
            if (bufferLen <= 0 || host.available()>300) {
                Log.i(TAG, label + "  remaining window: " + bufferLen + "  stack size: " + host.available());
                return;  // Wait until the window is updated
            }
            ByteBuffer buffer = ByteBuffer.allocate(Math.min(bufferLen, 1400));
            buffer.clear();
            int readBytes = channel.read(buffer);
            reading = false;
            // -1 means the remote closed its side, so the device is sent a FIN instead of data.
            if (readBytes == -1) {
                Log.i(TAG, label + " reached eof");

                sendFin();

                return;
            }
            buffer.flip();
            byte[] response = new byte[buffer.remaining()];
            System.arraycopy(buffer.array(), 0, response, 0, response.length);

            sendPacket(response, (byte) 16); // ACK
            buffer.clear();
            // Advanced only after sendPacket, because the segment must carry the sequence number
            // of its own first byte.
            sentBytes += readBytes;


            if (Config.throttle) {
                // One millisecond of pause per full 1000 bytes read: 1400 bytes give 1 ms, and
                // anything under 1000 gives no pause.
                int sleep = readBytes / 1000;
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, label + " cannot read: " + e.getLocalizedMessage());
            reset();
        }
    }


    /**
     * Flushes device data from netBuffer to the remote and acknowledges only what the channel
     * accepted. With 1000 bytes buffered and 600 written, ackNum rises by 600 and the other 400
     * are compacted to the front, staying unacknowledged until a later write.
     */
    private void writeToChannel() {
        try {
            if (netBuffer.position() == 0) {
                //This should not happen. If it does, then processSend may have a bug.
                Log.i(TAG, "If netBuffer is 0, then processSend() should not have been called");
                return;
            }

            // flip switches the buffer from filling to draining, and compact switches it back, so
            // position always equals the unwritten byte count.
            netBuffer.flip();
            int written = channel.write(netBuffer);
            if (written > 0) {
                ackNum += written;
                netBuffer.compact();


                // In CLOSE_WAIT with the buffer now drained, the deferred FIN is processed;
                // otherwise a plain ACK reports the progress and the larger window.
                if (state == State.CLOSE_WAIT && netBuffer.position() == 0) {
                    handleFin();
                } else {
                    sendAck();
                }
                if (Config.throttle) {
                    // Pauses written / 300 ms, so 1500 bytes give 5 ms.
                    int sleep = written / 300;
                    if (sleep > 0) {
                        try {
                            Thread.sleep(sleep);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } else {
                // A zero-byte write ends the flow without sending an RST.
                expire();
            }
        } catch (IOException e) {
            Log.e(TAG, label + " cannot write: " + e.getLocalizedMessage());
            reset();
        }
    }


    /**
     * Used when a connect, read or write fails.
     */
    private void reset() {
        Log.i(TAG, label + " resetting connection");

        // The RST goes to the device first, then the channel is closed and the connection
        // unregistered.
        sendPacket(new byte[0], (byte) 4); // RST
        expire();
    }

    private void sendAck() {
        sendPacket(new byte[0], (byte) 16); // ACK
    }


    /**
     * Builds a segment from the template with our current sequence (sentBytes) and acknowledgment
     * (ackNum); callers advance sentBytes afterwards when the segment uses sequence space. The
     * window is the free space in netBuffer, so 20000 bytes buffered gives 65534 - 20000 = 45534.
     */
    private void sendPacket(byte[] payload, byte flags) {
        byte[] newPacketData = new byte[40 + payload.length];
        System.arraycopy(
                template, 0, newPacketData, 0, 40);
        if (payload.length > 0) {
            System.arraycopy(payload, 0, newPacketData, 40, payload.length);
        }
        IpPacket ip = new IpPacket(newPacketData, 0);
        ip.setHeaderLength(20);
        ip.setTotalLength(newPacketData.length);
        TcpHeader tcp = new TcpHeader(ip.data, ip.getHeaderLength());

        // Both header lengths are reset to 20, so no options from the device's SYN are carried
        // over.
        tcp.setHeaderLength(20);
        tcp.setFlags(flags);
        tcp.setWindowSize((short) (maxBufferSize - netBuffer.position()));
        tcp.setAcknowledgmentNumber(ackNum);
        tcp.setSequenceNumber(sentBytes);
        recomputeChecksums(ip, tcp);
        writeToTunnel(ip.data);

    }


    /**
     * The template faces the device's direction, so addresses and ports are swapped to turn it
     * into a reply before checksums are computed over the final bytes. Every caller passes a fresh
     * copy, so the swap is applied exactly once per packet.
     */
    public static void recomputeChecksums(IpPacket ip, TcpHeader tcp) {

        int originalSource = ip.getSourceAddress();

        // set the source address to the destination address
        ip.setSourceAddress(ip.getDestinationAddress());
        short originalSrcPort = tcp.getSourcePort();
        ip.setDestinationAddress(originalSource);
        // swap the port numbers
        tcp.setSourcePort(tcp.getDestinationPort());
        tcp.setDestinationPort(originalSrcPort);
        PacketUtil.computeTcpChecksums(ip, tcp);  // re-compute the packet checksums
    }

    /**
     * Entry point for each segment from the device. SYN, RST and sequence checks come first, and
     * only an in-order segment updates the window and acknowledgment state and reaches handleData
     * and handleFin.
     */
    @Override
    public void sendPacket(byte[] data) {
        IpPacket ip;
        TcpHeader tcp;
        ip = new IpPacket(data, 0);
        tcp = new TcpHeader(ip.data, ip.getHeaderLength());
        Log.v(TAG, label + " handling header: " + tcp + "  tlen: " + ip.length());


        if (tcp.isSyn()) {
            int seq = tcp.getSequenceNumber();
            if (state == State.SYN_SENT || state == State.SYN_RECEIVED) {
                Log.d(TAG, label + "  discard dup sync due to connected yet");
                // A retransmitted SYN arriving before the handshake completes resets the
                // acknowledgment to its sequence number plus one.
                peerSeq = seq;
                ackNum = ++seq;
            } else {
                Log.e(TAG, label + " received SYN  in state: " + state);
            }
            return;
        }

        if (tcp.isRst()) {
            Log.i(TAG, label + " RST.. finish: " + label);

            expire();
            return;
        }


        // Only the exact next expected byte is accepted; earlier and later segments are both
        // dropped without an ACK, and the flow waits for the device to retransmit.
        if (nextRecvSeq != tcp.getSequenceNumber()) {
            Log.d(TAG, label + " discard " + ((nextRecvSeq > tcp.getSequenceNumber()) ? "duplicate" : "disordered") + " " + tcp);

            return;
        }

        // winSize, peerSeq and peerAckNum change only on in-order segments, so availableWindow
        // always uses the latest accepted acknowledgment.
        winSize = tcp.getWindowSize() & 0xffff;
        peerSeq = tcp.getSequenceNumber();
        peerAckNum = tcp.getAcknowledgmentNumber();


        if (tcp.isAck()) {
            handleData(ip, tcp);
        }


        // Runs after handleData, so a FIN that carries data stores the data first; because the
        // buffer is then non-empty, the FIN itself waits for a retransmission.
        if (tcp.isFin()) {
            // FIN has been received
            handleFin();

        }


        updateInterest();
    }

    /**
     * Always returns false; this flow is removed only through expire, which calls
     * host.removeTunnel.
     */
    @Override
    public boolean isExpired() {
        return false;
    }

    /**
     * Each step rechecks key.isValid because an earlier step may have expired the connection and
     * cancelled the key, and the ready tests throw CancelledKeyException on a cancelled key.
     */
    @Override
    public void handleKey(SelectionKey key) {


        if (key.isValid() && key.isConnectable()) {
            onConnectable();
        }

        if (key.isValid() && key.isReadable()) {
            readFromChannel();
        }


        if (key.isValid() && key.isWritable()) {
            writeToChannel();
        }

        updateInterest();
    }

    /**
     * Releases the key and the channel without notifying the device, setting closed or removing
     * the tunnel from the host, all of which expire does.
     */
    @Override
    public void close() {
        selectionKey.cancel();
        try {
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        netBuffer.clear();
    }

    /**
     * Terminal path for RST, failed writes and finished closes: it cancels the key, closes the
     * channel, discards buffered device data and removes this tunnel from the host.
     */
    @Override
    public void expire() {


        Log.i(TAG, "ending connection tunnel: " + label + "  downloaded: " + sentBytes + "/" + peerAckNum + " uploaded: "
        + (ackNum-startAck) + "/" + (peerSeq - startAck));
        selectionKey.cancel();
        try {
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        netBuffer.clear();
        closed = true;
        host.removeTunnel(this);
    }

    @Override
    public String getTunnelKey() {
        return label;
    }


    public int protocol() {
        return 6;
    }

    /**
     * CLOSE_WAIT is in neither helper's group, but handleFin only passes through it on the way to
     * LAST_ACK.
     */
    public enum State {
        SYN_SENT, SYN_RECEIVED, ESTABLISHED, CLOSE_WAIT, LAST_ACK, CLOSING, FIN_WAIT_1, FIN_WAIT_2;

        public boolean isClosing() {
            return this == FIN_WAIT_1 ||
                    this == FIN_WAIT_2 ||
                    this == CLOSING ||
                    this == LAST_ACK;
        }


        /**
         * True from ESTABLISHED onward, including all the closing states.
         */
        public boolean isConnected() {
            return this != SYN_SENT && this != SYN_RECEIVED;
        }

    }

    /**
     * Runs for every in-order segment with ACK set. It advances the handshake and close states
     * first, then stores any payload; nextRecvSeq grows only when the payload is stored, so a
     * dropped segment is expected again when it is retransmitted.
     */
    void handleData(IpPacket ip, TcpHeader tcp) {
        int dataBegin = ip.getHeaderLength() + tcp.getHeaderLength();


        if (state == State.SYN_RECEIVED) {
            state = State.ESTABLISHED;
            Log.i(TAG, "connection: " + label + "  " + state);
        }

        // In LAST_ACK our FIN is already out, so the next in-order ACK ends the flow.
        if (state == State.LAST_ACK) {
            state = State.CLOSING;
            Log.i(TAG, "connection: " + label + "  " + state + "   " + tcp);
            expire();
            return;
        }

        if (state == State.FIN_WAIT_1) {
            // An acknowledgment equal to finSeq covers our FIN.
            if (tcp.getAcknowledgmentNumber()==finSeq) {
                state = State.FIN_WAIT_2;
                Log.i(TAG, "connection: " + label + "  " + state + "  " + tcp);

            }
        }

        if (tcp.isSyn()) {
            Log.e(TAG, "discard dup sync");
            return;
        }


        // The payload length uses the smaller of the IP total length and the array size; a total
        // length of 1040 with 40 header bytes gives 1000.
        int len = Math.min(ip.length(), ip.data.length) - dataBegin;
        if (len <= 0) {
            return;
        }


        // The payload is stored whole or not at all.
        if ((maxBufferSize - netBuffer.position()) >= len) {
            byte[] data = new byte[len];
            System.arraycopy(ip.data, dataBegin, data, 0, len);
            netBuffer.put(data);
            nextRecvSeq += len;
        } else {
            // Should drop the packet now; next time the other side will
            // send it again (because ack will not progress)
            Log.w(TAG, label + " full buffer, dropping packet");
        }

        // Buffer is running low
        int remaining = (maxBufferSize - netBuffer.position());
        // Below 30000 free bytes, an extra ACK advertises the smaller window so the device slows
        // before the buffer fills; 40000 bytes buffered leaves 25534.
        if (remaining < 30000) {
            // Announce the reduced window to the other side
            sendPacket(new byte[0], (byte) 16); // ACK
            Log.w(TAG, label + "  updated window: " + remaining + "   non-written: " + (ackNum - tcp.getSequenceNumber()) +
                    " av: " + host.available() + "  send: " + host.getSendQueueSize());
        }

        pushFlag = tcp.isPsh();
    }


    /**
     * Called from sendPacket for a FIN and from writeToChannel once CLOSE_WAIT data has drained.
     */
    void handleFin() {
        // readable = false stops further reads from the remote.
        finReceived = true;
        readable = false;
        int remaining = (maxBufferSize - netBuffer.position());

        // While device data is still buffered, the FIN is left unacknowledged, its sequence number
        // not taken and no state changes, so the device's retransmission of it is handled.
        if (netBuffer.position() > 0) {
            Log.i(TAG, label + " received FIN while have " + remaining + "  buffer");
            return;
        }
        // The FIN uses one sequence number.
        ++nextRecvSeq;


        // From ESTABLISHED the close is answered at once with an ACK for the FIN and then our own
        // FIN+ACK, passing through CLOSE_WAIT to LAST_ACK; finSeq is the sequence number after our
        // FIN.
        if (state == State.ESTABLISHED) {
            // The other end has sent FIN: acknowledge it and send our own FIN
            state = State.CLOSE_WAIT;
            Log.i(TAG, "connection: " + label + "  " + state);
            // The FIN takes one acknowledgment number, so 2000 becomes 2001.
            ackNum++;
            sendAck();
            sendPacket(new byte[0], (byte) 17); // FIN + ACK
            state = State.LAST_ACK;
            Log.i(TAG, "connection: " + label + "  " + state);
            finSeq = ++sentBytes;
        } else if (state == State.FIN_WAIT_2) {
            ackNum++;
            state = State.CLOSING;
            Log.i(TAG, "connection: " + label + "  " + state);
            sendAck();
            expire();
        }
    }

    /**
     * Read interest needs shouldRead, write interest needs buffered device data, and connect
     * interest is kept while SYN_SENT.
     */
    protected void updateInterest() {
        // key cancelled
        if (!selectionKey.isValid()) {
            return;
        }

        // Interest is set in ESTABLISHED, and in the other states while device data is waiting to
        // be written. Otherwise all operations are cleared.
        if (state != State.ESTABLISHED && netBuffer.position() == 0) {
            // not established, yet or any more
            currentInterest = 0;
            selectionKey.interestOps(0);
            return;
        }

        int newInterest = 0;


        if (shouldRead()) {
            newInterest = newInterest | SelectionKey.OP_READ;
        }

        if (netBuffer.position() > 0) {
            newInterest |= SelectionKey.OP_WRITE;
            pushFlag = false;
        }

        // SYN_SENT reaches this point only with device data buffered, because the empty-buffer
        // case has already returned above.
        if (isSynSent()) {
            newInterest = newInterest | SelectionKey.OP_CONNECT;
        }



        // Only call this method if something has changed since last time
        if (currentInterest != newInterest) {
            currentInterest = newInterest;
            selectionKey.interestOps(newInterest);
        }
    }
}
