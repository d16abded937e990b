package app.proxy;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;

/** One client connection of the proxy and, once a handler has connected it, its remote side. */
public class Session {

  public final Socket localSocket;
  public final InputStream clientIn;
  public final OutputStream clientOut;
  public Socket remoteSocket;
  public InputStream remoteIn;
  public OutputStream remoteOut;
  public String host;
  public boolean tunneled;

  public Session(Socket localSocket) throws IOException {
    this.localSocket = localSocket;
    this.clientIn = localSocket.getInputStream();
    this.clientOut = localSocket.getOutputStream();
  }

  /** Writes to the client; a failed write ends the session (unchecked, the handlers do not declare it). */
  public void writeClient(byte[] data, int length) {
    try {
      clientOut.write(data, 0, length);
      clientOut.flush();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Reads one byte from the client; the end of its stream ends the session. */
  public byte readByte() {
    try {
      int b = clientIn.read();
      if (b == -1) {
        throw new EOFException("client closed");
      }
      return (byte) b;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public int unsigned(byte b) {
    return b & 0xff;
  }

  /** The address the client reached this proxy on. */
  public InetAddress localAddress() {
    return localSocket.getLocalAddress();
  }
}
