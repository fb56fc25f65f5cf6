/*
 * Offers Toshiba and TEC label printers, built through RasterLabelPrinter. Each entry id is the
 * name plus a suffix describing the model, such as its width, transfer mode and a resolution tag,
 * and createFilter receives only that id. Detection adds every exact model whose keyword appears,
 * then always adds the three generic widths.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.PrintJob2;
import printer.driver.RasterLabelPrinter;

import java.util.ArrayList;
import java.util.List;

public class ToshibaTpclDriver extends PrinterDriver {

	public ToshibaTpclDriver(PrinterSettings printerSettings, PrintingPreferences printerOptions) {
		super("internal|||generic_toshiba_tpcl", printerSettings, printerOptions);
	} // end Constructor

	@Override
	public List<DriverEntry> getPrinters() {
		List<DriverEntry> list = new ArrayList<>();
		// The suffix parts as they appear are a width in inches, an optional transfer, sp4 or sp6,
		// hs and an onlyNNN tag. The same suffix may serve several models.
		list.add(new DriverEntry(name, name + "2inch_only203", "Toshiba B-FP2D"));
		list.add(new DriverEntry(name, name + "3inch_only203", "Toshiba B-FP3D"));
		list.add(new DriverEntry(name, name + "4inch_only203", "Toshiba B-EP4D"));
		list.add(new DriverEntry(name, name + "4inch_transfer_sp4_only203", "Toshiba B-FV4"));
		list.add(new DriverEntry(name, name + "4inch_transfer_default_sp6_only203", "Toshiba BA400 Series"));
		list.add(new DriverEntry(name, name + "4inch_sp6_hs_only203", "Toshiba B-EXT4D2"));
		list.add(new DriverEntry(name, name + "4inch_transfer_sp6_hs_only203", "Toshiba B-EXT4T1-GS"));
		list.add(new DriverEntry(name, name + "4inch_transfer_sp6_hs_only305", "Toshiba B-EXT4T1-TS"));
		// B-EXT4T1-GS, B-EXT4T3 and B-EXT4T2-GS share one id, so a printer built from the id
		// cannot tell these models apart. The same holds for the two TS models sharing only305.
		list.add(new DriverEntry(name, name + "4inch_transfer_sp6_hs_only203", "Toshiba B-EXT4T3"));
		list.add(new DriverEntry(name, name + "4inch_transfer_sp6_hs_only203", "Toshiba B-EXT4T2-GS"));
		list.add(new DriverEntry(name, name + "4inch_transfer_sp6_hs_only305", "Toshiba B-EXT4T2-TS"));
		list.add(new DriverEntry(name, name + "4inch_transfer_sp6_hs_only600", "Toshiba B-EXT4T2-HS"));
		list.add(new DriverEntry(name, name + "2inch_transfer", "Generic Toshiba TPCL (2 inch)"));
		list.add(new DriverEntry(name, name + "3inch_transfer", "Generic Toshiba TPCL (3 inch)"));
		list.add(new DriverEntry(name, name + "4inch_transfer", "Generic Toshiba TPCL (4 inch)"));
		return list;
	} // end getPrinters

	@Override
	public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
		List<DriverEntry> list = new ArrayList<>();
		// There are three independent entry conditions. The tec term includes a trailing space as
		// passed to startsWithTerm.
		if (capabilities.startsWithTerm("toshiba") || capabilities.startsWithTerm("tec ") || capabilities.supportsCommand("tpcl")) {
			// Each model is tested on its own, so a description naming both B-EXT4T2-GS and
			// B-EXT4T2-TS yields both entries at level 0. The order of these tests only decides
			// the order of the list.
			if (capabilities.containsKeyword("B-FP2D")) list.add(new DriverEntry(name, name + "2inch_only203", "Toshiba B-FP2D", 0));
			if (capabilities.containsKeyword("B-FP3D")) list.add(new DriverEntry(name, name + "3inch_only203", "Toshiba B-FP3D", 0));
			if (capabilities.containsKeyword("B-EP4D")) list.add(new DriverEntry(name, name + "4inch_only203", "Toshiba B-EP4D", 0));
			if (capabilities.containsKeyword("B-FV4")) list.add(new DriverEntry(name, name + "4inch_transfer_sp4_only203", "Toshiba B-FV4", 0));
			if (capabilities.containsKeyword("ba4")) list.add(new DriverEntry(name, name + "4inch_transfer_default_sp6_only203", "Toshiba BA400 Series", 0));
			if (capabilities.containsKeyword("B-EXT4D2")) list.add(new DriverEntry(name, name + "4inch_sp6_hs_only203", "Toshiba B-EXT4D2", 0));
			if (capabilities.containsKeyword("B-EXT4T1-GS")) list.add(new DriverEntry(name, name + "4inch_transfer_sp6_hs_only203", "Toshiba B-EXT4T1-GS", 0));
			if (capabilities.containsKeyword("B-EXT4T1-TS")) list.add(new DriverEntry(name, name + "4inch_transfer_sp6_hs_only305", "Toshiba B-EXT4T1-TS", 0));
			if (capabilities.containsKeyword("B-EXT4T2-GS")) list.add(new DriverEntry(name, name + "4inch_transfer_sp6_hs_only203", "Toshiba B-EXT4T2-GS", 0));
			if (capabilities.containsKeyword("B-EXT4T2-TS")) list.add(new DriverEntry(name, name + "4inch_transfer_sp6_hs_only305", "Toshiba B-EXT4T2-TS", 0));
			if (capabilities.containsKeyword("B-EXT4T2-HS")) list.add(new DriverEntry(name, name + "4inch_transfer_sp6_hs_only600", "Toshiba B-EXT4T2-HS", 0));
			if (capabilities.containsKeyword("B-EXT4T3")) list.add(new DriverEntry(name, name + "4inch_transfer_sp6_hs_only203", "Toshiba B-EXT4T3", 0));
			// The generic widths are appended on every detection inside this block, after any
			// exact matches, at level 2. A Toshiba, TEC or tpcl match therefore always returns at
			// least three entries.
			list.add(new DriverEntry(name, name + "2inch_transfer", "Generic Toshiba TPCL (2 inch)", 2));
			list.add(new DriverEntry(name, name + "3inch_transfer", "Generic Toshiba TPCL (3 inch)", 2));
			list.add(new DriverEntry(name, name + "4inch_transfer", "Generic Toshiba TPCL (4 inch)", 2));
		}
		return list;
	} // end detectPrinters

	@Override
	public PrintJob2 createFilter(String modelName, String type, BluetoothTransportBase transport) {
		// Every id built above begins with the name, so each passes. The suffix travels inside
		// modelName to RasterLabelPrinter.
		if (modelName.contains(name)) return new RasterLabelPrinter(this, modelName, type, settings, options, transport);
		else return null;
	} // end createFilter

} // end ToshibaTpclDriver
