package packet;

/**
 * An ICMP header read and written in place in {@link #data} (the whole IP packet) at {@link #offset}.
 */
public class IcmpHeader {
    public byte[] data;
    public final int offset;

    public IcmpHeader(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    public int type() {
        return data[offset] & 0xff;
    }

    public void setType(byte type) {
        data[offset] = type;
    }

    @Override
    public String toString() {
        return "icmp type " + type();
    }
}
