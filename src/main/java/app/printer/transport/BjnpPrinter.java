/*
 * Ties a BJNP printer id to its URI and builds an ActiveState transport from them and the printing
 * preferences, which supply that transport's timeouts.
 */
package app.printer.transport;

import app.print.PrintingPreferences;
import app.transfer.BluetoothTransportBase;
import app.transfer.ActiveState;

/**
 * Canon BJNP, bjnp://host:port.
 */
public class BjnpPrinter extends ConnectionHolder {
    private final PrintingPreferences preferences;

    public BjnpPrinter(String id, String uri, PrintingPreferences preferences) {
        super(id, "BJNP", uri);
        this.preferences = preferences;
    }

    @Override
    protected BluetoothTransportBase createTransport() {
        // Called at most once per holder, by ConnectionHolder.getTransport, which caches the
        // result.
        return new ActiveState(id, connectionString, preferences);
    }
}
