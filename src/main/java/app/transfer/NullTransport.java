/*
 * Runs the handler at once with null output and input streams, so nothing is transmitted; status
 * checks do nothing.
 */
package app.transfer;

import java.io.IOException;

public class NullTransport extends BluetoothTransportBase {

    public NullTransport(String name, String address) {
        super(name, address);
    }

    @Override
    public void send(StreamHandler callback) throws IOException {
        callback.handle(null, null);
    }

    @Override
    public void checkStatus() {

    }
}
