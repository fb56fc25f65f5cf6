/*
 * Declares the Epson ESC/P-R driver, whose printer list and detection come from the
 * "drv_escpr.dat" table, read through a DriverListParser built in the constructor. An anonymous
 * parser subclass adds extra model names for four table entries and extra scoring for generic
 * Epson entries. Everything else falls back to the base parser. Jobs are AssetDriver instances,
 * which also receive the stored Context.
 */
package app.printer.driver;

import android.content.Context;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.AssetDriver;
import printer.driver.PrintJob2;

import java.util.List;

public class EpsonEscprDriver extends PrinterDriver {

    private static final String[] epsonWf2010Models = new String[] { "Epson WF-2010" };
    private static final String[] epsonL355Models = new String[] {
        "Generic Epson L355", "Generic Epson L365", "Generic Epson L455",
        "Generic Epson L550", "Generic Epson L555", "Generic Epson L565"
    };
    private static final String[] epsonL1800Models = new String[] { "Generic Epson L1800" };
    private static final String[] epsonEt4750Models = new String[] { "Epson ET-4750" };

    /**
     * Kept only to hand to each AssetDriver in createFilter.
     */
    private final Context context;
    private final DriverListParser datTable;

    @Override
    public List<DriverEntry> getPrinters() {
        return datTable.readAllPrinters();
    }

    @Override
    public PrintJob2 createFilter(String name, String uuid, BluetoothTransportBase transport) {
        return name.contains(this.name) ?
            new AssetDriver(this, name, uuid, settings, options, transport, context) : null;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        return datTable.readMatchingPrinters(capabilities);
    }

    public EpsonEscprDriver(PrinterSettings s, PrintingPreferences o, Context context) {
        super("drv_escpr", s, o);
        this.context = context;
        // The table name and overrides are fixed here, and getPrinters and detectPrinters work
        // only through this parser.
        this.datTable = new PrinterDriver.DriverListParser(this, context, "drv_escpr.dat") {
            @Override
            String[] expandAliases(String printer) {
                if (printer.equals("Epson WF-2510 Series"))
                    return epsonWf2010Models;
                if (printer.equals("Generic Epson ESC/P-R"))
                    return epsonL355Models;
                if (printer.equals("Epson Stylus Photo 1400"))
                    return epsonL1800Models;
                if (printer.equals("EPSON ET-4550 Series"))
                    return epsonEt4750Models;
                return super.expandAliases(printer);
            }
            @Override
            int matchScore(String printer, PrinterCapabilities c) {
                if (printer.equals("Generic Epson ESC/P-R") && c.supportsCommand("escpr"))
                    return 1;
                if (printer.startsWith("Generic Epson ") && c.startsWithTerm("epson") &&
                        c.containsKeyword(printer.replace("Generic Epson ", "").replace("{x}", "")))
                    return 1;
                return super.matchScore(printer, c);
            }
        };
    }
}
