package packet;

/**
 * A UDP header read and written in place in {@link #data} at {@link #offset}.
 */
public class UdpHeader {
    public byte[] data;
    public final int offset;

    public UdpHeader(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    public short getSourcePort() {
        return PacketUtil.readShort(data, offset);
    }

    public void setSourcePort(short port) {
        PacketUtil.writeShort(data, offset, port);
    }

    public short getDestinationPort() {
        return PacketUtil.readShort(data, offset + 2);
    }

    public void setDestinationPort(short port) {
        PacketUtil.writeShort(data, offset + 2, port);
    }

    /** The UDP length field: header and payload. */
    public void setLength(int length) {
        PacketUtil.writeShort(data, offset + 4, (short) length);
    }
}
