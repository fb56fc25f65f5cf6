/*
 * Lists and detects Kodak inkjets that use OPL, in two variants that differ only in the second
 * DriverEntry argument: the driver name with 'gziptok' appended, or the bare name. Detection adds
 * specific models when the capabilities start with 'kodak'. It adds both generic entries whenever
 * the device reports OPL, whatever the brand. createFilter builds a KodakOplPrintJob for any URI
 * containing the driver name.
 */
package app.printer.driver;

import java.util.ArrayList;
import java.util.List;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import job.KodakOplPrintJob;
import printer.driver.PrintJob2;

public class KodakOplDriver extends PrinterDriver
{
    /**
     * Models here are emitted with the 'gziptok' identifier; those in kodakJbigModels use the bare
     * driver name.
     */
    private static final String[] kodakGziptokModels = new String[]{
        "ESP 1.2", "ESP 3.2", "ESP C110", "ESP C115", "ESP C310", "ESP C315",
        "ESP Office 2150 Series", "ESP Office 2170 Series", "ESP Office 4100 Series", "ESP Office 6100 Series",
        "HERO 2.2", "HERO 3.1", "HERO 4.2", "HERO 5.1", "HERO 6.1", "HERO 7.1", "HERO 9.1",
    };
    private static final String[] kodakJbigModels = new String[]{
        "5100", "5300", "5500", "ESP 3200 Series", "ESP 3", "ESP 5200 Series", "ESP 5", "ESP 7200 Series",
        "ESP 7", "ESP 9200 Series", "ESP 9",
    };

    public KodakOplDriver( PrinterSettings settings, PrintingPreferences pref )
    {
        super("internal|||generic_opl", settings, pref);
    }

    @Override
    public List<DriverEntry> getPrinters()
    {
        // The order is fixed: gziptok models, their generic entry, then jbig models, then their
        // generic entry.
        ArrayList<DriverEntry> result = new ArrayList<>();
        // The loop variable shadows the inherited name field, so this.name is needed to get the
        // driver name.
        for (String name : kodakGziptokModels) {
            result.add(new DriverEntry(this.name, this.name + "gziptok", "KODAK " + name));
        }
        result.add(new DriverEntry(this.name, this.name + "gziptok", "Generic KODAK OPL (gziptok)"));
        for (String name : kodakJbigModels) {
            result.add(new DriverEntry(this.name, this.name, "KODAK " + name));
        }
        result.add(new DriverEntry(this.name, this.name, "Generic KODAK OPL (jbig)"));
        return result;
    }

    /**
     * @return a list of printers that match the detected capabilities
     */
    @Override
    public List<DriverEntry> detectPrinters( PrinterCapabilities printerCaps )
    {
        ArrayList<DriverEntry> result = new ArrayList<>();
        if (printerCaps.startsWithTerm("kodak")) {
            for (String model : kodakGziptokModels) {
                // Every '0' is removed before the keyword test. For example, 'ESP Office 2150
                // Series' is searched for as 'ESP Office 215 Series' and '5100' as '51'. Names
                // without zeros, such as 'HERO 2.2', are unchanged.
                if (printerCaps.containsKeyword(model.replace("0", ""))) {
                    result.add(new DriverEntry(this.name, this.name + "gziptok", "KODAK " + model, 0));
                }
            }
            for (String model : kodakJbigModels) {
                if (printerCaps.containsKeyword(model.replace("0", ""))) {
                    result.add(new DriverEntry(this.name, this.name, "KODAK " + model, 0));
                }
            }
        }

        // This test is not nested under the brand check, so a non-Kodak device that reports OPL
        // still gets both generic entries, tagged 2, while specific models carry 0.
        if (printerCaps.supportsLanguageOrCommand("application/vnd.ek-opl", "opl")) {
            result.add(new DriverEntry(this.name, this.name + "gziptok", "Generic KODAK OPL (gziptok)", 2));
            result.add(new DriverEntry(this.name, this.name, "Generic KODAK OPL (jbig)", 2));
        }

        return result;
    }

    /**
     * @return an appropriate printjob for the URI, or null if the URI is not compatible
     */
    @Override
    public PrintJob2 createFilter( String uri, String deviceClass, BluetoothTransportBase transport)
    {
        // This is a substring test against internal|||generic_opl. The gziptok identifier begins
        // with that name, so a URI holding either identifier passes.
        if (!uri.contains(name)) {
            return null; // unknown URI
        }
        return new KodakOplPrintJob(this, uri, deviceClass, settings, options, transport);
    }
}
