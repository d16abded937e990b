package relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import config.Config;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The relay as TcpTunnel drives it: IP packets in from the client, HDLC frames out to its sink. */
@RunWith(RobolectricTestRunner.class)
public class NioRouterTest {
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private NioRouter router;

    @Before
    public void startRouter() throws Exception {
        router = new NioRouter(frames::add, true);
        long started = starts();
        router.start();
        while (starts() == started) { // its selector is open
            Thread.sleep(10);
        }
    }

    private static long starts() {
        return ShadowLog.getLogsForTag("NioRouter").stream().filter(l -> l.msg.equals("Relay server started")).count();
    }

    @After
    public void stopRouter() throws Exception {
        router.shutdown();
        router.receiverThread.join(2000);
        assertFalse(router.receiverThread.isAlive());
    }

    @Test
    public void tcpFlowToLocalServer() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            int port = server.getLocalPort();
            send(tcp(port, 1000, 0, 2, ""));
            Socket accepted = server.accept();
            ByteBuffer synAck = ByteBuffer.wrap(next());
            assertEquals(0x12, synAck.get(33));
            assertEquals(1001, synAck.getInt(28));

            send(tcp(port, 1001, 1, 0x18, "hello"));
            byte[] got = new byte[5];
            assertEquals(5, accepted.getInputStream().read(got));
            assertEquals("hello", new String(got));
            accepted.getOutputStream().write("world".getBytes());
            accepted.close();

            StringBuilder data = new StringBuilder();
            ByteBuffer segment;
            do {
                segment = ByteBuffer.wrap(next());
                data.append(new String(segment.array(), 40, segment.getShort(2) - 40));
            } while ((segment.get(33) & 1) == 0);
            assertEquals("world", data.toString());
            assertEquals(1006, segment.getInt(28));

            send(tcp(port, 1006, segment.getInt(24) + 1, 0x11, ""));
            assertEquals(1007, ByteBuffer.wrap(next()).getInt(28));
        }
    }

    @Test
    public void deviceSendsAfterTheRemoteClosedThenItsFinWithData() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            int port = server.getLocalPort();
            send(tcp(port, 1000, 0, 2, ""));
            Socket accepted = server.accept();
            next();
            send(tcp(port, 1001, 1, 0x10, ""));
            accepted.shutdownOutput();
            ByteBuffer fin = ByteBuffer.wrap(next());
            assertEquals(0x11, fin.get(33));

            // half-closed: the device's data still reaches the remote, and its FIN, first sent with that
            // data, is taken when it comes again
            send(tcp(port, 1001, fin.getInt(24) + 1, 0x10, ""));
            send(tcp(port, 1001, fin.getInt(24) + 1, 0x19, "late"));
            byte[] got = new byte[4];
            accepted.setSoTimeout(5000);
            assertEquals(4, accepted.getInputStream().read(got));
            assertEquals("late", new String(got));
            assertEquals(1005, ByteBuffer.wrap(next()).getInt(28));
            send(tcp(port, 1005, fin.getInt(24) + 1, 0x11, ""));
            assertEquals(1006, ByteBuffer.wrap(next()).getInt(28));
        }
    }

    @Test
    public void downloadStaysInTheDevicesWindow() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            int port = server.getLocalPort();
            send(tcp(port, 1000, 0, 2, ""));
            Socket accepted = server.accept();
            assertEquals(24, (ByteBuffer.wrap(next()).get(32) & 0xf0) / 4); // no window scale offered, none taken
            send(tcp(port, 1001, 1, 0x10, ""));
            accepted.getOutputStream().write(new byte[20000]);
            int sent = 0;
            for (byte[] frame; (frame = frames.poll(1, TimeUnit.SECONDS)) != null; ) {
                sent += unframe(frame).length - 41;
            }
            assertEquals(8192, sent);
            accepted.close();
        }
    }

    @Test
    public void segmentOfNoSessionIsReset() throws Exception {
        send(tcp(9, 5000, 777, 0x10, ""));
        ByteBuffer reset = ByteBuffer.wrap(next());
        assertEquals(4, reset.get(33));
        assertEquals(777, reset.getInt(24));
        assertEquals(9, reset.getShort(20));
        assertEquals(40000, reset.getShort(22) & 0xffff);
    }

    @Test
    public void udpDatagramAndItsAnswer() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            echo.setSoTimeout(5000);
            byte[] udp = ByteBuffer.allocate(12).putShort((short) 40001).putShort((short) echo.getLocalPort())
                    .putShort((short) 12).putShort((short) 0).put("ping".getBytes()).array();
            send(ip(17, "127.0.0.1", udp));
            DatagramPacket request = new DatagramPacket(new byte[100], 100);
            echo.receive(request);
            assertEquals("ping", new String(request.getData(), 0, request.getLength()));
            echo.send(new DatagramPacket("pong".getBytes(), 4, request.getSocketAddress()));

            ByteBuffer answer = ByteBuffer.wrap(next());
            assertEquals(echo.getLocalPort(), answer.getShort(20) & 0xffff);
            assertEquals(40001, answer.getShort(22) & 0xffff);
            assertEquals("pong", new String(answer.array(), 28, 4));
        }
    }

    @Test
    public void icmpEchoAnsweredAtOnceOrByPing() throws Exception {
        for (String address : new String[]{"192.168.113.1", "127.0.0.1"}) {
            byte[] request = ip(1, address, hex("08 00 00 00 12 34 00 01 61 62"));
            send(request);
            byte[] reply = next();
            assertEquals(0, reply[20]);
            assertArrayEquals(Arrays.copyOfRange(request, 12, 16), Arrays.copyOfRange(reply, 16, 20));
            assertArrayEquals(Arrays.copyOfRange(request, 24, 30), Arrays.copyOfRange(reply, 24, 30));
        }
    }

    @Test
    public void freeTierLimitsAClientPast2MbitInOneSecond() throws Exception {
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(5);
        }
        Config.throttle = true;
        Config.recordUsage("10.0.0.7", 250_000);
        assertFalse(Config.isRateLimited("10.0.0.7"));
        Config.recordUsage("10.0.0.7", 1);
        assertTrue(Config.isRateLimited("10.0.0.7"));
        Config.throttle = false;
        assertFalse(Config.isRateLimited("10.0.0.7"));
        Config.throttle = true;
        Thread.sleep(1000);
        assertFalse(Config.isRateLimited("10.0.0.7"));
        Config.throttle = false;
    }

    private void send(byte[] packet) {
        byte[] frame = new byte[packet.length + 2];
        frame[0] = 0x7e;
        frame[1] = 0x21;
        System.arraycopy(packet, 0, frame, 2, packet.length);
        router.queueOutgoing(frame, 2);
    }

    /** The next IP packet to the client, its frame's FCS and its checksums checked. */
    private byte[] next() throws Exception {
        byte[] frame = frames.poll(10, TimeUnit.SECONDS);
        assertNotNull(frame);
        byte[] content = unframe(frame);
        assertEquals(0x21, content[0]);
        byte[] packet = Arrays.copyOfRange(content, 1, content.length);
        assertTrue(checksumsValid(packet));
        return packet;
    }

    private static byte[] tcp(int port, int seq, int ack, int flags, String data) throws Exception {
        ByteBuffer tcp = ByteBuffer.allocate(20 + data.length()).putShort((short) 40000).putShort((short) port)
                .putInt(seq).putInt(ack).put((byte) 0x50).put((byte) flags).putShort((short) 8192);
        tcp.position(20);
        return ip(6, "127.0.0.1", tcp.put(data.getBytes()).array());
    }

    /** An IPv4 packet from 192.168.113.3 with valid checksums. */
    public static byte[] ip(int protocol, String destination, byte[] body) throws Exception {
        ByteBuffer ip = ByteBuffer.allocate(20 + body.length).put((byte) 0x45).put((byte) 0)
                .putShort((short) (20 + body.length)).putInt(0).put((byte) 64).put((byte) protocol).putShort((short) 0)
                .put(hex("c0 a8 71 03")).put(InetAddress.getByName(destination).getAddress());
        byte[] p = ip.put(body).array();
        int at = protocol == 6 ? 36 : protocol == 17 ? 26 : 22;
        ByteBuffer.wrap(p).putShort(at, (short) ~sum(p, 20, body.length, protocol == 1 ? 0 : pseudo(p)))
                .putShort(10, (short) ~sum(p, 0, 20, 0));
        return p;
    }

    public static boolean checksumsValid(byte[] p) {
        int protocol = p[9];
        return sum(p, 0, 20, 0) == 0xffff && sum(p, 20, p.length - 20, protocol == 1 ? 0 : pseudo(p)) == 0xffff;
    }

    private static int pseudo(byte[] p) {
        return sum(p, 12, 8, p[9] + p.length - 20);
    }

    private static int sum(byte[] b, int offset, int length, int sum) {
        for (int i = 0; i < length; i++) {
            sum += (b[offset + i] & 0xff) << (i % 2 == 0 ? 8 : 0);
        }
        while (sum > 0xffff) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return sum;
    }

    /** Bytes from hex digits, spaces ignored. */
    public static byte[] hex(String text) {
        String digits = text.replace(" ", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** RFC 1662 frame of content: flag, content, FCS low byte first, flag; stuffed. */
    public static byte[] frame(byte[] content) {
        int fcs = ~fcs(content, content.length);
        byte[] raw = Arrays.copyOf(content, content.length + 2);
        raw[content.length] = (byte) fcs;
        raw[content.length + 1] = (byte) (fcs >> 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7e);
        for (byte b : raw) {
            if ((b & 0xff) < 0x20 || b == 0x7d || b == 0x7e) {
                out.write(0x7d);
                b ^= 0x20;
            }
            out.write(b);
        }
        out.write(0x7e);
        return out.toByteArray();
    }

    /** The content of a frame (flags optional), unstuffed, after checking its FCS. */
    public static byte[] unframe(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frame.length; i++) {
            if (frame[i] == 0x7d) {
                out.write(frame[++i] ^ 0x20);
            } else if (frame[i] != 0x7e) {
                out.write(frame[i]);
            }
        }
        byte[] raw = out.toByteArray();
        assertEquals("FCS", 0xf0b8, fcs(raw, raw.length));
        return Arrays.copyOf(raw, raw.length - 2);
    }

    private static int fcs(byte[] b, int length) {
        int fcs = 0xffff;
        for (int i = 0; i < length; i++) {
            fcs ^= b[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                fcs = (fcs & 1) != 0 ? (fcs >>> 1) ^ 0x8408 : fcs >>> 1;
            }
        }
        return fcs & 0xffff;
    }
}
