package app.proxy;

import java.io.IOException;

public interface SocksHandler {
    void setTarget(String address, int port);

    byte readRequest();

    void connectRemote();

    void bindListen() throws IOException;
}
