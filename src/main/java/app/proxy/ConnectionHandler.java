package app.proxy;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import config.Config;
import tunnel.TcpTunnel;

/**
 * Accepts the proxy's clients on one server socket, each on its own thread. The first byte picks the protocol:
 * 4 SOCKS4, 5 SOCKS5, 0x7e PPP, anything else HTTP (the handlers expect that byte consumed).
 */
public class ConnectionHandler implements Runnable {

  private final ServerSocket serverSocket;
  private final SharedPreferences blockPreferences;
  private final SharedPreferences logPreferences;

  public ConnectionHandler(ServerSocket serverSocket, SharedPreferences blockPreferences,
      SharedPreferences logPreferences) {
    this.serverSocket = serverSocket;
    this.blockPreferences = blockPreferences;
    this.logPreferences = logPreferences;
  }

  @Override
  public void run() {
    while (!serverSocket.isClosed()) {
      try {
        Socket socket = serverSocket.accept();
        new Thread(() -> handle(socket)).start();
      } catch (IOException e) {
        Log.d("open.proxy", "accept: " + e);
      }
    }
  }

  private void handle(Socket socket) {
    String client = socket.getInetAddress().getHostAddress();
    Session session = null;
    boolean handedOver = false;
    try {
      if (blockPreferences.getBoolean(client, false)) {
        return;
      }
      session = new Session(socket);
      int first = session.clientIn.read();
      if (first == 0x7e) {
        TcpTunnel t = new TcpTunnel(socket, new DataInputStream(new SequenceInputStream(
            new ByteArrayInputStream(new byte[]{0x7e}), socket.getInputStream())));
        Config.tunnels.put(client, t);
        t.start();
        handedOver = true;
        return;
      }
      if (first == 4 || first == 5) {
        SocksHandler handler = first == 4 ? new Socks4Handler(session) : new Socks5Handler(session);
        byte command = handler.readRequest();
        if (command == 1) {
          handler.connectRemote();
        } else if (command == 2) {
          handler.bindListen();
        }
      } else if (first != -1) {
        new HttpProxyHandler(session);
      }
      if (session.host != null) {
        logPreferences.edit().putString(client, session.host).apply();
      }
      if (session.remoteIn != null) {
        Session s = session;
        new Thread(() -> copy(s.clientIn, s.remoteOut, client, s)).start();
        copy(session.remoteIn, session.clientOut, client, session);
      }
    } catch (IOException | RuntimeException e) {
      Log.d("open.proxy", client + ": " + e);
    } finally {
      if (!handedOver) {
        close(socket);
        if (session != null) {
          close(session.remoteSocket);
        }
      }
    }
  }

  /** Copies one way until either side closes, then closes both. A read timeout is not an end. */
  private void copy(InputStream in, OutputStream out, String client, Session session) {
    byte[] buffer = new byte[8192];
    try {
      while (true) {
        int n;
        try {
          n = in.read(buffer);
        } catch (SocketTimeoutException e) {
          continue;
        }
        if (n == -1) {
          break;
        }
        while (Config.isRateLimited(client)) {
          Thread.sleep(10);
        }
        Config.recordUsage(client, n);
        out.write(buffer, 0, n);
        out.flush();
      }
    } catch (IOException | InterruptedException e) {
      Log.d("open.proxy", client + ": " + e);
    } finally {
      close(session.localSocket);
      close(session.remoteSocket);
    }
  }

  private static void close(Socket socket) {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }
  }
}
