/*
 * Declares the Fujitsu mobile printer driver, which renders through EscPosDriver2. Models are
 * split by paper width: names from fujitsu2inchModels get the "2inch" suffix and those from
 * fujitsu3inchModels get "3inch", so the width travels in the driver name handed to createFilter.
 * Adding a model to either array adds it both to the full list and to detection.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.EscPosDriver2;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.List;

public class FujitsuDriver extends PrinterDriver {

    /**
     * The suffix is appended with no separator, giving for example
     * "internal|||generic_fujitsu2inch".
     */
    private static final String[] fujitsu2inchModels = new String[] { "FTP-628" };
    private static final String[] fujitsu3inchModels = new String[] { "FTP-638" };

    @Override
    public List<DriverEntry> getPrinters() {
        List<DriverEntry> out = new ArrayList<>();
        for (String model : fujitsu2inchModels)
            out.add(new DriverEntry(name, name + "2inch", "Fujitsu " + model));
        for (String model : fujitsu3inchModels)
            out.add(new DriverEntry(name, name + "3inch", "Fujitsu " + model));
        out.add(new DriverEntry(name, name + "2inch", "Generic Fujitsu mobile printer (2 inch)"));
        out.add(new DriverEntry(name, name + "3inch", "Generic Fujitsu mobile printer (3 inch)"));
        return out;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        List<DriverEntry> out = new ArrayList<>();
        // Only devices whose terms start with "fujitsu" are considered. For those, both generic
        // width entries are always added with score 2 after any matched models with score 0, so a
        // width can still be chosen when no model keyword matches.
        if (capabilities.startsWithTerm("fujitsu")) {
            for (String model : fujitsu2inchModels)
                if (capabilities.containsKeyword(model))
                    out.add(new DriverEntry(name, name + "2inch", "Fujitsu " + model, 0));
            for (String model : fujitsu3inchModels)
                if (capabilities.containsKeyword(model))
                    out.add(new DriverEntry(name, name + "3inch", "Fujitsu " + model, 0));
            out.add(new DriverEntry(name, name + "2inch", "Generic Fujitsu mobile printer (2 inch)", 2));
            out.add(new DriverEntry(name, name + "3inch", "Generic Fujitsu mobile printer (3 inch)", 2));
        }
        return out;
    }

    public FujitsuDriver(PrinterSettings s, PrintingPreferences o) {
        super("internal|||generic_fujitsu", s, o);
    }

    @Override
    public PrintJob2 createFilter(String name, String uuid, BluetoothTransportBase transport) {
        return name.contains(this.name) ? new EscPosDriver2(this, name, uuid, settings, options, transport) : null;
    }
}
