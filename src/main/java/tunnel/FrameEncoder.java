/*
 * Wraps one IP packet for the client, either as a flag-delimited HDLC frame with a CRC or behind a
 * four-byte header carrying the frame length.
 */
package tunnel;

import android.util.Log;

import packet.IpPacket;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public abstract class FrameEncoder extends Thread {
    private static final String tag = FrameEncoder.class.getSimpleName();

    public static byte[] encapsulate(byte[] data, boolean hdlcFrame) {
        IpPacket ipPacket = new IpPacket(data,0);
        // Both layouts add exactly five bytes: flag, protocol byte, two CRC bytes and closing
        // flag, or four header bytes plus the protocol byte; a 60-byte packet becomes 65 bytes
        // before escaping.
        ByteBuffer buffer = ByteBuffer.allocate(ipPacket.length() + 5);
        if (hdlcFrame) {
            buffer.put((byte) 126);
        } else {
            buffer.put((byte) 0x10);
            buffer.put((byte)0);
            buffer.putShort((short)(ipPacket.length() + 5));
        }
        buffer.put((byte) 33);
        try {
            buffer.put(ipPacket.data, ipPacket.offset, ipPacket.length());
        } catch (BufferOverflowException e) {
            Log.d("Tunnel", "offset: " + ipPacket.offset + "hlen: " + ipPacket.length() + "  byte" + buffer);
        }
        if (hdlcFrame) {
            buffer.put((byte)0);
            buffer.put((byte)0);
            buffer.put((byte) 126);
        }
        buffer.flip();
        byte[] array = new byte[buffer.remaining()];
        System.arraycopy(buffer.array(), 0, array, 0, array.length);
        buffer.clear();
        if (hdlcFrame) {
            // The CRC fills the two zero placeholders before the closing flag, low byte first, and
            // only after that is the frame escaped.
            int crc16 = BaseTunnel.crc16(array);
            array[array.length - 3] = (byte)(crc16 & 0xFF);
            array[array.length - 2] = (byte)((crc16 >> 8) & 0xFF);
            array = BaseTunnel.escape(array);
        }
        if (!hdlcFrame)
            Log.w(FrameEncoder.tag, "encapsulated: " + new IpPacket(array, 5) + "  dlen: " + array.length);
        return array;
    }
}
