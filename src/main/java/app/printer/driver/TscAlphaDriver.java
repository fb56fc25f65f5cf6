/*
 * Offers TSC Alpha label printers, built through LabelCommandPrinter. The model array drives both
 * the catalogue and keyword detection, and every entry uses the bare name as id.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.LabelCommandPrinter;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.List;

public class TscAlphaDriver extends PrinterDriver {

	public TscAlphaDriver(PrinterSettings printerSettings, PrintingPreferences printerOptions) {
		super("internal|||tsc_alpha", printerSettings, printerOptions);
	} // end Constructor

	/**
	 * Adding a model here adds it to both getPrinters and detectPrinters.
	 */
	private static final String[] tscModels = new String[] {
			"Alpha-4L", "Alpha-3R", "Alpha-4R"
	};

	@Override
	public List<DriverEntry> getPrinters() {
		List<DriverEntry> list = new ArrayList<>();
		for (String model : tscModels) {
			list.add(new DriverEntry(name, name, "TSC " + model));
		}
		list.add(new DriverEntry(name, name, "Generic TSC"));
		return list;
	}

	@Override
	public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
		List<DriverEntry> list = new ArrayList<>();
		// Within a tsc description, each matching model is added at level 0 and Generic TSC is
		// always appended at level 2. Detection therefore returns either nothing or at least one
		// entry.
		if (capabilities.startsWithTerm("tsc")) {
			for (String model : tscModels) {
				if (capabilities.containsKeyword(model)) {
					list.add(new DriverEntry(name, name, "TSC " + model, 0));
				}
			}
			list.add(new DriverEntry(name, name, "Generic TSC", 2));
		}
		return list;
	}

	@Override
	public PrintJob2 createFilter(String modelName, String type, BluetoothTransportBase transport) {
		// All ids equal the name, so any entry from this driver passes.
		if (modelName.contains(name)) return new LabelCommandPrinter(this, modelName, type, settings, options, transport);
		else return null;
	} // end createFilter

} // end TscAlphaDriver
