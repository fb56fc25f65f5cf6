/*
 * Lists six Ricoh models and a generic one under internal|||generic_ricoh_jbig, detects them when
 * the capabilities start with 'ricoh', and prints through RicohJbigPrintJob.
 */
package app.printer.driver;

import java.util.ArrayList;
import java.util.List;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.PrintJob2;
import job.RicohJbigPrintJob;

public class RicohJbigDriver extends PrinterDriver
{
    /**
     * Display names are these strings with 'Ricoh ' in front. Detection searches for the strings
     * as stored, e.g. 'SP 111 DDST', without that prefix.
     */
    private static final String[] ricohModels = new String[]{
        "Aficio SP 100", "Aficio SP 111", "Aficio SP 204", "SP 111 DDST", "SP 111SU DDST", "SP 213w"
    };

    public RicohJbigDriver( PrinterSettings settings, PrintingPreferences pref )
    {
        super("internal|||generic_ricoh_jbig", settings, pref);
    }

    @Override
    public List<DriverEntry> getPrinters()
    {
        ArrayList<DriverEntry> result = new ArrayList<>();
        // The loop variable shadows the inherited name field, so this.name is required for the
        // driver name.
        for (String name : ricohModels) {
            result.add(new DriverEntry(this.name, this.name, "Ricoh " + name));
        }
        result.add(new DriverEntry(this.name, this.name, "Generic Ricoh"));
        return result;
    }

    /**
     * @return a list of printers that match the detected capabilities
     */
    @Override
    public List<DriverEntry> detectPrinters( PrinterCapabilities printerCaps )
    {
        ArrayList<DriverEntry> result = new ArrayList<>();
        // If the brand matches, every listed model found as a keyword is tagged 0, and the generic
        // entry (2) is added last even when none is found.
        if (printerCaps.startsWithTerm("ricoh")) {
            for (String name : ricohModels) {
                if (printerCaps.containsKeyword(name)) {
                    result.add(new DriverEntry(this.name, this.name, "Ricoh " + name, 0));
                }
            }
            result.add(new DriverEntry(this.name, this.name, "Generic Ricoh", 2));
        }
        return result;
    }

    /**
     * @return an appropriate printjob for the URI, or null if the URI is not compatible
     */
    @Override
    public PrintJob2 createFilter( String uri, String deviceClass, BluetoothTransportBase transport)
    {
        // A URI without the driver name gets null and no job is built.
        if (!uri.contains(name)) {
            return null; // unknown URI
        }
        return new RicohJbigPrintJob(this, uri, deviceClass, settings, options, transport);
    }
}
