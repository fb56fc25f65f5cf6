package app.printer.transport;

import app.transfer.BluetoothTransportBase;
import app.transfer.NoopTransport;

/**
 * A Star Micronics printer reached through StarIO; the id is the StarIO port name.
 */
public class StarMicronicsPrinter extends ConnectionHolder {

    public StarMicronicsPrinter(String id) {
        super(id, "StarMicronics", id);
    }

    @Override
    protected BluetoothTransportBase createTransport() {
        return new NoopTransport(id, connectionString);
    }
}
