/*
 * Offers a single generic Woosim entry, built through EpsonDriver, for both manual choice and
 * detection.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.EpsonDriver;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WoosimDriver extends PrinterDriver {

	public WoosimDriver(PrinterSettings printerSettings, PrintingPreferences printerOptions) {
		super("internal|||generic_woosim", printerSettings, printerOptions);
	} // end Constructor

	@Override
	public List<DriverEntry> getPrinters() {
		// singletonList is immutable, so unlike the other drivers' lists, a caller cannot add to
		// this one.
		return Collections.singletonList(new DriverEntry(name, name, "Generic Woosim"));
	}

	@Override
	public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
		List<DriverEntry> list = new ArrayList<>();
		// Only the woosim prefix is checked. A match gives the one generic entry at level 1;
		// otherwise the list is empty.
		if (capabilities.startsWithTerm("woosim")) {
			list.add(new DriverEntry(name, name, "Generic Woosim", 1));
		}
		return list;
	}

	@Override
	public PrintJob2 createFilter(String modelName, String type, BluetoothTransportBase transport) {
		// The only id is the name itself, which always passes this check.
		if (modelName.contains(name)) return new EpsonDriver(this, modelName, type, settings, options, transport);
		else return null;
	} // end createFilter

} // end WoosimDriver
