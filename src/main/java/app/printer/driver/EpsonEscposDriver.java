/*
 * Declares the driver for Epson mobile ESC/POS printers, whose jobs run through
 * EpsonEscposInstance. Entries share the base name except TM-P20 and JP_A4, which add "_2in" and
 * "_a4". That suffix travels in the name later passed to createFilter.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.EpsonEscposInstance;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.List;

public class EpsonEscposDriver extends PrinterDriver {

    @Override
    public List<DriverEntry> getPrinters() {
        List<DriverEntry> out = new ArrayList<>();
        out.add(new DriverEntry(name, name, "Epson TM-P80"));
        out.add(new DriverEntry(name, name + "_2in", "Epson TM-P20"));
        out.add(new DriverEntry(name, name + "_a4", "JP_A4"));
        out.add(new DriverEntry(name, name, "Generic Epson mobile ESC/POS"));
        return out;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        // Each check is independent, so one device can yield several entries. A TM-P80 that also
        // reports "esc/pos" gets its model entry with score 0 plus the generic one with score 2.
        List<DriverEntry> out = new ArrayList<>();
        if (capabilities.containsKeyword("Epson TM-P80")) {
            out.add(new DriverEntry(name, name, "Epson TM-P80", 0));
        }
        if (capabilities.containsKeyword("Epson TM-P20")) {
            out.add(new DriverEntry(name, name + "_2in", "Epson TM-P20", 0));
        }
        if (capabilities.containsKeyword("JP_A4")) {
            out.add(new DriverEntry(name, name + "_a4", "JP_A4", 0));
        }
        if (capabilities.containsKeyword("esc/pos")) {
            out.add(new DriverEntry(name, name, "Generic Epson mobile ESC/POS", 2));
        }
        return out;
    }

    public EpsonEscposDriver(PrinterSettings s, PrintingPreferences o) {
        super("internal|||generic_escpos", s, o);
    }

    @Override
    public PrintJob2 createFilter(String name, String uuid, BluetoothTransportBase transport) {
        // Variant names such as "internal|||generic_escpos_2in" still contain the base name and
        // are accepted here.
        return name.contains(this.name) ? new EpsonEscposInstance(this, name, uuid, settings, options, transport) : null;
    }
}
