/*
 * Base for transports that keep a device name and address and send data by giving a StreamHandler
 * the output and input streams; checkStatus probes the device.
 */
package app.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BluetoothTransportBase {

    private final String name, address;

    public BluetoothTransportBase(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * A handler that ignores both streams, used by the status checks.
     */
    static final StreamHandler NO_OP = BluetoothTransportBase::discard;
    public abstract void send(StreamHandler streamHandler) throws IOException;

    public String getAddress() {
        return address;
    }
    public String getName() {
        return name;
    }

    public interface StreamHandler {
        void handle(OutputStream outputStream, InputStream inputStream) throws IOException;
    }

    private static void discard(OutputStream outputStream, InputStream inputStream) {}

    public abstract void checkStatus() throws IOException;
}
