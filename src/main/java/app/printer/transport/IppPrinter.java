/*
 * Ties an IPP printer id to its URI and builds an HttpIppTransport from them and the printing
 * preferences the first time ConnectionHolder.getTransport asks.
 */
package app.printer.transport;

import app.print.PrintingPreferences;
import app.transfer.BluetoothTransportBase;
import app.transfer.HttpIppTransport;

/**
 * IPP over HTTP, ipp://host:port/path.
 */
public class IppPrinter extends ConnectionHolder {
    private final PrintingPreferences preferences;

    public IppPrinter(String id, String uri, PrintingPreferences preferences) {
        super(id, "IPP", uri);
        this.preferences = preferences;
    }

    @Override
    protected BluetoothTransportBase createTransport() {
        // Cached by getTransport, so one holder shares one transport.
        return new HttpIppTransport(id, connectionString, preferences);
    }
}
