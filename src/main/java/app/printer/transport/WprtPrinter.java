/*
 * Ties a WS-Print printer id to its URI and builds a WsdPrinterTransport from them and the
 * printing preferences the first time ConnectionHolder.getTransport asks.
 */
package app.printer.transport;

import app.print.PrintingPreferences;
import app.transfer.BluetoothTransportBase;
import app.transfer.WsdPrinterTransport;

/**
 * WS-Print (SOAP over HTTP), wprt://host:port/path.
 */
public class WprtPrinter extends ConnectionHolder {
    private final PrintingPreferences preferences;

    public WprtPrinter(String id, String uri, PrintingPreferences preferences) {
        super(id, "WPRT", uri);
        this.preferences = preferences;
    }

    @Override
    protected BluetoothTransportBase createTransport() {
        // Cached by getTransport, so one holder shares one transport.
        return new WsdPrinterTransport(id, connectionString, preferences);
    }
}
