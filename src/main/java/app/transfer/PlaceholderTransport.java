/*
 * Holds only a name with an empty address; send calls the handler with null streams and
 * checkStatus does nothing.
 */
package app.transfer;

import java.io.IOException;

public class PlaceholderTransport extends BluetoothTransportBase {

    public PlaceholderTransport(String name) {
        super(name, "");
    }

    @Override
    public void send(StreamHandler callback) throws IOException {
        callback.handle(null, null);
    }

    @Override
    public void checkStatus() {

    }
}
