/*
 * Declares a driver for Datamax O'Neil microFlash printers. getPrinters lists two fixed entries,
 * detectPrinters turns discovered capabilities into at most one scored entry, and createFilter
 * builds an EscPageDriver job for any printer name that contains this driver's name.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.EscPageDriver;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.List;

public class DatamaxDriver extends PrinterDriver {

    @Override
    public List<DriverEntry> getPrinters() {
        List<DriverEntry> out = new ArrayList<>();
        out.add(new DriverEntry(name, name, "Datamax_O'Neil microFlash 4t/4te"));
        out.add(new DriverEntry(name, name, "Generic Datamax_O'Neil microFlash"));
        return out;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        List<DriverEntry> out = new ArrayList<>();
        if (capabilities.containsKeyword("datamax")) {
            // A "4t" keyword selects the specific model with score 0. Otherwise the generic entry
            // is offered with score 2, so any device reporting "datamax" yields exactly one entry.
            if (capabilities.containsKeyword("4t"))
                out.add(new DriverEntry(name, name, "Datamax_O'Neil microFlash 4t/4te", 0));
            else
                out.add(new DriverEntry(name, name, "Generic Datamax_O'Neil microFlash", 2));
        }
        return out;
    }

    public DatamaxDriver(PrinterSettings s, PrintingPreferences o) {
        super("internal|||generic_datamax", s, o);
    }

    @Override
    public PrintJob2 createFilter(String name, String uuid, BluetoothTransportBase transport) {
        // Null means the name does not contain "internal|||generic_datamax".
        return name.contains(this.name) ? new EscPageDriver(this, name, uuid, settings, options, transport) : null;
    }
}
