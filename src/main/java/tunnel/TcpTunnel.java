/*
 * Serves one PPP client over a TCP socket. run() reads frames delimited by the 126 flag byte, and
 * processFrame passes control frames to handleLcp, handleIpcp or handlePap and IP packets to a
 * per-connection NioRouter. That router writes framed replies back through write(). Traffic in
 * both directions is metered per client address through Config and can be dropped there. When the
 * stream ends or fails, the router is shut down, the client is removed from Config.tunnels and the
 * socket is closed.
 */
package tunnel;

import android.util.Log;

import config.Config;

import relay.NioRouter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpTunnel extends BaseTunnel {
    private static final String tag = TcpTunnel.class.getSimpleName();

    private final int bufferSize = 65536;

    private String clientAddress = "";
    // client address, used for metering

    private OutputStream outputStream;
    private Socket socket;

    private DataInputStream inputStream;
    private NioRouter router;

    public TcpTunnel(Socket socket, DataInputStream inputStream) {
        this.socket = socket;
        this.inputStream = inputStream;
    }

    private boolean sendPacket(byte[] array) {
        return this.write(array, true);
    }

    @Override
    public void run() {
        this.clientAddress = this.socket.getInetAddress().getHostAddress();
        try {
            this.socket.setTcpNoDelay(true);
            this.socket.setKeepAlive(true);
            // The 64 KiB receive buffer is requested only when Config.useLargeBuffers is set.
            if (Config.useLargeBuffers) {
                this.socket.setReceiveBufferSize(this.bufferSize);
            }
            this.outputStream = this.socket.getOutputStream();
            if (this.inputStream == null) {
                this.inputStream = new DataInputStream(this.socket.getInputStream());
            }
            // create a Router for this connection
            this.router = new NioRouter(this::sendPacket, true);
            this.router.start();


            BufferedInputStream inputStream = new BufferedInputStream(this.inputStream);
            while (!this.socket.isClosed() && !this.terminated) {
                byte[] incoming = new byte[10000];
                int index = 2;
                byte[] b = new byte[2];
                // Each single-byte read returns 1, or -1 at end of stream, so a sum below 2 means
                // the stream ended within these two bytes.
                int count = inputStream.read(b, 0, 1) + inputStream.read(b, 1, 1);
                if (count < b.length) {
                    // end of stream reached
                    Log.e(tag, "eof");
                    break;
                }
                int byte1 = 0;
                // A second byte equal to the flag means no frame body follows, so index stays 2
                // and nothing is copied. Otherwise bytes are collected until the next flag, which
                // is consumed but not stored.
                if (b[1] != 126) {
                    incoming[0] = b[0];
                    incoming[1] = b[1];
                    while ((byte1 = inputStream.read()) != 126) {
                        // Frames are capped at 10000 bytes; anything beyond that is left in the
                        // stream for the next pass.
                        if (index >= 10000 || byte1 == -1) {
                            break;
                        }
                        incoming[index] = (byte) byte1;
                        ++index;
                    }
                }
                if (byte1 == -1) {
                    // end of stream inside a frame
                    Log.e(tag, "eof");
                    break;
                }
                this.processFrame(incoming, index);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e("PPP", "" + ex);
        } finally {
            if (this.router != null) {
                this.router.shutdown();
            }
            Config.tunnels.remove(this.clientAddress);
            try {
                this.socket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    boolean write(byte[] array, boolean count) {
        // When the client is rate limited, the packet is dropped but true is returned, so
        // NioRouter's receiver thread keeps running; only a write error returns false and stops
        // it.
        if (count) {
            if (Config.isRateLimited(this.clientAddress)) {
                return true;
            }
            Config.recordUsage(this.clientAddress, array.length);
        }
        try {
            this.outputStream.write(array);
            this.outputStream.flush();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e(TcpTunnel.tag, "error writing: " + ex.getLocalizedMessage());
            return false;
        }
    }

    void processFrame(byte[] src, int totalLength) throws UnknownHostException {
        byte[] data = BaseTunnel.trimFrame(src, totalLength);
        // Frames are classified by the hex of at most their first 20 bytes, and every frame's
        // prefix is printed to standard error.
        String hexString = BaseTunnel.toHexString(data,0,Math.min(20,data.length));
        System.err.println(hexString);
        if (hexString.startsWith("7eff03c021")) {
            this.handleLcp(data[5], data[6], (byte)9, data, true);
        } else if (hexString.startsWith("7e8021")) {
            this.handleIpcp(data[3], data[4], (byte)7, data, true, this.clientAddress);
        } else if (hexString.startsWith("7ec023")) {
            this.handlePap(data[4], true);
        } else if (hexString.startsWith("7e21")) {
            if (Config.isRateLimited(this.clientAddress)) {
                return;
            }
            Config.recordUsage(this.clientAddress, data.length);
            this.router.queueOutgoing(data, 2);
        } else if (this.encapsulated && hexString.startsWith("21")) {
            if (Config.isRateLimited(this.clientAddress)) {
                return;
            }
            Config.recordUsage(this.clientAddress, data.length);
            this.router.queueOutgoing(data, 1);
        } else {
            this.forwardRaw(data, true);
        }
    }
}
