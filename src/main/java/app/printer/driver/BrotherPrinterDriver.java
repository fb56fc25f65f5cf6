/*
 * Offers Brother portable and label printers, matched by model name, and prints them through
 * EscPosRasterPrinter. Every entry shares one id, the inherited name, so only the display string
 * tells entries apart. createFilter accepts any id containing that name.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.EscPosRasterPrinter;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.List;

public class BrotherPrinterDriver extends PrinterDriver {

	public BrotherPrinterDriver(PrinterSettings printerSettings, PrintingPreferences printerOptions) {
		super("internal|||brother_pjmw", printerSettings, printerOptions);
	} // end Constructor

	/**
	 * Exact model names, used both to build the catalogue and as keywords during detection; adding
	 * a model here adds it to both.
	 */
	private static final String[] brotherModels = new String[] {
			"PJ-622", "PJ-623", "PJ-662", "PJ-663", "PJ-722",
			"PJ-723", "PJ-762", "PJ-763", "PJ-763MFi", "PJ-773",
			"MW-120", "MW-140BT", "MW-145BT", "MW-260",
			"RJ-3050", "RJ-4030", "RJ-4030B", "RJ-4040",
			"QL-710W", "QL-720NW", "QL-1060N"
	};

	@Override
	public List<DriverEntry> getPrinters() {
		List<DriverEntry> list = new ArrayList<>();
		for (String model : brotherModels) {
			list.add(new DriverEntry(name, name, "Brother " + model));
		}
		// One generic family entry per series prefix is appended after the per-model ones.
		list.add(new DriverEntry(name, name, "Generic Brother PJ"));
		list.add(new DriverEntry(name, name, "Generic Brother MW"));
		list.add(new DriverEntry(name, name, "Generic Brother RJ"));
		list.add(new DriverEntry(name, name, "Generic Brother QL"));
		return list;
	}

	@Override
	public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
		List<DriverEntry> list = new ArrayList<>();
		// Nothing is detected unless the description starts with brother. Inside, exact models and
		// series prefixes are tested independently, so a PJ-722 can produce both its own entry at
		// level 0 and Generic Brother PJ at level 2.
		if (capabilities.startsWithTerm("brother")) {
			for (String model : brotherModels) if (capabilities.containsKeyword(model)) list.add(new DriverEntry(name, name, "Brother " + model, 0));
			if (capabilities.containsKeyword("pj-")) list.add(new DriverEntry(name, name, "Generic Brother PJ", 2));
			if (capabilities.containsKeyword("mw-")) list.add(new DriverEntry(name, name, "Generic Brother MW", 2));
			if (capabilities.containsKeyword("rj-")) list.add(new DriverEntry(name, name, "Generic Brother RJ", 2));
			if (capabilities.containsKeyword("ql-")) list.add(new DriverEntry(name, name, "Generic Brother QL", 2));
		}
		return list;
	} // end detectPrinters

	@Override
	public PrintJob2 createFilter(String modelName, String type, BluetoothTransportBase transport) {
		// Since every id here equals the name, any id from this driver passes.
		if (modelName.contains(name)) return new EscPosRasterPrinter(this, modelName, type, settings, options, transport);
		else return null;
	} // end createFilter

} // end BrotherPrinterDriver
