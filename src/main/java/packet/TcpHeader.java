package packet;

/**
 * A TCP header read and written in place in {@link #data} at {@link #offset}.
 */
public class TcpHeader {
    public byte[] data;
    public final int offset;

    public TcpHeader(byte[] data, int offset) {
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

    public int getSequenceNumber() {
        return PacketUtil.readInt(data, offset + 4);
    }

    public void setSequenceNumber(int number) {
        PacketUtil.writeInt(data, offset + 4, number);
    }

    public int getAcknowledgmentNumber() {
        return PacketUtil.readInt(data, offset + 8);
    }

    public void setAcknowledgmentNumber(int number) {
        PacketUtil.writeInt(data, offset + 8, number);
    }

    /** The data offset field, in bytes. */
    public int getHeaderLength() {
        return ((data[offset + 12] & 0xf0) >> 4) * 4;
    }

    public void setHeaderLength(int length) {
        data[offset + 12] = (byte) ((length / 4) << 4);
    }

    public void setFlags(byte flags) {
        data[offset + 13] = flags;
    }

    public boolean isFin() {
        return (data[offset + 13] & 1) != 0;
    }

    public boolean isSyn() {
        return (data[offset + 13] & 2) != 0;
    }

    public boolean isRst() {
        return (data[offset + 13] & 4) != 0;
    }

    public boolean isPsh() {
        return (data[offset + 13] & 8) != 0;
    }

    public boolean isAck() {
        return (data[offset + 13] & 16) != 0;
    }

    public short getWindowSize() {
        return PacketUtil.readShort(data, offset + 14);
    }

    public void setWindowSize(short size) {
        PacketUtil.writeShort(data, offset + 14, size);
    }

    public void setUrgentPointer(int pointer) {
        PacketUtil.writeShort(data, offset + 18, (short) pointer);
    }

    @Override
    public String toString() {
        return "tcp " + (getSourcePort() & 0xffff) + " > " + (getDestinationPort() & 0xffff) + " seq "
                + getSequenceNumber() + " ack " + getAcknowledgmentNumber() + " flags " + (data[offset + 13] & 0xff);
    }
}
