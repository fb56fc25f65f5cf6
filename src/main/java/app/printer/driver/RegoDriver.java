/*
 * Lists four Rego models and a generic entry under internal|||rego, detects them when the
 * capabilities start with 'rego', and prints through RollPaperDriver.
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
import printer.driver.RollPaperDriver;

public class RegoDriver extends PrinterDriver
{
    private static final String[] regoModels = new String[]{"RG-MLP80A", "RG-MDP58B", "RG-MTP58B", "RG-MTP80B"};

    public RegoDriver( PrinterSettings settings, PrintingPreferences pref )
    {
        super("internal|||rego", settings, pref);
    }

    @Override
    public List<DriverEntry> getPrinters()
    {
        ArrayList<DriverEntry> result = new ArrayList<>();
        // The loop variable shadows the inherited name field, so this.name supplies the
        // identifiers.
        for (String name : regoModels) {
            result.add(new DriverEntry(this.name, this.name, "Rego " + name));
        }
        result.add(new DriverEntry(this.name, this.name, "Generic Rego"));
        return result;
    }

    /**
     * @return a list of printers that match the detected capabilities
     */
    @Override
    public List<DriverEntry> detectPrinters( PrinterCapabilities printerCaps )
    {
        ArrayList<DriverEntry> result = new ArrayList<>();
        // Each model is searched for by its full code, e.g. 'RG-MTP58B'. The generic entry (2)
        // follows whenever the brand matches, so a Rego device with an unlisted code still gets
        // one entry.
        if (printerCaps.startsWithTerm("rego")) {
            for (String name : regoModels) {
                if (printerCaps.containsKeyword(name)) {
                    result.add(new DriverEntry(this.name, this.name, "Rego " + name, 0));
                }
            }
            result.add(new DriverEntry(this.name, this.name, "Generic Rego", 2));
        }
        return result;
    }

    /**
     * @return an appropriate printjob for the URI, or null if the URI is not compatible
     */
    @Override
    public PrintJob2 createFilter( String uri, String deviceClass, BluetoothTransportBase transport)
    {
        // Returns null when the URI does not contain internal|||rego.
        if (!uri.contains(name)) {
            return null; // unknown URI
        }
        return new RollPaperDriver(this, uri, deviceClass, settings, options, transport);
    }
}
