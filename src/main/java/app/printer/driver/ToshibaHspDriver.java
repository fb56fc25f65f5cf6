/*
 * Supports two thermal resolutions through RasterPrinter, encoding the resolution as an r180 or
 * r203 suffix on the device identifier. Each resolution has one named model entry and one generic
 * entry, listed with the same identifier.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.PrintJob2;
import printer.driver.RasterPrinter;

import java.util.ArrayList;
import java.util.List;

/**
 * Driver definition for Toshiba HSP (TRST) printers.
 */
public class ToshibaHspDriver extends PrinterDriver {
    /**
     * Each table holds a model name and its series code, and containsAny matches either one, so
     * detection works from whichever the printer reports.
     */
    private static final String[] TRST_P1X_MODELS= new String[] { "HSP150", "TRST-P1X" };
    private static final String[] TRST_P2X_MODELS= new String[] { "HSP100", "TRST-P2X" };

    public ToshibaHspDriver(PrinterSettings settings, PrintingPreferences options) {
        super("internal|||generic_toshiba_hsp", settings, options);
    }

    @Override
    public List<DriverEntry> getPrinters() {
        List<DriverEntry> entries= new ArrayList<>();
        entries.add(new DriverEntry(name, name + "r180", "Toshiba HSP150 (TRST-P1X)"));
        entries.add(new DriverEntry(name, name + "r203", "Toshiba HSP100 (TRST-P2X)"));
        entries.add(new DriverEntry(name, name + "r180", "Generic Toshiba HSP (180x180)"));
        entries.add(new DriverEntry(name, name + "r203", "Generic Toshiba HSP (203x203)"));
        return entries;
    }

    @Override
    public PrintJob2 createFilter(String deviceName, String localPath, BluetoothTransportBase transport) {
        return deviceName.contains(name) ?
                new RasterPrinter(this, deviceName, localPath, settings, options, transport)
                : null;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        List<DriverEntry> result= new ArrayList<>();

        // Named models are detected without any vendor prefix check, unlike the generic pair
        // below. Both tables are checked, so a printer matching both gets both resolutions at
        // score 0.
        if (capabilities.containsAny(TRST_P1X_MODELS)) {
            // Toshiba HSP150 180x180
            result.add(new DriverEntry(name, name + "r180", "Toshiba HSP150 (TRST-P1X)", 0));
        }

        if (capabilities.containsAny(TRST_P2X_MODELS)) {
            // Toshiba HSP100 203x203
            result.add(new DriverEntry(name, name + "r203", "Toshiba HSP100 (TRST-P2X)", 0));
        }

        // With the vendor prefix, both generic resolutions are offered at score 2 whatever matched
        // above, so the choice of resolution stays open for unknown models.
        if (capabilities.startsWithTerm("toshiba")) {
            // Generic variants, including unknown Toshiba HSP series
            result.add(new DriverEntry(name, name + "r180", "Generic Toshiba HSP (180x180)", 2));
            result.add(new DriverEntry(name, name + "r203", "Generic Toshiba HSP (203x203)", 2));
        }
        return result;
    }
}
