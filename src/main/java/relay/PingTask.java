/*
 * Answers an ICMP echo request on behalf of a remote host by running the system ping once. If the
 * ping reports a reply, the request's own buffer is turned into an echo reply and handed to the
 * sink.
 */
package relay;

import android.util.Log;

import packet.IcmpHeader;
import packet.IpPacket;
import packet.PacketUtil;

import java.io.IOException;
import java.io.InputStream;

public class PingTask implements Runnable  {
    private final NioRouter.PacketSink sink;
    private final IcmpHeader packet;

    public PingTask(NioRouter.PacketSink sink, IcmpHeader request) {
        this.sink = sink;
        this.packet = request;
    }

    private void sendReply() {
        packet.setType((byte) 0);
        IpPacket reversed = new IpPacket(packet.data, 0);

        swapAddresses(reversed);
        sink.accept(reversed.data);
    }

    /**
     * Shared with NioRouter's local replies; callers change the ICMP type first, because the
     * checksum is recomputed here after the addresses are swapped.
     */
    public static void swapAddresses(IpPacket icmpmsg){
        IcmpHeader header = new IcmpHeader(icmpmsg.data, icmpmsg.getHeaderLength());
        int destination = icmpmsg.getSourceAddress();
        icmpmsg.setSourceAddress(icmpmsg.getDestinationAddress());
        icmpmsg.setDestinationAddress(destination);
        PacketUtil.recomputeIcmpChecksum(icmpmsg, header);
    }

    @Override
    public void run() {
        IpPacket icmpmsg = new IpPacket(packet.data, 0);
        Process process = null;
        try {
            // Sends one probe with a two-second deadline; waitFor() lets the process finish before
            // its output is read.
            process = Runtime.getRuntime().exec("ping -c 1 -w 2 " + PacketUtil.addressToString(icmpmsg.getDestinationAddress()));
            process.waitFor();

            InputStream in = process.getInputStream();
            byte[] buffer=new byte[1024];
            int bytesread;
            while((bytesread=in.read(buffer))>0){
                String resp = new String(buffer,0,bytesread);
                // The first output chunk lacking the total-loss text counts as success; empty
                // output or an exception sends nothing, leaving the client's request unanswered.
                if(!resp.contains("100% packet loss")) {
                    sendReply();
                    Log.d("ICMPHandler", "success");
                    return;
                }
                Log.d("ICMPHandler", resp);
            }

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            Log.d("ICMPHandler", "errr", e);
        } finally {
            // ends the process and closes its streams
            if (process != null) {
                process.destroy();
            }
        }
    }
}
