/*
 * Builds printer options from a text asset that describes models and their paper, paper type,
 * tray, mode, color and duplex choices, and at print time starts a native driver process and
 * streams page data to its standard input. The constructor parses the asset into option groups.
 * createRenderer turns the selected values of those groups into the driver command line. The
 * renderer writes a page-count byte, then one page-number byte per page, then each band row by
 * row, waiting for the driver to go idle after each row. finish closes the pipe and waits for the
 * process and its output.
 */
package printer.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torrofen.drv.DrvProcess;
import com.torrofen.drv.DrvRuntime;

import app.log.AnalyticsTracker;
import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.print.model.FlagOption;
import app.print.model.LabelOption;
import app.print.model.Option;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.print.model.TextOption;
import app.print.model.TrayOption;
import app.printer.driver.PrinterDriver;
import app.transfer.ActiveState;
import app.transfer.BluetoothTransportBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Printing driver that reads its options from an asset description file
 * and streams raster lines to a native driver process.
 */
public class AssetDriver extends PrintJob2 {

	/** Asset file name of the driver description */
	private final String assetName;
	/** Printer model name to be supplied in driver command line */
	private String model;
	/** Application files directory */
	private final File filesDir;
	/** Set when the transport is an ActiveState; passed on to the driver process */
	private boolean bitmapMode;

	/** Constructs driver, initializes all options and sets supplied transport */
	public AssetDriver(PrinterDriver printerClass, String printerId,
					   String printerModel, PrinterSettings printerClassSettings,
					   PrintingPreferences printJobSettings,
					   BluetoothTransportBase transport, Context context) {
		super(
			printerClass, printerId,
			printerModel,
			printerClassSettings,
			printJobSettings, transport
		);
		this.filesDir = context.getFilesDir();
		// bitmapMode depends only on whether the transport is an ActiveState; setDocument
		// recomputes it, so the value passed to pipeOutput matches the transport in use when the
		// renderer is created.
		if (transport instanceof ActiveState) {
			bitmapMode = true;
		} else {
			bitmapMode = false;
		}
		this.assetName = printerId.substring(0,printerId.indexOf("|"));
		int lineNo = Integer.parseInt(printerId.substring(printerId.lastIndexOf("|")+1));
		BufferedReader br;
		try {
			InputStream is = context.getAssets().open(this.assetName+"");
			InputStreamReader isr = new InputStreamReader(is);
			br = new BufferedReader(isr, 8192);
			String line = br.readLine();
			// skip the second line
			br.readLine();
			lineNo -= 1;
			while (lineNo > 1) {
				line = br.readLine();
				if ((line == null) || (line.length() <= 0)) { break; }
				lineNo--;
			}
			// Field 0 of the model line is the model name, and fields 1 to 6 are the selection
			// specs for paper, paper type, tray, mode, color and duplex, in that order.
			String[] params = line.split("\\|");
			this.model = params[0];
			// Skips the rest of the model block, up to the blank line that ends it.
			while (line.length() > 0) {
				line = br.readLine();
			}
			// The line after the model block holds the "|"-separated key names ids[0..5], used as
			// prefixes in each option's "key=value" string; the line after that is read and
			// dropped.
			line = br.readLine();
			String[] ids = line.split("\\|");
			line = br.readLine();
			Vector<String> papers = new Vector<String>();
			// Each section is a run of non-empty lines ended by a blank line or end of input, and
			// the sections come in a fixed order: papers, paper types, trays, modes, colors,
			// duplexes. The specs address entries by their zero-based index within a section.
			while ((line = br.readLine()) != null) {
				if (line.length() <= 0) { break; }
				papers.add(line);
			}
			Vector<String> papertypes = new Vector<String>();
			while ((line = br.readLine()) != null) {
				if (line.length() <= 0) { break; }
				papertypes.add(line);
			}
			Vector<String> trays = new Vector<String>();
			while ((line = br.readLine()) != null) {
				if (line.length() <= 0) { break; }
				trays.add(line);
			}
			Vector<String> modes = new Vector<String>();
			while ((line = br.readLine()) != null) {
				if (line.length() <= 0) { break; }
				modes.add(line);
			}
			Vector<String> colors = new Vector<String>();
			while ((line = br.readLine()) != null) {
				if (line.length() <= 0) { break; }
				colors.add(line);
			}
			Vector<String> duplexes = new Vector<String>();
			while ((line = br.readLine()) != null) {
				if (line.length() <= 0) { break; }
				duplexes.add(line);
			}
			br.close();
			// papers
			int index = params[1].indexOf(";");
			if (index != -1) {
				OptionGroup group = new OptionGroup("paper", true);
				int control = Integer.parseInt(
					params[1].substring(index + 1)
				);
				String s = params[1].substring(0, index);
				String[] index1 = s.length() == 0 ? new String[0] : s.split(",");
				int index2 = 0;
				// Each item is either a single index or "a-b". index4 walks from a to b inclusive,
				// while index2 counts the entries added across all items so that it can be
				// compared with control.
				for (int i = 0; i < index1.length; i++) {
					int index3 = index1[i].indexOf("-");
					int index4 = index3 < 0 ? Integer.parseInt(index1[i]) : Integer.parseInt(index1[i].substring(0, index3));
					int index5 = index3 < 0 ? Integer.parseInt(index1[i]) : Integer.parseInt(index1[i].substring(index3 + 1));
					while (index4 <= index5) {
						Option paperSize;
						// Paper entry fields: id, display name, "width height", and the image area
						// as "left top right bottom".
						String[] entry = papers.get(index4).split("\\|");
						String[] values = entry[2].split(" ");
						float pageWidth = Float.parseFloat(values[0]);
						float pageHeight = Float.parseFloat(values[1]);
						values = entry[3].split(" ");
						float imageLeft = Float.parseFloat(values[0]);
						float imageTop = Float.parseFloat(values[1]);
						float imageRight = Float.parseFloat(values[2]);
						float imageBottom = Float.parseFloat(values[3]);
						RectF f = new RectF(
							imageLeft, imageTop, imageRight, imageBottom
						);
						// The image area's vertical values are measured from the page bottom and
						// are turned into distances from the top. With page height 842, top 10 and
						// bottom 800, the Rect gets top 42 and bottom 832.
						int left = Math.round(f.left);
						int top = Math.round(pageHeight - f.bottom);
						int right = Math.round(f.right);
						int bottom = Math.round(pageHeight - f.top);
						Rect imageArea = new Rect(left, top, right, bottom);
						paperSize = new PaperSize(
							entry[0], Math.round(pageWidth), Math.round(pageHeight), imageArea,
							ids[0] + "=" + entry[0]
						).setName(
							entry[1]
						);
						// The entry at position control becomes the default only if the group has
						// no default yet.
						group.addValue(
							paperSize,
							paperSize.getId().equalsIgnoreCase("") ||
								(
								(index2 == control) &&
								(group.getDefaultValue() == null)
								)
						);
						index2++; index4++;
					}
				}
				if (group.getValuesList().size() > 0) { addOptionGroup(group); }
			}
			// types
			OptionGroup group = new OptionGroup("papertype", false);
			index = params[2].indexOf(";");
			if (index != -1) {
				int control = Integer.parseInt(
					params[2].substring(index + 1)
				);
				String s = params[2].substring(0, index);
				String[] index1 = s.length() == 0 ? new String[0] : s.split(",");
				int index2 = 0;
				for (int i = 0; i < index1.length; i++) {
					int index3 = index1[i].indexOf("-");
					int index4 = index3 < 0 ? Integer.parseInt(index1[i]) : Integer.parseInt(index1[i].substring(0, index3));
					int index5 = index3 < 0 ? Integer.parseInt(index1[i]) : Integer.parseInt(index1[i].substring(index3 + 1));
					while (index4 <= index5) {
						// Paper type entry fields: id, then the description.
						String[] entry = papertypes.get(index4).split("\\|");
						group.addValue(
							new LabelOption(
								entry[0], ids[1] + "=" + entry[0]
							).setDescription(entry[1]),
							index2 == control
						);
						index2++; index4++;
					}
				}
			}
			if (group.getValuesList().size() > 0) { addOptionGroup(group); }
			// trays
			group = new OptionGroup("tray", false);
			index = params[3].indexOf(";");
			if (index != -1) {
				int control = Integer.parseInt(
					params[3].substring(index + 1)
				);
				String s = params[3].substring(0, index);
				String[] index1 = s.length() == 0 ? new String[0] : s.split(",");
				int index2 = 0;
				for (int i = 0; i < index1.length; i++) {
					int index3 = index1[i].indexOf("-");
					int index4 = index3 < 0 ? Integer.parseInt(index1[i]) : Integer.parseInt(index1[i].substring(0, index3));
					int index5 = index3 < 0 ? Integer.parseInt(index1[i]) : Integer.parseInt(index1[i].substring(index3 + 1));
					while (index4 <= index5) {
						// Tray entry fields: id, then the tray name.
						String[] entry = trays.get(index4).split("\\|");
						group.addValue(
							new TrayOption(
								entry[0], ids[2] + "=" + entry[0]
							).setTrayName(entry[1]),
							index2 == control
						);
						index2++; index4++;
					}
				}
			}
			if (group.getValuesList().size() > 0) { addOptionGroup(group); }
			// modes
			group = new OptionGroup("printoutmode", false);
			index = params[4].indexOf(";");
			if (index != -1) {
				int control = Integer.parseInt(
					params[4].substring(index + 1)
				);
				String s = params[4].substring(0, index);
				String[] index1 = s.length() == 0 ? new String[0] : s.split(",");
				int index2 = 0;
				for (int i = 0; i < index1.length; i++) {
					int index3 = index1[i].indexOf("-");
					int index4 = index3 < 0 ? Integer.parseInt(index1[i]) : Integer.parseInt(index1[i].substring(0, index3));
					int index5 = index3 < 0 ? Integer.parseInt(index1[i]) : Integer.parseInt(index1[i].substring(index3 + 1));
					while (index4 <= index5) {
						// Mode entry fields: id, mode text, and a resolution field that supplies
						// the horizontal value from its first piece and the vertical value from
						// its last piece.
						String[] entry = modes.get(index4).split("\\|");
						if (entry[2].length() == 0) { entry[2] = ""; }
						String[] res = entry[2].split("");
						int resHorizontal = Integer.parseInt(res[0]);
						int resVertical = Integer.parseInt(
							res[res.length - 1]
						);
						group.addValue(
							new Resolution(
								entry[0], resHorizontal, resVertical,
								ids[3] + "=" + entry[0]
							).setMode(entry[1]),
							index2 == control
						);
						index2++; index4++;
					}
				}
			}
			if (group.getValuesList().size() > 0) { addOptionGroup(group); }
			// color
			group = new OptionGroup("color_mode", false);
			index = params[5].indexOf(";");
			if (index != -1) {
				int control = Integer.parseInt(
					params[5].substring(index + 1)
				);
				String s = params[5].substring(0, index);
				String[] index1 = s.length() == 0 ? new String[0] : s.split(",");
				int index2 = 0;
				for (int i = 0; i < index1.length; i++) {
					int index3 = index1[i].indexOf("-");
					int index4 = index3 < 0 ? Integer.parseInt(index1[i]) : Integer.parseInt(index1[i].substring(0, index3));
					int index5 = index3 < 0 ? Integer.parseInt(index1[i]) : Integer.parseInt(index1[i].substring(index3 + 1));
					while (index4 <= index5) {
						// Color entry fields: id and a custom value. An id of "MONO" later makes
						// the renderer send gray bytes.
						String[] entry = colors.get(index4).split("\\|");
						group.addValue(
							new TextOption(
								entry[0], ids[4] + "=" + entry[0]
							).setCustomValue(entry[1]),
							index2 == control
						);
						index2++; index4++;
					}
				}
			}
			if (group.getValuesList().size() > 0) { addOptionGroup(group); }
			// duplex
			group = new OptionGroup("duplexmode", false);
			index = params[6].indexOf(";");
			if (index != -1) {
				int control = Integer.parseInt(
					params[6].substring(index + 1)
				);
				String s = params[6].substring(0, index);
				String[] index1 = s.length() == 0 ? new String[0] : s.split(",");
				int index2 = 0;
				for (int i = 0; i < index1.length; i++) {
					int index3 = index1[i].indexOf("-");
					int index4 = index3 < 0 ? Integer.parseInt(index1[i]) : Integer.parseInt(index1[i].substring(0, index3));
					int index5 = index3 < 0 ? Integer.parseInt(index1[i]) : Integer.parseInt(index1[i].substring(index3 + 1));
					while (index4 <= index5) {
						// Duplex entry fields: id, note, and an optional third field; only
						// "Rotated" there sets the flag, and a missing field means false.
						String[] entry = duplexes.get(index4).split("\\|");
						group.addValue(
							new FlagOption(
								entry[0],
								(entry.length > 2) && "Rotated".equals(entry[2]),
								ids[5] + "=" + entry[0]
							).setNote(entry[1]),
							index2 == control
						);
						index2++; index4++;
					}
				}
			}
			if (group.getValuesList().size() > 0) { addOptionGroup(group); }
		} catch (Exception ex) {
			// Any parse or read failure is logged and not rethrown, so the driver keeps whatever
			// option groups were added before the failure.
			AnalyticsTracker.logError(ex);
		}
	}

	@Override
	public void setDocument(BluetoothTransportBase transport) {
		super.setDocument(transport);
		if (transport instanceof ActiveState) {
			bitmapMode = true;
		} else {
			bitmapMode = false;
		}
	}

	@Override
	protected PageRenderer createRenderer(
		final PageGeometry geometry,
		final OutputStream out,
		final InputStream in
	) throws IOException {
		// Absent option groups fall back to "" for mode and color, "None" for duplex and "Auto"
		// for tray. These strings and the geometry form the driver arguments in a fixed order.
		String profileId = getSettings().getPaper().getId();
		// printout mode
		OptionGroup option = getSettings().getOptionGroup("printoutmode");
		String printoutMode = option != null ? option.getValue().getId() : "";
		// by color option
		option = getSettings().getOptionGroup("color_mode");
		String colorMode = option != null ? option.getValue().getId() : "";
		final boolean mono = colorMode.equals("MONO");
		// duplex
		option = getSettings().getOptionGroup("duplexmode");
		String duplex = option != null ? option.getValue().getId() : "None";
		// trays
		option = getSettings().getOptionGroup("tray");
		String tray = option != null ? option.getValue().getId() : "Auto";
		// driver command line
		String[] args = new String[]{
			new File(
				filesDir,
				assetName +
				File.separator +
				assetName.replace("", "lib") + ""
			).getAbsolutePath(),
			model,
			String.valueOf(geometry.imageWidth),
			String.valueOf(geometry.imageHeight),
			String.valueOf(geometry.horizontalResolution),
			colorMode,
			profileId,
			printoutMode,
			duplex,
			tray,
			"0",
			"0",
			"0"
		};
		// start driver
		final DrvProcess drv = DrvRuntime.exec(args, null);
		// The driver process's output is forwarded to out, with bitmapMode passed along.
		drv.pipeOutput(out, false, bitmapMode);
		// get engine pipe
		final OutputStream pipe = drv.getStdin();
		// push page count as first byte of pipe
		try {
			// Only the low 8 bits of the page count are sent; 300 pages sends 44.
			pipe.write(new byte[] { (byte) (geometry.pageCount & 0xFF) });
		} catch (IOException e) {
			// The process is destroyed before rethrowing, so a failed first write does not leave
			// it running.
			drv.destroy();
			throw e;
		}
		return new PageRenderer() {
			
			// Sheet boundaries are not signalled to the driver; only page numbers are.
			@Override
			public void beginSheet(int sheet) throws IOException {
				// no-op
			}

			// The page number is also cut to its low 8 bits.
			@Override
			public void startPage(int page, boolean backSide) throws IOException {
				// push page number as a single byte
				pipe.write(new byte[] { (byte) (page & 0xFF) });
			}

			@Override
			public void drawBand(int y, int bandHeight, Bitmap b) throws IOException {
				// copy bitmap pixels
				int lineWidth = b.getWidth();
				int lineCount = b.getHeight();
				byte[] pixel = new byte[b.getByteCount()];
				b.copyPixelsToBuffer(ByteBuffer.wrap(pixel));
				// convert pixels to 24-bit (RGB) or 8-bit gray, line by line in place
				int ofs = 0;
				int colors = mono ? 1 : 3;
				int maxIndex = lineWidth * colors;
				// Each pixel is read as four bytes, of which the first three are used; skipBytes
				// steps over any row padding beyond width × 4.
				int skipBytes = b.getRowBytes() - lineWidth * 4;
				// The converted row is written over the front of the same buffer. This works
				// because at most 3 bytes are written for every 4 read, so k never passes ofs. k
				// restarts at 0 for each row.
				for (int j = 0, k = 0; j < lineCount; j++) {
					do {
						if (mono) {
							// Gray is (306·first + 601·second + 117·third) >> 10, and the weights
							// sum to 1024; a pixel of 255, 255, 255 gives 255·1024 >> 10 = 255.
							pixel[k] = (byte) ((pixel[ofs] & 0xFF) * 306 + (pixel[ofs + 1] & 0xFF) * 601
									+ (pixel[ofs + 2] & 0xFF) * 117 >> 10);
							k++;
						} else {
							pixel[k] = pixel[ofs];
							pixel[k + 1] = pixel[ofs + 1];
							pixel[k + 2] = pixel[ofs + 2];
							k += colors;
						}
						ofs += 4;
					} while (k < maxIndex);
					ofs += skipBytes;
					// Each row is written, flushed, and then waited on until the driver is idle,
					// so the driver takes one row at a time. A driver error reported after any row
					// ends the band with an IOException.
					pipe.write(pixel, 0, k); k = 0;
					pipe.flush();
					drv.waitForIdle();
					// check for driver error
					if (drv.getError() != null) {
						throw new IOException(drv.getError());
					}
				}
			}

			@Override
			public void finish() throws IOException {
				// Closing stdin marks the end of data. The exit and output waits come before the
				// error check, and destroy is reached only when no error is reported.
				pipe.close(); drv.waitForExit(); drv.waitForOutput();
				if (drv.getError() != null) {
					throw new IOException(drv.getError());
				}
				drv.destroy();
			}
		};
	}

}
