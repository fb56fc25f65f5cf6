/*
 * Handles a single model, the PlanOn PrintStik, under internal|||planon_printstik, and prints
 * through ThermalRasterDriver2.
 */
package app.printer.driver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.PrintJob2;
import printer.driver.ThermalRasterDriver2;

public class PlanOnPrintStikDriver extends PrinterDriver
{
    public PlanOnPrintStikDriver( PrinterSettings settings, PrintingPreferences pref )
    {
        super("internal|||planon_printstik", settings, pref);
    }

    @Override
    public List<DriverEntry> getPrinters()
    {
        // singletonList returns an immutable one-element list, so callers cannot add to it.
        return Collections.singletonList(new DriverEntry(name, name, "PlanOn PrintStik"));
    }

    /**
     * @return a list of printers that match the detected capabilities
     */
    @Override
    public List<DriverEntry> detectPrinters( PrinterCapabilities printerCaps )
    {
        ArrayList<DriverEntry> result = new ArrayList<>();
        // Unlike the brand checks in the other drivers, this uses containsKeyword rather than
        // startsWithTerm, so 'planon' may appear anywhere. Four spellings of the product name are
        // accepted. There is no generic entry, so a PlanOn device matching none of these spellings
        // gets an empty list.
        if (printerCaps.containsKeyword("planon")) {
            if (printerCaps.containsAny("printstik", "printstick", "printerstik", "printerstick")) {
                result.add(new DriverEntry(name, name, "PlanOn PrintStik", 0));
            }
        }
        return result;
    }

    /**
     * @return an appropriate printjob for the URI, or null if the URI is not compatible
     */
    @Override
    public PrintJob2 createFilter( String uri, String deviceClass, BluetoothTransportBase transport)
    {
        // Returns null for URIs that do not contain the driver name.
        if (!uri.contains(name)) {
            return null; // unknown URI
        }
        return new ThermalRasterDriver2(this, uri, deviceClass, settings, options, transport);
    }
}
