/*
 * Offers Canon UFR II laser printers, built through RasterDriver, with id suffixes such as dpi400,
 * nonduplex and capt appended directly to the name. Detection is one if/else chain on the
 * description prefix, so at most one branch contributes. createFilter accepts any id containing
 * the name.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.PrintJob2;
import printer.driver.RasterDriver;

import java.util.ArrayList;
import java.util.List;

public class CanonUfrDriver extends PrinterDriver {

	public CanonUfrDriver(PrinterSettings printerSettings, PrintingPreferences printerOptions) {
		super("internal|||generic_bjnp_ufr", printerSettings, printerOptions);
	} // end Constructor

	@Override
	public List<DriverEntry> getPrinters() {
		List<DriverEntry> list = new ArrayList<>();
		// The suffixes combine options: MF3010 joins dpi400 and nonduplex, and LBP6030 adds capt
		// to that.
		list.add(new DriverEntry(name, name + "dpi400_nonduplex", "Canon MF3010"));
		list.add(new DriverEntry(name, name + "dpi400_nonduplex_capt", "Canon LBP6030"));
		list.add(new DriverEntry(name, name + "plus", "Generic Canon UFR II Plus"));
		list.add(new DriverEntry(name, name, "Generic Canon Laser (UFR II) 600x600"));
		list.add(new DriverEntry(name, name + "dpi400", "Generic Canon Laser (UFR II) 600x400"));
		list.add(new DriverEntry(name, name + "capt", "Generic Canon Laser (UFR II) 600x600 CAPT"));
		list.add(new DriverEntry(name, name + "dpi400_capt", "Generic Canon Laser (UFR II) 600x400 CAPT"));
		return list;
	} // end getPrinters

	@Override
	public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
		List<DriverEntry> list = new ArrayList<>();
		// Order matters here. canon mf3010 must be tested before the broader canon mf, or an
		// MF3010 would land in the generic branch and get four level 2 entries instead of one
		// level 0 entry.
		if (capabilities.startsWithTerm("canon mf3010")) {
			list.add(new DriverEntry(name, name + "dpi400_nonduplex", "Canon MF3010", 0));
		} else if (capabilities.startsWithTerm("canon lbp6030")) {
			list.add(new DriverEntry(name, name + "dpi400_nonduplex_capt", "Canon LBP6030", 0));
		} else if (capabilities.startsWithTerm("canon generic plus ufr")) {
			// The Plus entry is level 1, between the exact models at 0 and the generic fallbacks
			// at 2.
			list.add(new DriverEntry(name, name + "plus", "Generic Canon UFR II Plus", 1));
		} else if (capabilities.startsWithTerm("canon mf") || capabilities.supportsCommand("ufr")) {
			list.add(new DriverEntry(name, name, "Generic Canon Laser (UFR II) 600x600", 2));
			list.add(new DriverEntry(name, name + "dpi400", "Generic Canon Laser (UFR II) 600x400", 2));
			list.add(new DriverEntry(name, name + "capt", "Generic Canon Laser (UFR II) 600x600 CAPT", 2));
			list.add(new DriverEntry(name, name + "dpi400_capt", "Generic Canon Laser (UFR II) 600x400 CAPT", 2));
		}
		return list;
	} // end detectPrinters

	@Override
	public PrintJob2 createFilter(String modelName, String type, BluetoothTransportBase transport) {
		if (modelName.contains(name)) return new RasterDriver(this, modelName, type, settings, options, transport);
		else return null;
	} // end createFilter
	
} // end CanonUfrDriver
