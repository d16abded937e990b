package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import galravik.wifihotspot.Sharing;
import galravik.wifihotspot.service;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pages.PagesServer;

/** The proxy on the running sharing service's ports 8181 and 8282, and its help pages. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {

  private ServiceController<service> sharing;
  private ServerSocket echo;

  @Before
  public void setUp() throws IOException {
    sharing = Sharing.start();
    echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try {
        while (true) {
          Socket s = echo.accept();
          new Thread(() -> {
            try (Socket c = s) {
              c.getInputStream().transferTo(c.getOutputStream());
            } catch (IOException ignored) {
            }
          }).start();
        }
      } catch (IOException closed) {
      }
    }).start();
  }

  @After
  public void tearDown() throws IOException {
    echo.close();
    Sharing.stop(sharing);
  }

  private static Socket connect(int port) throws IOException {
    Socket s = new Socket("127.0.0.1", port);
    s.setSoTimeout(5000);
    return s;
  }

  private static byte[] read(Socket s, int n) throws IOException {
    byte[] b = new byte[n];
    new DataInputStream(s.getInputStream()).readFully(b);
    return b;
  }

  private static String exchange(Socket s, String request) throws IOException {
    s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    s.getInputStream().transferTo(all);
    return all.toString(StandardCharsets.UTF_8);
  }

  @Test
  public void socks4ConnectRelaysAfterOneReply() throws IOException {
    try (Socket s = connect(8181)) {
      int p = echo.getLocalPort();
      s.getOutputStream().write(new byte[]{4, 1, (byte) (p >> 8), (byte) p, 127, 0, 0, 1, 'u', 0});
      assertEquals(0x5A, read(s, 8)[1]);
      s.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
      assertEquals("ping", new String(read(s, 4), StandardCharsets.US_ASCII));
    }
  }

  @Test
  public void socks5ConnectByDomainNameIsLogged() throws IOException {
    try (Socket s = connect(8181)) {
      OutputStream out = s.getOutputStream();
      out.write(new byte[]{5, 1, 0});
      assertEquals(0, read(s, 2)[1]);
      int p = echo.getLocalPort();
      out.write(new byte[]{5, 1, 0, 3, 9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't', (byte) (p >> 8), (byte) p});
      byte[] reply = read(s, 10);
      assertEquals(0, reply[1]);
      out.write("ping".getBytes(StandardCharsets.US_ASCII));
      assertEquals("ping", new String(read(s, 4), StandardCharsets.US_ASCII));
      assertEquals("localhost", RuntimeEnvironment.getApplication().getSharedPreferences("log", 0)
          .getString("127.0.0.1", null));
    }
  }

  @Test
  public void httpGetIsForwardedWithItsPathOnly() throws IOException {
    String forwarded = "GET /x HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n";
    try (Socket s = connect(8282)) {
      s.getOutputStream().write(("GET http://127.0.0.1:" + echo.getLocalPort() + "/x HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n")
          .getBytes(StandardCharsets.US_ASCII));
      assertEquals(forwarded, new String(read(s, forwarded.length()), StandardCharsets.US_ASCII));
    }
  }

  @Test
  public void httpConnectTunnels() throws IOException {
    try (Socket s = connect(8282)) {
      s.getOutputStream().write(("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\n\r\n")
          .getBytes(StandardCharsets.US_ASCII));
      String established = "HTTP/1.0 200 Connection established\r\nProxy-agent: GalraVik\r\n\r\n";
      assertEquals(established, new String(read(s, established.length()), StandardCharsets.US_ASCII));
      s.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
      assertEquals("ping", new String(read(s, 4), StandardCharsets.US_ASCII));
    }
  }

  @Test
  public void mshServesThePppdScript() throws IOException {
    try (Socket s = connect(8282)) {
      String answer = exchange(s, "GET /msh HTTP/1.0\r\n\r\n");
      assertTrue(answer, answer.startsWith("HTTP/1.0 200 OK") && answer.contains("Content-Type:text/x-shellscript")
          && answer.contains("pty \"nc 192.168.49.1 8181\""));
    }
  }

  @Test
  public void blockedClientIsRefused() throws IOException {
    RuntimeEnvironment.getApplication().getSharedPreferences("block", 0).edit().putBoolean("127.0.0.1", true).commit();
    try (Socket s = connect(8282)) {
      assertEquals(-1, s.getInputStream().read());
    }
  }

  @Test
  public void macPageComesFromThePagesServer() throws Exception {
    HttpsServer pages = PagesServer.start();
    try (Socket s = connect(8282)) {
      String answer = exchange(s, "GET http://127.0.0.1:8282/mac HTTP/1.1\r\nHost: 127.0.0.1:8282\r\n\r\n");
      assertTrue(answer, answer.startsWith("HTTP/1.0 200 OK") && answer.contains("Content-Type:text/html")
          && answer.contains("/msh"));
    } finally {
      pages.stop(0);
    }
  }

  @Test
  public void missingPageIsAnsweredAsThePagesServerAnswers() throws Exception {
    HttpsServer pages = PagesServer.start();
    try (Socket s = connect(8282)) {
      String answer = exchange(s, "GET http://127.0.0.1:8282/nothing HTTP/1.1\r\nHost: 127.0.0.1:8282\r\n\r\n");
      assertTrue(answer, answer.startsWith("HTTP/1.0 404 Not Found") && answer.endsWith("Not found: /nothing\n"));
    } finally {
      pages.stop(0);
    }
  }
}
