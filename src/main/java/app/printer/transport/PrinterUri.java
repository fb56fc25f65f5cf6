/*
 * Wraps a SANE URI as a connection whose transport is a NoopTransport built from the id and URI
 * alone.
 */
package app.printer.transport;

import app.transfer.BluetoothTransportBase;
import app.transfer.NoopTransport;

/**
 * A SANE scanner, sane://backend:address; it prints nothing.
 */
public class PrinterUri extends ConnectionHolder {

    public PrinterUri(String id, String uri) {
        super(id, "SANE", uri);
    }

    @Override
    protected BluetoothTransportBase createTransport() {
        return new NoopTransport(id, connectionString);
    }
}
