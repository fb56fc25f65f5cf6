/*
 * Covers Panasonic lasers with one KX-MB series entry and one generic entry under
 * internal|||generic_panasonic_jbig, and prints through PclDriver2.
 */
package app.printer.driver;

import java.util.ArrayList;
import java.util.List;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.PclDriver2;
import printer.driver.PrintJob2;

public class PanasonicJbigDriver extends PrinterDriver
{
    public PanasonicJbigDriver( PrinterSettings settings, PrintingPreferences pref )
    {
        super("internal|||generic_panasonic_jbig", settings, pref);
    }

    @Override
    public List<DriverEntry> getPrinters()
    {
        ArrayList<DriverEntry> result = new ArrayList<>();
        result.add(new DriverEntry(name, name, "Panasonic Laser KX-MB Series"));
        result.add(new DriverEntry(name, name, "Generic Panasonic Laser"));
        return result;
    }

    /**
     * @return a list of printers that match the detected capabilities
     */
    @Override
    public List<DriverEntry> detectPrinters( PrinterCapabilities printerCaps )
    {
        ArrayList<DriverEntry> result = new ArrayList<>();
        // Nothing is returned unless the caps start with 'panasonic'. The series entry (0) is
        // added only when the keyword 'kx-mb' is present, and the generic entry (2) is added in
        // any case, so a Panasonic device yields one or two entries.
        if (printerCaps.startsWithTerm("panasonic")) {
            if (printerCaps.containsKeyword("kx-mb")) {
                result.add(new DriverEntry(name, name, "Panasonic Laser KX-MB Series", 0));
            }
            result.add(new DriverEntry(name, name, "Generic Panasonic Laser", 2));
        }
        return result;
    }

    /**
     * @return an appropriate printjob for the URI, or null if the URI is not compatible
     */
    @Override
    public PrintJob2 createFilter( String uri, String deviceClass, BluetoothTransportBase transport)
    {
        // A URI lacking the driver name yields null rather than a job.
        if (!uri.contains(name)) {
            return null; // unknown URI
        }
        return new PclDriver2(this, uri, deviceClass, settings, options, transport);
    }
}
