/*
 * Declares a single-entry driver for Eltron mobile printers using EPL, whose jobs are rendered by
 * TsplDriver. detectPrinters offers the generic entry with score 2 only when the capabilities
 * start with the term "eltron".
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.PrintJob2;
import printer.driver.TsplDriver;

import java.util.ArrayList;
import java.util.List;

public class EltronEplDriver extends PrinterDriver {

    @Override
    public List<DriverEntry> getPrinters() {
        List<DriverEntry> out = new ArrayList<>();
        out.add(new DriverEntry(name, name, "Generic Eltron mobile printer (EPL)"));
        return out;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        List<DriverEntry> out = new ArrayList<>();
        if (capabilities.startsWithTerm("eltron")) {
            out.add(new DriverEntry(name, name, "Generic Eltron mobile printer (EPL)", 2));
        }
        return out;
    }

    public EltronEplDriver(PrinterSettings s, PrintingPreferences o) {
        super("internal|||generic_eltron_epl", s, o);
    }

    @Override
    public PrintJob2 createFilter(String name, String uuid, BluetoothTransportBase transport) {
        // The check uses contains rather than equals, so any name embedding
        // "internal|||generic_eltron_epl" selects this driver; any other name yields null.
        return name.contains(this.name) ? new TsplDriver(this, name, uuid, settings, options, transport) : null;
    }
}
