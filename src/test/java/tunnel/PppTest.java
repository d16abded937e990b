package tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static relay.NioRouterTest.frame;
import static relay.NioRouterTest.hex;
import static relay.NioRouterTest.unframe;

import config.Config;
import galravik.wifihotspot.Sharing;
import galravik.wifihotspot.service;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import relay.NioRouterTest;

/** A PPP client (as pppd over nc) on the sharing service's port 8181. */
@RunWith(RobolectricTestRunner.class)
public class PppTest {
    private ServiceController<service> sharing;
    private Socket socket;

    @Before
    public void connect() throws Exception {
        sharing = Sharing.start();
        socket = new Socket("127.0.0.1", 8181);
        socket.setSoTimeout(10000);
    }

    @After
    public void disconnect() throws Exception {
        socket.close();
        Sharing.stop(sharing);
    }

    @Test
    public void linkUpThenIpThroughIt() throws Exception {
        assertEquals(h("ff03c021 02 01 0008 07020802"), exchange("ff03c021 01 01 0008 07020802"));
        String request = receive();
        assertTrue(request, request.matches("ff03c02101..000c0304c02307020802")); // PAP, PFC, ACFC
        send("ff03c021 02" + request.substring(10));
        assertEquals(h("ff03c023 02 02 0005 00"), exchange("c023 01 02 0012 08 67616c726176696b 04 30303030"));

        // VJ compression rejected, then address and DNS given, then accepted
        assertEquals(h("ff038021 04 03 000a 0206002d0f01"),
                exchange("8021 01 03 0016 0206002d0f01 0306 00000000 8106 00000000"));
        assertEquals(h("ff038021 03 04 0010 0306 c0a87103 8106 c0a87101"),
                exchange("8021 01 04 0010 0306 00000000 8106 00000000"));
        assertEquals(h("ff038021 02 05 0010 0306 c0a87103 8106 c0a87101"),
                exchange("8021 01 05 0010 0306 c0a87103 8106 c0a87101"));
        request = receive();
        assertTrue(request, request.matches("ff03802101..000a0306c0a87101"));
        send("8021 02" + request.substring(10));

        byte[] ping = NioRouterTest.ip(1, "192.168.113.1", hex("0800000012340001"));
        String reply = exchange("21" + toHex(ping));
        assertTrue(reply, reply.matches("21.{18}01.{4}c0a87101c0a871030000.{4}12340001"));
        assertTrue(NioRouterTest.checksumsValid(hex(reply.substring(2))));

        assertTrue(exchange("8057 01 06 0004").matches("ff03c02108..000a805701060004")); // Protocol-Reject
        socket.getOutputStream().write(0x7e); // a flag more between frames
        assertEquals(h("ff03c021 06 07 0004"), exchange("ff03c021 05 07 0004"));
        assertEquals(-1, socket.getInputStream().read());
    }

    @Test
    public void tunnelOnAClosedSocketEndsAndIsRemoved() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Socket closed = new Socket("127.0.0.1", server.getLocalPort());
            closed.close();
            TcpTunnel tunnel = new TcpTunnel(closed, null);
            Config.tunnels.put("127.0.0.1", tunnel);
            tunnel.run();
            assertFalse(Config.tunnels.containsKey("127.0.0.1"));
        }
    }

    private void send(String content) throws Exception {
        socket.getOutputStream().write(frame(hex(content)));
    }

    private String exchange(String content) throws Exception {
        send(content);
        return receive();
    }

    /** The next frame's content after its FCS is checked, in hex. */
    private String receive() throws Exception {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != 0x7e || raw.size() == 0; ) {
            assertNotEquals(-1, b);
            if (b != 0x7e) {
                raw.write(b);
            }
        }
        return toHex(unframe(raw.toByteArray()));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String h(String spaced) {
        return spaced.replace(" ", "");
    }
}
