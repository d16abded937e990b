package packet;

/**
 * An IPv4 header read and written in place in {@link #data} at {@link #offset}. Addresses are ints in network order.
 */
public class IpPacket {
    public byte[] data;
    public final int offset;

    public IpPacket(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    public int getHeaderLength() {
        return (data[offset] & 0x0f) * 4;
    }

    public void setHeaderLength(int length) {
        data[offset] = (byte) ((data[offset] & 0xf0) | (length / 4));
    }

    /** The total length field: header and payload. */
    public int length() {
        return PacketUtil.readShort(data, offset + 2) & 0xffff;
    }

    public void setTotalLength(int length) {
        PacketUtil.writeShort(data, offset + 2, (short) length);
    }

    public int protocol() {
        return data[offset + 9] & 0xff;
    }

    public int getSourceAddress() {
        return PacketUtil.readInt(data, offset + 12);
    }

    public void setSourceAddress(int address) {
        PacketUtil.writeInt(data, offset + 12, address);
    }

    public int getDestinationAddress() {
        return PacketUtil.readInt(data, offset + 16);
    }

    public void setDestinationAddress(int address) {
        PacketUtil.writeInt(data, offset + 16, address);
    }

    @Override
    public String toString() {
        return "ip " + PacketUtil.addressToString(getSourceAddress()) + " > "
                + PacketUtil.addressToString(getDestinationAddress()) + " p" + protocol() + " len " + length();
    }
}
