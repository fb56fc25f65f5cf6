/*
 * Offers five OKI ML models plus a generic entry, all using the internal|||generic_oki9pin
 * identifier for both identifier arguments. It builds DotMatrixDriver jobs for URIs that contain
 * that identifier. Detection only runs when the capabilities start with 'oki ml'.
 */
package app.printer.driver;

import java.util.ArrayList;
import java.util.List;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.DotMatrixDriver;
import printer.driver.PrintJob2;

public class OkiMl9PinDriver extends PrinterDriver
{
    private static final String[] okiMlModels = new String[]{
        "186","320","420","600","1120",
    };

    public OkiMl9PinDriver( PrinterSettings settings, PrintingPreferences pref )
    {
        super("internal|||generic_oki9pin", settings, pref);
    }

    @Override
    public List<DriverEntry> getPrinters()
    {
        ArrayList<DriverEntry> result = new ArrayList<>();
        // Display names are the bare model numbers with 'OKI ML ' in front, e.g. 'OKI ML 320'.
        for (String model : okiMlModels) {
            result.add(new DriverEntry(name, name, "OKI ML " + model));
        }
        result.add(new DriverEntry(name, name, "Generic OKI ML (9 pin dot matrix)"));
        return result;
    }

    /**
     * @return a list of printers that match the detected capabilities
     */
    @Override
    public List<DriverEntry> detectPrinters( PrinterCapabilities printerCaps )
    {
        ArrayList<DriverEntry> result = new ArrayList<>();
        // Once the brand matches, the generic entry (tagged 2) is always added, even if no model
        // number is found. Matched models are tagged 0. For example, caps containing '320' give
        // the OKI ML 320 entry followed by the generic one.
        if (printerCaps.startsWithTerm("oki ml")) {
            for (String model : okiMlModels) {
                // The keyword searched for is the bare number, without the 'OKI ML ' prefix.
                if (printerCaps.containsKeyword(model)) {
                    result.add(new DriverEntry(name, name, "OKI ML " + model, 0));
                }
            }
            result.add(new DriverEntry(name, name, "Generic OKI ML (9 pin dot matrix)", 2));
        }
        return result;
    }

    /**
     * @return an appropriate printjob for the URI, or null if the URI is not compatible
     */
    @Override
    public PrintJob2 createFilter( String uri, String deviceClass, BluetoothTransportBase transport)
    {
        // A URI without the driver name gets null instead of a job.
        if (!uri.contains(name)) {
            return null; // unknown URI
        }
        return new DotMatrixDriver(this, uri, deviceClass, settings, options, transport);
    }
}
