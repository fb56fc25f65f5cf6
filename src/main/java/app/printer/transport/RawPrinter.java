/*
 * Ties a raw socket printer id to its URI and builds a PdlTransport from them and the printing
 * preferences the first time ConnectionHolder.getTransport asks.
 */
package app.printer.transport;

import app.print.PrintingPreferences;
import app.transfer.BluetoothTransportBase;
import app.transfer.PdlTransport;

/**
 * Raw socket printing (port 9100), pdl://host:port.
 */
public class RawPrinter extends ConnectionHolder {
    private final PrintingPreferences preferences;

    public RawPrinter(String id, String uri, PrintingPreferences preferences) {
        super(id, "RAW", uri);
        this.preferences = preferences;
    }

    @Override
    protected BluetoothTransportBase createTransport() {
        // Cached by getTransport, so one holder shares one transport.
        return new PdlTransport(id, connectionString, preferences);
    }
}
