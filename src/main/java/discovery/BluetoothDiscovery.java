/*
 * Runs one Bluetooth printer search on its own thread: run() registers a receiver for found
 * devices and for the end of discovery, offers the bonded devices first, starts adapter discovery
 * and polls every 100 ms. Bonded and discovered devices both go through addPrinter, which guards
 * the shared printer list with its lock and sends the listener a copy after each addition.
 * onCancel, called from another thread, sets the stopped flag and interrupts the poll; once the
 * receiver is registered, a finally block cancels discovery and unregisters it before the single
 * onResult.
 */
package discovery;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import app.log.AnalyticsTracker;
import app.print.DiscoveryListener;
import app.print.OperationStatus;
import app.print.PrinterDriver;
import app.print.ResultCode;
import app.printer.details.BluetoothAdapters;
import app.printer.details.UserInfo;
import app.printer.discovery.BaseDiscovery;
import app.printer.job.Printer2;
import app.printer.transport.BluetoothPrinter;

/**
 * Lists the paired and the nearby Bluetooth printers (device class imaging or uncategorized) as
 * type-1 printers, until the adapter's discovery ends, the timeout passes, a requested id is found
 * or it is cancelled.
 */
public class BluetoothDiscovery extends BaseDiscovery {

    private final DiscoveryListener listener;
    /**
     * One-element array used both as the lock and as the cancel flag that run() checks on each
     * poll.
     */
    private final boolean[] stopped = new boolean[1];
    private final List<PrinterDriver> printers = new ArrayList<>();
    /**
     * Volatile because the receiver and addPrinter write these while run()'s loop reads them on
     * another thread.
     */
    private volatile boolean finished = false;
    private volatile boolean requestedFound = false;

    public BluetoothDiscovery(Context context, int timeout, DiscoveryListener listener, Set<String> ids) {
        super(context, timeout, ids);
        this.listener = listener;
    }

    @Override
    public void onCancel() {
        synchronized (stopped) {
            stopped[0] = true;
        }
        // Wakes run() from its sleep so the flag is seen without waiting out the 100 ms.
        interrupt();
    }

    @SuppressLint("MissingPermission")
    private void addPrinter(BluetoothDevice device) {
        // Printers report the imaging class; many small receipt printers report none.
        BluetoothClass deviceClass = device.getBluetoothClass();
        // A device reporting no class is kept; any major class other than imaging or uncategorized
        // is dropped.
        if (deviceClass != null && deviceClass.getMajorDeviceClass() != BluetoothClass.Device.Major.IMAGING
                && deviceClass.getMajorDeviceClass() != BluetoothClass.Device.Major.UNCATEGORIZED) {
            return;
        }
        String address = device.getAddress();
        if (ids != null && !ids.contains(address)) {
            return;
        }
        List<PrinterDriver> found;
        synchronized (printers) {
            // A device can come both from the bonded set and from discovery; the address check
            // adds it once.
            for (PrinterDriver p : printers) {
                if (((Printer2) p).ids.contains(address)) {
                    return;
                }
            }
            String name = device.getName() != null ? device.getName() : address;
            Printer2 printer = new Printer2(1);
            printer.addTransport(new BluetoothPrinter(address, address, BluetoothPrinter.DEFAULT_MODE, true, context));
            printer.ids.add(address);
            printer.online = true;
            printer.owner = new UserInfo();
            printer.owner.name = name;
            printer.model = name;
            printer.title = name;
            printer.description = address;
            printer.capabilities = new Hashtable<>();
            printers.add(printer);
            if (ids != null) {
                // With ids given, every kept device is a requested one, so the first match ends
                // the wait in run().
                requestedFound = true;
            }
            // The copy is handed over outside the lock, so the listener's list does not change
            // while later devices are added.
            found = new ArrayList<>(printers);
        }
        listener.printerFound(found);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void run() {
        BluetoothAdapter adapter = BluetoothAdapters.getBluetoothAdapter(context);
        if (adapter == null || !adapter.isEnabled()) {
            OperationStatus error = OperationStatus.DISCOVER_ERROR;
            error.setResultCode(ResultCode.ERROR_BLUETOOTH);
            listener.onResult(error);
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        addPrinter(device);
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    finished = true;
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
        OperationStatus result = OperationStatus.OK;
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    addPrinter(device);
                }
            }
            // If discovery cannot start, only bonded devices are reported and the wait is skipped.
            if (!adapter.startDiscovery()) {
                finished = true;
            }
            long start = System.currentTimeMillis();
            // timeout is compared with elapsed milliseconds.
            while (!finished && !requestedFound && System.currentTimeMillis() - start < timeout) {
                synchronized (stopped) {
                    if (stopped[0]) {
                        break;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt from onCancel is only logged; the stopped check on the next
                    // pass ends the loop.
                    AnalyticsTracker.logError(e);
                }
            }
        } catch (SecurityException e) {
            AnalyticsTracker.logError(e);
            result = OperationStatus.DISCOVER_ERROR;
            ResultCode.ERROR_BLUETOOTH.setMessage(e.getMessage());
            result.setResultCode(ResultCode.ERROR_BLUETOOTH);
        } finally {
            try {
                adapter.cancelDiscovery();
            } catch (SecurityException e) {
                AnalyticsTracker.logError(e);
            }
            // In finally, so the receiver is removed even after a SecurityException.
            context.unregisterReceiver(receiver);
        }
        synchronized (stopped) {
            // A cancelled search reports CANCEL, replacing OK or an error.
            if (stopped[0]) {
                result = OperationStatus.CANCEL;
            }
        }
        listener.onResult(result);
    }
}
