/*
 * Describes a Bluetooth printer by id and device address and, on the first
 * ConnectionHolder.getTransport call, builds a BluetoothTransport from those plus the service
 * UUID, the secure flag and the Android context.
 */
package app.printer.transport;

import android.content.Context;

import java.util.UUID;

import app.transfer.BluetoothTransport;
import app.transfer.BluetoothTransportBase;

/**
 * A Bluetooth RFCOMM printer; the connection string is its device address.
 */
public class BluetoothPrinter extends ConnectionHolder {
    /**
     * Shared default for the mode argument, taken from BluetoothTransport.
     */
    public static final UUID DEFAULT_MODE = BluetoothTransport.SPP_UUID;

    private final UUID mode;
    /**
     * Not read here; passed to the transport unchanged.
     */
    private final boolean secure;
    private final Context context;

    public BluetoothPrinter(String id, String address, UUID mode, boolean secure, Context context) {
        super(id, "Bluetooth", address);
        this.mode = mode;
        this.secure = secure;
        this.context = context;
    }

    @Override
    protected BluetoothTransportBase createTransport() {
        return new BluetoothTransport(id, connectionString, mode, secure, context);
    }
}
