/*
 * Supplies PRT MPT-II and MPT-III entries plus a generic one under internal|||prt_mpt. It detects
 * them from capabilities that contain both 'prt' and 'mpt', and prints through DotMatrixPrinter.
 */
package app.printer.driver;

import java.util.ArrayList;
import java.util.List;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.DotMatrixPrinter;
import printer.driver.PrintJob2;

public class PrtMptDriver extends PrinterDriver
{
    private static final String[] prtModels = new String[]{"MPT-III", "MPT-II"};

    public PrtMptDriver( PrinterSettings settings, PrintingPreferences pref )
    {
        super("internal|||prt_mpt", settings, pref);
    }

    @Override
    public List<DriverEntry> getPrinters()
    {
        ArrayList<DriverEntry> result = new ArrayList<>();
        // The loop variable name hides the inherited field, hence this.name for the identifiers.
        for (String name : prtModels) {
            result.add(new DriverEntry(this.name, this.name, "PRT " + name));
        }
        result.add(new DriverEntry(this.name, this.name, "Generic PRT MPT"));
        return result;
    }

    /**
     * @return a list of printers that match the detected capabilities
     */
    @Override
    public List<DriverEntry> detectPrinters( PrinterCapabilities printerCaps )
    {
        ArrayList<DriverEntry> result = new ArrayList<>();
        // containsAll needs both terms but says nothing about their position, unlike the
        // startsWithTerm checks in the other drivers. Once it holds, the generic entry (2) is
        // always added after any matched models (0).
        if (printerCaps.containsAll("prt", "mpt")) {
            for (String name : prtModels) {
                if (printerCaps.containsKeyword(name)) {
                    result.add(new DriverEntry(this.name, this.name, "PRT " + name, 0));
                }
            }
            result.add(new DriverEntry(this.name, this.name, "Generic PRT MPT", 2));
        }
        return result;
    }

    /**
     * @return an appropriate printjob for the URI, or null if the URI is not compatible
     */
    @Override
    public PrintJob2 createFilter( String uri, String deviceClass, BluetoothTransportBase transport)
    {
        // Returns null when the URI lacks internal|||prt_mpt.
        if (!uri.contains(name)) {
            return null; // unknown URI
        }
        return new DotMatrixPrinter(this, uri, deviceClass, settings, options, transport);
    }
}
