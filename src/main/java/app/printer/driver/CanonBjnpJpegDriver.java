/*
 * Covers Canon inkjets printed through CanonPrinter, which also receives the Android Context held
 * here. The model table feeds both the manual catalogue and keyword detection. A separate command
 * check offers a generic entry for devices advertising IVEC. All entries share the inherited name
 * as id, so createFilter builds the same printer for each.
 */
package app.printer.driver;

import android.content.Context;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.CanonPrinter;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.List;

public class CanonBjnpJpegDriver extends PrinterDriver {

	/**
	 * Kept only to pass to CanonPrinter in createFilter.
	 */
	private final Context context;

	public CanonBjnpJpegDriver(PrinterSettings printerSettings, PrintingPreferences printerOptions, Context context) {
		super("internal|||generic_bjnp_jpeg", printerSettings, printerOptions);
		this.context = context;
	} // end Constructor

	/**
	 * Names include their brand prefix for display. Detection strips PIXMA or PIXUS before
	 * matching, so the remainder is what must appear in the reported description.
	 */
	private static final String[] canonJpegModels = new String[] {
			"PIXMA iP8700 Series", "PIXMA iP7200 Series",
			"PIXMA iP2600 Series", "PIXMA iP2500 Series", "PIXMA iP1900 Series", "PIXMA iP1800 Series",
			"PIXMA iP1700 Series", "PIXMA iP1600 Series", "PIXMA iP1500 Series", "PIXMA iP1300 Series",
			"PIXMA iP1200 series", "PIXMA iP1100 series",
			"PIXMA MG8100 Series", "PIXMA MG7100 Series", "PIXMA MG6400 Series", "PIXMA MG6300 Series", "PIXMA MG6200 Series",
			"PIXMA MG6100 Series", "PIXMA MG5550 Series", "PIXMA MG5500 Series", "PIXMA MG5400 Series", "PIXMA MG5300 Series",
			"PIXMA MG5200 Series", "PIXMA MG4200 Series", "PIXMA MG4100 Series",
			"PIXMA MG3500 Series", "PIXMA MG3200 Series", "PIXMA MG3100 Series", "PIXMA MX300 Series", "PIXMA MX320 Series",
			"PIXMA MX340 Series", "PIXMA MX350 Series", "PIXMA MX370 Series", "PIXMA MX390 Series", "PIXMA MX410 Series",
			"PIXMA MX420 Series", "PIXMA MX430 Series", "PIXMA MX450 Series", "PIXMA MX470 Series", "PIXMA MX510 Series",
			"PIXMA MX520 Series", "PIXMA MX530 Series", "PIXMA MX710 Series", "PIXMA MX720 Series", "PIXMA MX870 Series",
			"PIXMA MX880 Series", "PIXMA MX890 Series",
			"PIXMA MP110", "PIXMA MP130", "PIXMA MP160", "PIXMA MP230 Series", "PIXMA MP260 Series", "PIXMA MP495", "PIXMA MP499",
			"PIXUS MG8230", "PIXUS MG8130", "PIXUS MG6230", "PIXUS MG6130", "PIXUS MG5330", "PIXUS MG5230", "PIXUS MG4130",
			"PIXUS MG3130",
			"PIXUS MX893", "PIXUS MX883", "PIXUS MX870", "PIXUS MX513", "PIXUS MX420", "PIXUS MX350",
			"PIXMA G2020 Series", "PIXMA G2060 Series", "MAXIFY MB2320",
			"TS6150", "MG7700", "PIXMA MX490", "PIXMA E510",
			"MG5750", "MG3600", "MB5400", "MX452", "MG6800", "MG3400",
			"G6000", "TS3100", "G7000 Series", "G5000 Series"
	};

	@Override
	public List<DriverEntry> getPrinters() {
		List<DriverEntry> list = new ArrayList<>();
		for (String model : canonJpegModels) {
			list.add(new DriverEntry(name, name, "Canon " + model));
		}
		// The generic fallback is appended after all listed models.
		list.add(new DriverEntry(name, name, "Generic Canon PIXMA/PIXUS (IVEC)"));
		return list;
	}

	@Override
	public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
		List<DriverEntry> list = new ArrayList<>();
		if (capabilities.startsWithTerm("canon")) {
			for (String model : canonJpegModels) {
				// replaceAll takes a regular expression, so the pipe means either prefix. "PIXMA
				// MG5300 Series" becomes "MG5300 Series" and "PIXUS MG8230" becomes "MG8230";
				// names without a prefix, such as "TS6150", pass unchanged. Several models can
				// match one description, and each is added at level 0.
				if (capabilities.containsKeyword(model.replaceAll("PIXMA|PIXUS", "").trim())) {
					list.add(new DriverEntry(name, name, "Canon " + model, 0));
				}
			}
		}
		// This test sits outside the canon prefix check. Any device reporting the ivec command,
		// Canon-named or not, gets the generic entry at level 2, in addition to any exact matches.
		if (capabilities.supportsCommand("ivec")) list.add(new DriverEntry(name, name, "Generic Canon PIXMA/PIXUS (IVEC)", 2));
		return list;
	}

	@Override
	public PrintJob2 createFilter(String modelName, String type, BluetoothTransportBase transport) {
		// Unlike the other drivers here, the filter also needs the Context supplied at
		// construction.
		if (modelName.contains(name)) return new CanonPrinter(this, modelName, type, settings, options, transport, context);
		else return null;
	} // end createFilter

} // end CanonBjnpJpegDriver
