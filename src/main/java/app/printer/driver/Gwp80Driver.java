/*
 * Declares a single-model driver for the GWP-80 mini printer. It lists one entry, detects it with
 * score 0 from the "gwp-80" keyword, and renders jobs through Gwp80Instance.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.Gwp80Instance;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Gwp80Driver extends PrinterDriver {

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        List<DriverEntry> out = new ArrayList<>();
        if (capabilities.containsKeyword("gwp-80"))
            out.add(new DriverEntry(name, name, "GWP-80 Mini Printer", 0));
        return out;
    }

    public Gwp80Driver(PrinterSettings s, PrintingPreferences o) {
        super("internal|||generic_gwp80", s, o);
    }

    @Override
    public List<DriverEntry> getPrinters() {
        // Collections.singletonList is immutable, so callers cannot add to this list, unlike the
        // ArrayList detectPrinters returns.
        return Collections.singletonList(new DriverEntry(name, name, "GWP-80 Mini Printer"));
    }

    @Override
    public PrintJob2 createFilter(String name, String uuid, BluetoothTransportBase transport) {
        return name.contains(this.name) ? new Gwp80Instance(this, name, uuid, settings, options, transport) : null;
    }
}
