package app.proxy;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/** SOCKS5 (RFC 1928) after its version byte: no authentication, CONNECT only. */
public class Socks5Handler implements SocksHandler {

  private final Session session;
  private String targetAddress;
  private int targetPort;

  public Socks5Handler(Session s) {
    this.session = s;
  }

  @Override
  public void setTarget(String address, int port) {
    targetAddress = address;
    targetPort = port;
  }

  /** Reads the method choice and the request; returns 1 for a CONNECT to make, 0 when already answered. */
  @Override
  public byte readRequest() {
    int methods = session.unsigned(session.readByte());
    boolean noAuth = false;
    for (int i = 0; i < methods; i++) {
      noAuth |= session.readByte() == 0x00;
    }
    session.writeClient(new byte[]{0x05, noAuth ? (byte) 0x00 : (byte) 0xFF}, 2);
    if (!noAuth) {
      return 0;
    }
    session.readByte(); // version
    byte command = session.readByte();
    session.readByte(); // reserved
    byte type = session.readByte();
    byte[] address;
    if (type == 0x01) {
      address = new byte[4];
    } else if (type == 0x04) {
      address = new byte[16];
    } else if (type == 0x03) {
      address = new byte[session.unsigned(session.readByte())];
    } else {
      reply((byte) 0x08, null, 0);
      return 0;
    }
    for (int i = 0; i < address.length; i++) {
      address[i] = session.readByte();
    }
    int port = session.unsigned(session.readByte()) << 8 | session.unsigned(session.readByte());
    if (command != 0x01) {
      reply((byte) 0x07, null, 0);
      return 0;
    }
    try {
      setTarget(type == 0x03 ? new String(address, StandardCharsets.US_ASCII)
          : InetAddress.getByAddress(address).getHostAddress(), port);
    } catch (UnknownHostException e) {
      reply((byte) 0x01, null, 0);
      return 0;
    }
    return 1;
  }

  @Override
  public void connectRemote() {
    session.host = targetAddress;
    session.remoteSocket = new Socket();
    try {
      session.remoteSocket.connect(new InetSocketAddress(targetAddress, targetPort));
      session.remoteIn = session.remoteSocket.getInputStream();
      session.remoteOut = session.remoteSocket.getOutputStream();
    } catch (IOException e) {
      session.remoteIn = null;
      reply(e instanceof ConnectException ? (byte) 0x05 : (byte) 0x04, null, 0);
      return;
    }
    reply((byte) 0x00, session.remoteSocket.getLocalAddress(), session.remoteSocket.getLocalPort());
  }

  /** BIND is not offered: "command not supported". */
  @Override
  public void bindListen() {
    reply((byte) 0x07, null, 0);
  }

  private void reply(byte status, InetAddress address, int port) {
    byte[] ip = address == null ? new byte[4] : address.getAddress();
    byte[] out = new byte[6 + ip.length];
    out[0] = 0x05;
    out[1] = status;
    out[3] = ip.length == 4 ? (byte) 0x01 : (byte) 0x04;
    System.arraycopy(ip, 0, out, 4, ip.length);
    out[4 + ip.length] = (byte) (port >> 8);
    out[5 + ip.length] = (byte) port;
    session.writeClient(out, out.length);
  }
}
