/*
 * Declares the driver for HP Sprocket devices. One generic entry is listed and, when the
 * "sprocket" keyword is present, detected with score 2. Jobs are StorageDevice instances that also
 * receive the Context stored at construction.
 */
package app.printer.driver;

import android.content.Context;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.StorageDevice;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SprocketDriver extends PrinterDriver {

    /**
     * Held only so createFilter can pass it to each StorageDevice.
     */
    private final Context context;

    public SprocketDriver(PrinterSettings s, PrintingPreferences o, Context aContext) {
        super("internal|||generic_sprocket", s, o);
        this.context = aContext;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        List<DriverEntry> out = new ArrayList<>();
        if (capabilities.containsKeyword("sprocket"))
            out.add(new DriverEntry(name, name, "Generic HP Sprocket", 2));
        return out;
    }

    @Override
    public List<DriverEntry> getPrinters() {
        // An immutable single-entry list that callers cannot modify.
        return Collections.singletonList(new DriverEntry(name, name, "Generic HP Sprocket"));
    }

    @Override
    public PrintJob2 createFilter(String name, String uuid, BluetoothTransportBase transport) {
        return name.contains(this.name) ?
                new StorageDevice(this, name, uuid, settings, options, transport, context) : null;
    }
}
