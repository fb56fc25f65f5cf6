/*
 * Prints through the StarIO library by wrapping every band in a complete raster document that ends
 * with a full cut with feed. The constructor parses the port name and settings out of the id, maps
 * lowercased display-name substrings to a raster command model, and builds paper sizes from width
 * markers in the id. drawBand opens the port, checks printer status before and after the write,
 * and always releases the port; the other renderer callbacks do nothing, since each band carries
 * its own document framing.
 */
package printer.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

import app.log.AnalyticsTracker;
import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.printer.driver.PrinterDriver;
import app.printer.raster.StarRasterBuilder;
import app.printer.raster.StarRasterFactory;
import app.printer.status.PrinterStatus;
import app.transfer.BluetoothTransportBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StarIoPrinter extends PrintJob2 {
	private final Context context;
	private final StarRasterFactory.StarPrinterModel printerModel2;
	private final String portName, portSettings;

	public StarIoPrinter(PrinterDriver driver, String id, String displayName, PrinterSettings settings, PrintingPreferences preferences, BluetoothTransportBase port, Context context) {
		super(driver, id, displayName, settings, preferences, port);

		retryOnLowMemory = false;
		this.context = context;
		// The offsets 9 and 13 are the lengths of the prefixes being skipped, and the - 1 drops
		// the one separator character before "portSettings"; for "portName:BT:x;portSettings:mini"
		// this yields "BT:x" and "mini".
		this.portName = id.substring(id.indexOf("portName:") + 9, id.indexOf("portSettings") - 1);
		this.portSettings = id.substring(id.indexOf("portSettings:") + 13);

		// Lowercasing here, together with containsAny lowercasing each candidate, makes model
		// matching case-insensitive; the first matching branch wins.
		displayName = displayName.toLowerCase();

		// map StarIO printer model to StarRasterBuilder model
		if (containsAny(displayName, "mC-Print2", "", "", "mC-Print3", "", "mPOP", "", "")) printerModel2 = StarRasterFactory.StarPrinterModel.StarPRNT;
		else if (containsAny(displayName, "", "")) printerModel2 = StarRasterFactory.StarPrinterModel.StarPRNTL;
		else if (containsAny(displayName, "", "", "", "", "", "", "", "", "", "", "")) printerModel2 = StarRasterFactory.StarPrinterModel.StarLine;
		else if (containsAny(displayName, "", "", "")) printerModel2 = StarRasterFactory.StarPrinterModel.StarGraphic;
		else if (containsAny(displayName, "", "", "", "", "")) printerModel2 = StarRasterFactory.StarPrinterModel.StarDotImpact;
		else if (containsAny(displayName, "", "", "", "", "", "")) {
			// For this group the port settings, not the name, decide the model; anything other
			// than the two markers falls back to None.
			if (portSettings.contains("Portable")) printerModel2 = StarRasterFactory.StarPrinterModel.StarPRNT;
			else if (portSettings.contains("mini")) printerModel2 = StarRasterFactory.StarPrinterModel.EscPosMobile;
			else printerModel2 = StarRasterFactory.StarPrinterModel.None;
		}
		else if (containsAny(displayName, "")) printerModel2 = StarRasterFactory.StarPrinterModel.EscPos;
		else printerModel2 = StarRasterFactory.StarPrinterModel.None;

		OptionGroup paper = new OptionGroup("paper", true);

		// The three width checks are independent ifs, so an id without any marker leaves the paper
		// group empty. For the taller sizes the printable area is shorter than the sheet height.
		if (id.contains(".width:58")) {
			paper.addValue(new PaperSize("", 136, 204, new Rect(0, 0, 136, 204), ""), true);
			paper.appendValue(new PaperSize("", 136, 360, new Rect(0, 0, 136, 340), ""));
			paper.appendValue(new PaperSize("", 136, 504, new Rect(0, 0, 136, 476), ""));
			paper.appendValue(new PaperSize("", 136, 648, new Rect(0, 0, 136, 612), ""));
			paper.appendValue(new PaperSize("", 136, 792, new Rect(0, 0, 136, 748), ""));
			paper.appendValue(new PaperSize("", 136, 1584, new Rect(0, 0, 136, 1496), ""));
		}

		if (id.contains(".width:80")) {
			paper.addValue(new PaperSize("", 204, 204, new Rect(0, 0, 204, 204), ""), true);
			paper.appendValue(new PaperSize("", 204, 360, new Rect(0, 0, 204, 340), ""));
			paper.appendValue(new PaperSize("", 204, 504, new Rect(0, 0, 204, 476), ""));
			paper.appendValue(new PaperSize("", 204, 648, new Rect(0, 0, 204, 612), ""));
			paper.appendValue(new PaperSize("", 204, 792, new Rect(0, 0, 204, 748), ""));
		}

		if (id.contains(".width:112")) {
			paper.addValue(new PaperSize("", 295, 432, new Rect(0, 0, 295, 432), ""), true);
			paper.appendValue(new PaperSize("", 295, 648, new Rect(0, 0, 295, 648), ""));
			paper.appendValue(new PaperSize("", 295, 864, new Rect(0, 0, 295, 864), ""));
		}

		addOptionGroup(paper);

		OptionGroup printMode = new OptionGroup("printoutmode", false);
		printMode.addValue(new Resolution("normal", 203, 203), true);
		addOptionGroup(printMode);
	}

	private boolean containsAny(String source, String... vals) {
		for (String val : vals)
			if (source.contains(val.toLowerCase())) return true;
		return false;
	}

	@Override
	protected PageRenderer createRenderer(final PageGeometry geometry, final OutputStream out, final InputStream in) {
		return new PageRenderer() {

			@Override
			public void finish() {}

			@Override
			public void beginSheet(int sheet) {}

			@Override
			public void startPage(int page, final boolean lastPage) {}

			@Override
			public void drawBand(int sheet, int band, Bitmap src) throws IOException {
				StarIOPort starPrinter = null;
				try {
					// Opens the port with a 30000 ms timeout and holds it only for this one band.
					starPrinter = StarIOPort.getPort(portName, portSettings, 30000, context);
					try {
						// give the printer a moment
						Thread.sleep(100);
					} catch (InterruptedException e) {
						AnalyticsTracker.logError(e);
					}
					// Status is checked before sending and again after the checked block ends, so
					// a cover-open, paper-out or offline state fails the band with an exception.
					checkStatus(starPrinter.beginCheckedBlock()); // check the printer status before sending data
					StarRasterBuilder builder = StarRasterFactory.createCommandBuilder(printerModel2);
					builder.beginDocument();
					builder.appendBitmap(src, false);
					builder.appendCutPaper(StarRasterBuilder.CutType.FullCutWithFeed);
					builder.endDocument();
					byte[] print = builder.getCommands();
					starPrinter.writePort(print, 0, print.length);
					starPrinter.setEndCheckedBlockTimeoutMillis(30000);
					checkStatus(starPrinter.endCheckedBlock());
				} catch (StarIOPortException e) {
					// Library exceptions, including those thrown by checkStatus, are rethrown as
					// IOException, which is what the renderer interface allows.
					throw new IOException(e);
				} finally {
					if (starPrinter != null) {
						try {
							// A failure while releasing is logged rather than thrown so it cannot
							// replace an exception already propagating from the try block.
							StarIOPort.releasePort(starPrinter);
						} catch (StarIOPortException e) {
							AnalyticsTracker.logError(e);
						}
					}
				}
			}
		};
	}

	/**
	 * Only the first matching condition is reported, checked in the order cover, paper, then
	 * offline.
	 */
	private void checkStatus(PrinterStatus status) throws StarIOPortException {
		if (status.coverOpen) throw new StarIOPortException("Printer cover is open");
		else if (status.receiptPaperEmpty) throw new StarIOPortException("Receipt paper is empty");
		else if (status.offline) throw new StarIOPortException("Printer is offline");
	}
}
