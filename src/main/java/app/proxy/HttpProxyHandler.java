package app.proxy;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tunnel.UdpTunnel;

public class HttpProxyHandler {

  private final Session session;
  String request;

  public HttpProxyHandler(Session session) throws IOException {
    this.session = session;
    Pattern reg = Pattern.compile("(ET|ONNECT|OST|UT) (.+)(://|:)(.+) HTTP/(1\\.[01])", Pattern.CASE_INSENSITIVE);
    this.request = readHeader();
    String firstLine = request.split("\r\n")[0];
    Log.d("Tunnel", request);

    Matcher matcher = reg.matcher(firstLine);
    if (matcher.matches()) {
      if (Objects.equals(matcher.group(1), "ONNECT")) {
        System.err.println("CONNECT");
        handleConnect(matcher);

      } else if (Objects.equals(matcher.group(1), "ET")
          || Objects.equals(matcher.group(1), "OST")
          || Objects.equals(matcher.group(1), "UT")) {
        URL url = new URL(matcher.group(2) + matcher.group(3) + matcher.group(4));
        System.err.println("GET");
        handleGet(url, request, matcher.group(1));

      }
    } else {

      if (firstLine.split(" ").length >= 3 && firstLine.split(" ")[0].equalsIgnoreCase("ET")) {
        serveLocal(firstLine);
      }
    }
  }

  private void serveWebResource(String path) throws IOException {
    String url = "https://proxy-pages.example" + (path.startsWith("/") ? path : '/' + path);

    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // a page the server lacks is passed on as the server answers it
    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    String type = connection.getContentType();
    int contentLength = connection.getContentLength();
    byte[] data = readFully(in);
    Log.i("open.proxy", "got for : " + path + " " + data.length + " len: " + contentLength + " type: " + type);

    session.clientOut.write(buildHeader(connection.getResponseCode() + " " + connection.getResponseMessage(),
        type == null ? "text/html" : type, contentLength == -1 ? data.length : contentLength));
    session.clientOut.write(data);
    session.clientOut.flush();

  }

  private byte[] buildHeader(String type, int contentLength) {
    return buildHeader("200 OK", type, contentLength);
  }

  private byte[] buildHeader(String status, String type, int contentLength) {
    return ("HTTP/1.0 " + status + "\r\n" +
        "Pragma:no-cache\r\n" +
        "Content-Type:" + type + "\r\n" +
        "Content-Length:" + contentLength + "\r\n" +
        "Connection:Close\r\n\r\n").getBytes(StandardCharsets.UTF_8);

  }

  static byte[] readFully(InputStream in) throws IOException {
    if (in == null) {
      Log.e("open.proxy", "null input stream");
      return "No file found".getBytes();
    }
    byte[] b = new byte[8192];
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int n; (n = in.read(b)) != -1; ) {
      out.write(b, 0, n);
    }
    return out.toByteArray();
  }

  public void handleConnect(Matcher matcher) throws IOException {
    this.session.host = matcher.group(2);
    String remote = "https://" + matcher.group(2);
    URL dest = new URL(remote);
    InetSocketAddress sa = new InetSocketAddress(dest.getHost(), Integer.parseInt(Objects.requireNonNull(matcher.group(4))));
    Socket socket = new Socket();
    socket.connect(sa);
    this.session.remoteSocket = socket;

    this.session.remoteIn = this.session.remoteSocket.getInputStream();
    this.session.remoteOut = this.session.remoteSocket.getOutputStream();

    this.session.clientOut.write("HTTP/1.0 200 Connection established\r\n".getBytes());
    this.session.clientOut.write(("Proxy-agent: GalraVik\r\n").getBytes(StandardCharsets.UTF_8));
    this.session.clientOut.write("\r\n".getBytes());
    this.session.clientOut.flush();
    Log.i("Tunnel", "connect to: " + sa.getHostString() + ":" + sa.getPort());
  }

  public void handleGet(URL url, final String request, String type) throws IOException {

    session.host = url.getHost();


    Log.d("open.proxy", "get request " + url);

    if (url.getHost().equals(this.session.localSocket.getLocalAddress().getHostAddress()) && url.getPort() == this.session.localSocket.getLocalPort()) {
      serveLocal("GET " + url.getPath() + " HTTP/1.0"); // the path only, as a direct request gives it
      return;
    }

    this.session.remoteSocket = new Socket();
    this.session.remoteSocket.connect(
        new InetSocketAddress(url.getHost(), url.getPort() == -1 ? 80 : url.getPort()));
    this.session.remoteIn = this.session.remoteSocket.getInputStream();
    this.session.remoteOut = this.session.remoteSocket.getOutputStream();


    String origin = "http://" + url.getHost();
    origin = url.getPort() != -1 ? origin + ":" + url.getPort() : origin;
    String relative = request.replace(origin, "");
    Log.d("open.proxy", relative);
    // The regex consumed the method's first letter, so it is written back here
    if (type.startsWith("ET")) {
      this.session.remoteOut.write('G');
    } else {
      this.session.remoteOut.write('P');
    }
    byte[] data = relative.getBytes();
    this.session.remoteOut.write(data, 0, data.length);
    this.session.remoteOut.flush();
    this.session.tunneled = true;
  }

  public void serveLocal(String request) throws IOException {
    String path = request.split(" ")[1];
    Log.d("open.proxy", "getting local resource: " + path);

    if (path.equalsIgnoreCase("/msh")) {
      String script =
          "sudo sh -c 'touch /etc/ppp/options;mkdir /etc/ppp/peers;" +
              "echo nodetach noauth usepeerdns mtu 8192 mru 8192 defaultroute > /etc/ppp/peers/galravik';" +
              "sudo pppd user \"galravik\" password 0000 call galravik pty \"nc 192.168.49.1 8181\"";
      byte[] data = script.getBytes(StandardCharsets.UTF_8);

      this.session.clientOut.write(buildHeader("text/x-shellscript", data.length));
      this.session.clientOut.write(data);
    } else if (path.equals("/galravik.p12")) {
      byte[] contents = UdpTunnel.sendBuffer;
      if (contents != null && contents.length > 0) {
        this.session.clientOut.write(buildHeader("application/x-pkcs12", contents.length));
        this.session.clientOut.write(contents);
      }
    } else if (path.startsWith("/wbt") || path.startsWith("setup") || path.startsWith("galravik")) {
      byte[] script = UdpTunnel.receiveBuffer;
      if (script != null && script.length > 0) {
        this.session.clientOut.write(buildHeader("application/bat", script.length));
        this.session.clientOut.write(script);
      }

    } else if (path.equalsIgnoreCase("/mac")) {
      serveWebResource("mac.html");
    } else if (path.equalsIgnoreCase("/windows")) {
      serveWebResource("windows.html");
    } else if (path.equals("/")) {
      if (this.request.toLowerCase().contains("windows")) {
        serveWebResource("windows.html");
      } else if (this.request.toLowerCase().contains("mac")) {
        serveWebResource("mac.html");
      } else {
        serveWebResource(path);
      }
    } else {
      serveWebResource(path);
    }
  }


  public String readHeader() throws IOException {
    StringBuilder buf = new StringBuilder();
    while (session.clientIn.available() > 0) {
      buf.append((char) (byte) session.clientIn.read());
      if (buf.toString().endsWith("\r\n\r\n")) {
        break;
      }
    }
    return buf.toString();
  }
}
