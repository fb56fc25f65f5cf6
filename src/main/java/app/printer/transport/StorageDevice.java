/*
 * Describes a Wi-Fi Direct printer by id and peer MAC address and builds a
 * WifiDirectPrinterTransport from those plus the Android context and printing preferences when
 * ConnectionHolder.getTransport first asks.
 */
package app.printer.transport;

import android.content.Context;

import app.print.PrintingPreferences;
import app.transfer.BluetoothTransportBase;
import app.transfer.WifiDirectPrinterTransport;

/**
 * A Wi-Fi Direct printer; the connection string is the peer's MAC address.
 */
public class StorageDevice extends ConnectionHolder {
    private final Context context;
    private final PrintingPreferences preferences;

    /**
     * The argument order differs from the other holders: context and preferences come first, then
     * the id and MAC.
     */
    public StorageDevice(Context context, PrintingPreferences preferences, String id, String mac) {
        super(id, "WiFi Direct", mac);
        this.context = context;
        this.preferences = preferences;
    }

    @Override
    protected BluetoothTransportBase createTransport() {
        return new WifiDirectPrinterTransport(id, connectionString, context, preferences);
    }
}
