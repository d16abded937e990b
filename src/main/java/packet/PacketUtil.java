package packet;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Byte order helpers, address conversion and the Internet checksums (RFC 1071) of IPv4, TCP, UDP and ICMP.
 */
public class PacketUtil {

    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
    }

    public static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    static void writeInt(byte[] data, int offset, int value) {
        writeShort(data, offset, (short) (value >> 16));
        writeShort(data, offset + 2, (short) value);
    }

    public static String addressToString(int address) {
        return (address >>> 24) + "." + ((address >> 16) & 0xff) + "." + ((address >> 8) & 0xff) + "." + (address & 0xff);
    }

    public static InetAddress toInetAddress(int address) throws UnknownHostException {
        return InetAddress.getByAddress(new byte[]{(byte) (address >> 24), (byte) (address >> 16),
                (byte) (address >> 8), (byte) address});
    }

    /** Sets the IP header checksum and the TCP checksum over the pseudo-header, header and payload. */
    public static void computeTcpChecksums(IpPacket ip, TcpHeader tcp) {
        computeIpChecksum(ip);
        writeShort(tcp.data, tcp.offset + 16, (short) 0);
        writeShort(tcp.data, tcp.offset + 16, transportChecksum(ip, tcp.offset));
    }

    /** Sets the IP header checksum and the UDP checksum over the pseudo-header, header and payload. */
    public static void computeUdpChecksums(IpPacket ip, UdpHeader udp) {
        computeIpChecksum(ip);
        writeShort(udp.data, udp.offset + 6, (short) 0);
        short checksum = transportChecksum(ip, udp.offset);
        // a computed 0 is sent as all ones: 0 means no checksum in UDP
        writeShort(udp.data, udp.offset + 6, checksum == 0 ? (short) 0xffff : checksum);
    }

    public static void recomputeIcmpChecksum(IpPacket ip, IcmpHeader icmp) {
        writeShort(icmp.data, icmp.offset + 2, (short) 0);
        int end = ip.offset + ip.length();
        writeShort(icmp.data, icmp.offset + 2, (short) ~sum(icmp.data, icmp.offset, end - icmp.offset, 0));
    }

    private static void computeIpChecksum(IpPacket ip) {
        writeShort(ip.data, ip.offset + 10, (short) 0);
        writeShort(ip.data, ip.offset + 10, (short) ~sum(ip.data, ip.offset, ip.getHeaderLength(), 0));
    }

    private static short transportChecksum(IpPacket ip, int start) {
        int length = ip.offset + ip.length() - start;
        int pseudo = sum(ip.data, ip.offset + 12, 8, ip.protocol() + length);
        return (short) ~sum(ip.data, start, length, pseudo);
    }

    /** The 16-bit ones' complement sum of length bytes, added to sum. */
    private static int sum(byte[] data, int offset, int length, long sum) {
        for (int i = 0; i < length; i += 2) {
            sum += (data[offset + i] & 0xff) << 8;
            if (i + 1 < length) {
                sum += data[offset + i + 1] & 0xff;
            }
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return (int) sum;
    }
}
