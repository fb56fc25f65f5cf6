/*
 * Returns the device's Bluetooth adapter. It asks the BluetoothManager system service first and
 * falls back to BluetoothAdapter.getDefaultAdapter when the service or its adapter is missing.
 */
package app.printer.details;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BluetoothAdapters {
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothAdapter adapter;
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        return adapter;
    }
}
