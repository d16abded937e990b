package app.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class Socks4Handler implements SocksHandler {

  private InetAddress remoteAddress;
  private int remotePort;
  private byte[] addressBytes = new byte[4];
  private byte[] portBytes = new byte[2];
  private Session session;

  public Socks4Handler(Session s) {
    this.session = s;
  }

  private void sendReply(byte status, InetAddress addr, int port) {
    byte[] ip = new byte[]{0x00, 0x00, 0x00, 0x00};
    byte[] reply = new byte[8];

    if (addr != null) {
      ip = addr.getAddress();
    }

    reply[0] = (byte) 0x00;
    reply[1] = status;

    reply[2] = (byte) ((port & 0xff00) >> 8);
    reply[3] = (byte) (port & 0x00ff);

    reply[4] = ip[0];
    reply[5] = ip[1];
    reply[6] = ip[2];
    reply[7] = ip[3];




    session.writeClient(reply, 8);
  }

  @Override
  public void setTarget(String address, int port) {
  }

  @Override
  public byte readRequest() {
    byte command;
    command = session.readByte();

    portBytes[0] = session.readByte();
    portBytes[1] = session.readByte();

    for (int i = 0; i < 4; i++) {
      addressBytes[i] = session.readByte();
    }

    //Userid, null terminated
    while (session.readByte() != 0) ;

    if (command < 0x01 || command > 0x02) {
      sendStatus((byte) 0x5B);
    }

    remoteAddress = parseAddress();
    remotePort = session.unsigned(portBytes[0]) << 8 | session.unsigned(portBytes[1]);
    return command;
  }

  @Override
  public void connectRemote() {
    try {
      session.host = remoteAddress.getHostAddress();
      session.remoteSocket = new Socket();
      session.remoteSocket.connect(new InetSocketAddress(remoteAddress, remotePort));
      session.remoteSocket.setSoTimeout(10);

      session.remoteIn = session.remoteSocket.getInputStream();
      session.remoteOut = session.remoteSocket.getOutputStream();
    } catch (Exception e) {
      sendStatus((byte) 0x5B);
      return;
    }

    sendStatus((byte) 0x5A);
  }

  @Override
  public void bindListen() throws IOException {
    ServerSocket ss;
    InetAddress myAddr = session.localAddress();
    int myPort;

    try {
      ss = new ServerSocket(0);
      myPort = ss.getLocalPort();
    } catch (Exception e) {
      e.printStackTrace();
      sendReply((byte) 0x5B, myAddr, 0);
      return;
    }

    //Send reply with port information
    sendReply((byte) 0x5A, myAddr, myPort);

    Socket remote = ss.accept();

    if (remote != null) {
      session.remoteSocket = remote;
      session.remoteIn = remote.getInputStream();
      session.remoteOut = remote.getOutputStream();
    }

    sendReply((byte) 0x5A, remote.getInetAddress(), remote.getPort());
    ss.close();
  }

  public InetAddress parseAddress() {
    if (addressBytes.length < 4) {
      return null;
    }

    String ip = "";
    for (int i = 0; i < 4; i++) {
      ip += session.unsigned(addressBytes[i]);
      if (i < 3) ip += ".";
    }
    try {
      return InetAddress.getByName(ip);
    } catch (UnknownHostException e) {
      return null;
    }
  }

  public void sendStatus(byte status) {
    byte[] reply = new byte[8];

    reply[0] = (byte) 0x00;
    reply[1] = status;

    reply[2] = portBytes[0];
    reply[3] = portBytes[1];

    reply[4] = addressBytes[0];
    reply[5] = addressBytes[1];
    reply[6] = addressBytes[2];
    reply[7] = addressBytes[3];

    session.writeClient(reply, 8);
  }
}
