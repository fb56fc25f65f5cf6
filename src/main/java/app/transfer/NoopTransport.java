/*
 * Transport whose send and status check do nothing; the handler is never invoked.
 */
package app.transfer;

public class NoopTransport extends BluetoothTransportBase {

    public NoopTransport(String name, String address) {
        super(name, address);
    }

    @Override
    public void send(StreamHandler callback) {

    }

    @Override
    public void checkStatus() {

    }
}
