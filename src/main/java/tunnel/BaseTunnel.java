package tunnel;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * The server end of a PPP link (RFC 1661) with the HDLC-like framing of RFC 1662: LCP, PAP and IPCP are answered
 * here. The server and the client's DNS are 192.168.113.1, the client gets an address in 192.168.113.0/24.
 */
public abstract class BaseTunnel extends Thread {
    private static final int lcp = 0xc021;
    private static final int pap = 0xc023;
    private static final int ipcp = 0x8021;
    private static final byte[] serverAddress = {(byte) 192, (byte) 168, 113, 1};

    boolean encapsulated;
    // set once the client asked to end the link (LCP Terminate-Request)
    boolean terminated;
    private int nextId;

    /**
     * @param count whether the frame counts towards the client's usage
     * @return false if the frame could not be written
     */
    abstract boolean write(byte[] frame, boolean count);

    static String toHexString(byte[] data, int offset, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            hex.append(Character.forDigit((data[i] >> 4) & 0xf, 16)).append(Character.forDigit(data[i] & 0xf, 16));
        }
        return hex.toString();
    }

    /**
     * The FCS-16 (RFC 1662) of the bytes between the opening flag and the two FCS bytes before the closing flag,
     * ready to send low byte first.
     */
    static int crc16(byte[] frame) {
        int fcs = 0xffff;
        for (int i = 1; i < frame.length - 3; i++) {
            fcs ^= frame[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                fcs = (fcs & 1) != 0 ? (fcs >>> 1) ^ 0x8408 : fcs >>> 1;
            }
        }
        return ~fcs & 0xffff;
    }

    /** Byte stuffing of everything between the two flags: flag, escape and control characters. */
    static byte[] escape(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(frame.length + 16);
        out.write(frame[0]);
        for (int i = 1; i < frame.length - 1; i++) {
            int b = frame[i] & 0xff;
            if (b < 0x20 || b == 0x7d || b == 0x7e) {
                out.write(0x7d);
                b ^= 0x20;
            }
            out.write(b);
        }
        out.write(frame[frame.length - 1]);
        return out.toByteArray();
    }

    /**
     * The first length bytes of src unstuffed, always starting with the flag: a sender may leave out the opening
     * flag of a frame that closely follows another, the closing flag of the one serving as the opening of the next.
     */
    static byte[] trimFrame(byte[] src, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + 1);
        if (length > 0 && src[0] != 0x7e) {
            out.write(0x7e);
        }
        for (int i = 0; i < length; i++) {
            if (src[i] == 0x7d && i + 1 < length) {
                out.write(src[++i] ^ 0x20);
            } else {
                out.write(src[i]);
            }
        }
        return out.toByteArray();
    }

    /** LCP packet: code, id, and where its options (or data) start in frame. */
    void handleLcp(int code, int id, int optionsOffset, byte[] frame, boolean hdlc) {
        byte[] data = options(optionsOffset, frame, hdlc);
        if (code == 1) {
            // Configure-Request: every option is accepted; then the server's own, asking for PAP and for
            // protocol and address-and-control field compression (the forms the tunnel reads)
            send(lcp, 2, id, data, hdlc);
            send(lcp, 1, ++nextId, new byte[]{3, 4, (byte) 0xc0, 0x23, 7, 2, 8, 2}, hdlc);
        } else if (code == 9 && data.length >= 4) {
            // Echo-Request: Echo-Reply with magic number 0 (the server negotiated none)
            Arrays.fill(data, 0, 4, (byte) 0);
            send(lcp, 10, id, data, hdlc);
        } else if (code == 5) {
            send(lcp, 6, id, new byte[0], hdlc);
            terminated = true;
        }
    }

    /** IPCP packet: code, id, where its options start in frame, and the client's address on the network. */
    void handleIpcp(int code, int id, int optionsOffset, byte[] frame, boolean hdlc, String clientAddress)
            throws UnknownHostException {
        if (code != 1) {
            // the client's answers to the server's own request need no reply
            return;
        }
        byte[] client = InetAddress.getByName(clientAddress).getAddress();
        byte[] given = {(byte) 192, (byte) 168, 113, (byte) (2 + (client[client.length - 1] & 0xff) % 253)};
        byte[] options = options(optionsOffset, frame, hdlc);
        ByteArrayOutputStream rejected = new ByteArrayOutputStream();
        ByteArrayOutputStream nak = new ByteArrayOutputStream();
        boolean hasAddress = false;
        for (int i = 0, length; i + 1 < options.length; i += length) {
            int type = options[i] & 0xff;
            length = Math.max(2, Math.min(options[i + 1] & 0xff, options.length - i));
            // IP-Address, Primary and Secondary DNS; anything else (such as VJ compression) is rejected
            byte[] wanted = type == 3 ? given : type == 0x81 || type == 0x83 ? serverAddress : null;
            hasAddress |= type == 3;
            if (wanted == null) {
                rejected.write(options, i, length);
            } else if (length != 6 || !Arrays.equals(Arrays.copyOfRange(options, i + 2, i + 6), wanted)) {
                nak.write(new byte[]{(byte) type, 6, wanted[0], wanted[1], wanted[2], wanted[3]}, 0, 6);
            }
        }
        if (!hasAddress) {
            nak.write(new byte[]{3, 6, given[0], given[1], given[2], given[3]}, 0, 6);
        }
        if (rejected.size() > 0) {
            send(ipcp, 4, id, rejected.toByteArray(), hdlc);
        } else if (nak.size() > 0) {
            send(ipcp, 3, id, nak.toByteArray(), hdlc);
        } else {
            send(ipcp, 2, id, options, hdlc);
            send(ipcp, 1, ++nextId, new byte[]{3, 6, serverAddress[0], serverAddress[1], serverAddress[2],
                    serverAddress[3]}, hdlc);
        }
    }

    /** PAP Authenticate-Request: every peer is let in. */
    void handlePap(int id, boolean hdlc) {
        send(pap, 2, id, new byte[]{0}, hdlc);
    }

    /** A frame of a protocol the server does not run: LCP Protocol-Reject with its protocol and information. */
    void forwardRaw(byte[] frame, boolean hdlc) {
        int start = hdlc ? 1 : 0;
        int end = frame.length - (hdlc ? 2 : 0);
        if (end - start >= 2 && frame[start] == (byte) 0xff && frame[start + 1] == 3) {
            start += 2;
        }
        if (end - start < 1) {
            return;
        }
        // a protocol field of one byte (compressed) has its lowest bit set
        int fieldLength = (frame[start] & 1) != 0 ? 1 : 2;
        int protocol = fieldLength == 1 ? frame[start] & 0xff : ((frame[start] & 0xff) << 8) | (frame[start + 1] & 0xff);
        byte[] data = new byte[2 + Math.max(0, end - start - fieldLength)];
        data[0] = (byte) (protocol >> 8);
        data[1] = (byte) protocol;
        System.arraycopy(frame, start + fieldLength, data, 2, data.length - 2);
        send(lcp, 8, ++nextId, data, hdlc);
    }

    /** The options (or data) of a control packet whose length field precedes optionsOffset. */
    private static byte[] options(int optionsOffset, byte[] frame, boolean hdlc) {
        int length = ((frame[optionsOffset - 2] & 0xff) << 8 | (frame[optionsOffset - 1] & 0xff)) - 4;
        int end = Math.min(optionsOffset + Math.max(0, length), frame.length - (hdlc ? 2 : 0));
        return Arrays.copyOfRange(frame, optionsOffset, Math.max(optionsOffset, end));
    }

    /** Sends a control packet framed as FrameEncoder frames IP packets. */
    private void send(int protocol, int code, int id, byte[] data, boolean hdlc) {
        byte[] packet = new byte[6 + data.length];
        packet[0] = (byte) (protocol >> 8);
        packet[1] = (byte) protocol;
        packet[2] = (byte) code;
        packet[3] = (byte) id;
        packet[4] = (byte) ((4 + data.length) >> 8);
        packet[5] = (byte) (4 + data.length);
        System.arraycopy(data, 0, packet, 6, data.length);
        byte[] frame;
        if (hdlc) {
            // flag, address ff and control 03 (always sent for LCP), packet, FCS, flag
            frame = new byte[packet.length + 6];
            frame[0] = 0x7e;
            frame[1] = (byte) 0xff;
            frame[2] = 3;
            System.arraycopy(packet, 0, frame, 3, packet.length);
            frame[frame.length - 1] = 0x7e;
            int fcs = crc16(frame);
            frame[frame.length - 3] = (byte) fcs;
            frame[frame.length - 2] = (byte) (fcs >> 8);
            frame = escape(frame);
        } else {
            frame = new byte[packet.length + 4];
            frame[0] = 0x10;
            frame[2] = (byte) (frame.length >> 8);
            frame[3] = (byte) frame.length;
            System.arraycopy(packet, 0, frame, 4, packet.length);
        }
        write(frame, false);
    }
}
