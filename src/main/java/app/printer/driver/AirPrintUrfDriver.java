/*
 * Maps a printer's reported capabilities to driver entries that all render through
 * PwgRasterWriter, and lists the same models for manual choice. Entry ids are the inherited name,
 * optionally followed by "|||" and a URF string. createFilter later receives such an id and builds
 * the writer only when the id contains the name.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.PrintJob2;
import printer.driver.PwgRasterWriter;

import java.util.ArrayList;
import java.util.List;

public class AirPrintUrfDriver extends PrinterDriver {

	public AirPrintUrfDriver(PrinterSettings printerSettings, PrintingPreferences printerOptions) {
		super("internal|||generic_urf", printerSettings, printerOptions);
	} // end AirPrintUrfDriver

	@Override
	public List<DriverEntry> getPrinters() {
		List<DriverEntry> list = new ArrayList<>();
		list.add(new DriverEntry(name, name, "Generic AirPrint (UNIRAST)"));
		// The Xerox entries get a fixed W8 suffix because getPrinters has no capabilities to read
		// a URF value from.
		list.add(new DriverEntry(name, name + "|||W8", "Generic Xerox Phaser 3020"));
		list.add(new DriverEntry(name, name, "Generic Canon TR7500"));
		list.add(new DriverEntry(name, name + "|||W8", "Generic Xerox WorkCentre 3025"));
		return list;
	} // end getPrinters

	@Override
	public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
		List<DriverEntry> list = new ArrayList<>();
		String urf = capabilities.getProperty("URF");
		// The two Xerox checks are independent, so a description naming both models yields two
		// entries. buildUrfName copies the reported URF, so URF "W8,SRGB24" gives name +
		// "|||W8,SRGB24".
		if (capabilities.containsKeyword("workcentre 3025")) list.add(new DriverEntry(name, buildUrfName(urf), "Generic Xerox WorkCentre 3025", getCapabilityLevel(capabilities)));
		if (capabilities.containsKeyword("phaser 3020")) list.add(new DriverEntry(name, buildUrfName(urf), "Generic Xerox Phaser 3020", getCapabilityLevel(capabilities)));
		if (capabilities.containsKeyword("canon tr7500")) list.add(new DriverEntry(name, name, "Generic Canon TR7500", getCapabilityLevel(capabilities)));
		else if (!urf.isEmpty()) list.add(new DriverEntry(name, name + "|||" + urf, "Generic AirPrint (UNIRAST)", getCapabilityLevel(capabilities)));
		return list;
	} // end detectPrinters

	private int getCapabilityLevel(PrinterCapabilities capabilities) {
		// Level 1 when the capabilities report enabled, otherwise 2.
		return capabilities.getEnabled() ? 1 : 2;
	} // end getCapabilityLevel

	private String buildUrfName(String urf) {
		// An empty URF falls back to W8, so the Xerox ids always carry a suffix.
		return name + "|||" + (urf.isEmpty() ? "W8" : urf);
	} // end buildUrfName

	@Override
	public PrintJob2 createFilter(String modelName, String type, BluetoothTransportBase transport) {
		// Every id produced here starts with the name, so it passes this check. A foreign id
		// returns null, which tells the caller this driver does not handle it.
		if (modelName.contains(name)) return new PwgRasterWriter(this, modelName, type, settings, options, transport);
		else return null;
	} // end createFilter

} // end AirPrintUrfDriver
