/*
 * Offers Canon inkjets printed via CanonBjnpRasterPrinter under two id variants: the bare name for
 * the BJRaster3 models and the name plus _gxxxx for the G series. Detection reads only
 * descriptions starting with canon and chooses the variant by keyword. createFilter accepts both
 * variants because each contains the name.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.CanonBjnpRasterPrinter;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.List;

public class CanonBjnpRasterDriver extends PrinterDriver {

	public CanonBjnpRasterDriver(PrinterSettings printerSettings, PrintingPreferences printerOptions) {
		super("internal|||generic_bjnp_raster", printerSettings, printerOptions);
	} // end Constructor

	@Override
	public List<DriverEntry> getPrinters() {
		List<DriverEntry> list = new ArrayList<>();
		list.add(new DriverEntry(name, name, "Canon MG2500 series"));
		list.add(new DriverEntry(name, name, "Canon MG3000 series"));
		list.add(new DriverEntry(name, name, "Canon PIXMA E410"));
		list.add(new DriverEntry(name, name, "Generic Canon Inject (BJRaster3)"));
		// The _gxxxx suffix separates the G series id from the plain one, so the printer built
		// from the id can tell them apart.
		list.add(new DriverEntry(name, name + "_gxxxx", "Canon G2000 series"));
		list.add(new DriverEntry(name, name + "_gxxxx", "Canon G2010 series"));
		list.add(new DriverEntry(name, name + "_gxxxx", "Canon PIXMA E414"));
		list.add(new DriverEntry(name, name + "_gxxxx", "Generic Canon Inject (G series)"));
		return list;
	}

	@Override
	public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
		List<DriverEntry> list = new ArrayList<>();
		if (capabilities.startsWithTerm("canon")) {
			// These three keyword tests are independent, so a description can collect several
			// entries before the chain below runs.
			if (capabilities.containsKeyword("e410")) list.add(new DriverEntry(name, name, "Canon PIXMA E410", 0));
			if (capabilities.containsKeyword("e414")) list.add(new DriverEntry(name, name + "_gxxxx", "Canon PIXMA E414", 0));
			if (capabilities.containsKeyword("mg3")) list.add(new DriverEntry(name, name, "Canon MG3000 series", 2));
			// The chain runs from specific to broad and stops at the first hit, so mg25 must
			// precede mg2, and g2000 and g2010 must precede the bare g. A description containing
			// mg2550 yields only Canon MG2500 series at level 0, not the BJRaster3 generic.
			if (capabilities.containsKeyword("mg25")) list.add(new DriverEntry(name, name, "Canon MG2500 series", 0));
			else if (capabilities.containsKeyword("mg2")) list.add(new DriverEntry(name, name, "Generic Canon Inject (BJRaster3)", 1));
			else if (capabilities.containsKeyword("g2000")) list.add(new DriverEntry(name, name + "_gxxxx", "Canon G2000 series", 0));
			else if (capabilities.containsKeyword("g2010")) list.add(new DriverEntry(name, name + "_gxxxx", "Canon G2010 series", 0));
			else if (capabilities.containsKeyword("g")) list.add(new DriverEntry(name, name + "_gxxxx", "Generic Canon Inject (G series)", 1));
		}
		return list;
	}

	@Override
	public PrintJob2 createFilter(String modelName, String type, BluetoothTransportBase transport) {
		if (modelName.contains(name)) return new CanonBjnpRasterPrinter(this, modelName, type, settings, options, transport);
		else return null;
	} // end createFilter

} // end CanonBjnpRasterDriver
