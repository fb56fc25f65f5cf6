/*
 * Offers Canon CAPT laser printers, built through CupsRasterWriter, in three id variants: the name
 * alone, the name plus res6, and the name plus res6v3. Each suffix is appended without a
 * separator. createFilter accepts any of them because each contains the name.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.CupsRasterWriter;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.List;

public class CanonCaptDriver extends PrinterDriver {

	public CanonCaptDriver(PrinterSettings printerSettings, PrintingPreferences printerOptions) {
		super("internal|||generic_capt", printerSettings, printerOptions);
	} // end Constructor

	@Override
	public List<DriverEntry> getPrinters() {
		List<DriverEntry> list = new ArrayList<>();
		list.add(new DriverEntry(name, name, "Canon LBP2900"));
		// Each known model shares its id with the generic entry of the same variant; for example,
		// LBP6000 and the 600x600 generic both use name + res6.
		list.add(new DriverEntry(name, name + "res6", "Canon LBP6000"));
		list.add(new DriverEntry(name, name + "res6v3", "Canon LBP6200"));
		list.add(new DriverEntry(name, name, "Generic Canon LBP (CAPT) 600x400"));
		list.add(new DriverEntry(name, name + "res6", "Generic Canon LBP (CAPT) 600x600"));
		list.add(new DriverEntry(name, name + "res6v3", "Generic Canon LBP (CAPT) 600x600 v3"));
		return list;
	} // end getPrinters

	@Override
	public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
		List<DriverEntry> list = new ArrayList<>();
		// Either a canon lbp description prefix or a reported capt command enables detection.
		if (capabilities.startsWithTerm("canon lbp") || capabilities.supportsCommand("capt")) {
			// The model checks are exclusive. A known model yields a single level 0 entry, and
			// only when none matches are all three generic variants offered at level 2.
			if (capabilities.containsKeyword("lbp2900")) {
				list.add(new DriverEntry(name, name, "Canon LBP2900", 0));
			} else if (capabilities.containsKeyword("lbp6000")) {
				list.add(new DriverEntry(name, name + "res6", "Canon LBP6000", 0));
			} else if (capabilities.containsKeyword("lbp6200")) {
				list.add(new DriverEntry(name, name + "res6v3", "Canon LBP6200", 0));
			} else {
				list.add(new DriverEntry(name, name, "Generic Canon LBP (CAPT) 600x400", 2));
				list.add(new DriverEntry(name, name + "res6", "Generic Canon LBP (CAPT) 600x600", 2));
				list.add(new DriverEntry(name, name + "res6v3", "Generic Canon LBP (CAPT) 600x600 v3", 2));
			}
		}
		return list;
	} // end detectPrinters

	@Override
	public PrintJob2 createFilter(String modelName, String type, BluetoothTransportBase transport) {
		if (modelName.contains(name)) return new CupsRasterWriter(this, modelName, type, settings, options, transport);
		else return null;
	} // end createFilter

} // end CanonCaptDriver
