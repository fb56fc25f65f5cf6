/*
 * Ties an LPD queue URI to a printer id and builds an LpdTransport from them and the printing
 * preferences the first time ConnectionHolder.getTransport asks.
 */
package app.printer.transport;

import app.print.PrintingPreferences;
import app.transfer.BluetoothTransportBase;
import app.transfer.LpdTransport;

/**
 * Line printer daemon queue, lpd://host:port/queue.
 */
public class LpdPrinter extends ConnectionHolder {
    private final PrintingPreferences preferences;

    public LpdPrinter(String id, String uri, PrintingPreferences preferences) {
        super(id, "LPD", uri);
        this.preferences = preferences;
    }

    @Override
    protected BluetoothTransportBase createTransport() {
        // Cached by getTransport, so one holder shares one transport.
        return new LpdTransport(id, connectionString, preferences);
    }
}
