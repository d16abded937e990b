package galravik.wifihotspot.shadows;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.IOException;
import java.net.DatagramSocket;

/**
 * fromDatagramSocket needs a hidden JVM method (NoSuchMethodError): gives a descriptor that stands
 * for the socket.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowPfd extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor fromDatagramSocket(DatagramSocket socket) throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }
}
