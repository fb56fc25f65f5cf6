/*
 * Drives a label printer through brace-delimited commands, sending each page as a series of image
 * commands that each carry up to 128 Floyd–Steinberg dithered rows. The constructor builds paper,
 * printout mode and speed option groups from substrings of the model name. Paper entries carry the
 * row width in bytes as their custom value, and speed entries are SpeedOption instances that
 * createRenderer reads back. The renderer writes the label size and a clear command in startPage,
 * one positioned image command per slice in drawBand, and the print command with speed and thermal
 * mode in beginSheet. Dithering error lives in a buffer allocated once per renderer and is carried
 * across slices and bands.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.print.model.OptionGroup;
import app.print.model.Option;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.printer.driver.PrinterDriver;
import app.transfer.BluetoothTransportBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RasterLabelPrinter extends PrintJob2{
	/**
	 * Its speed value is later written as a hex digit into the print command.
	 */
	private static final class SpeedOption extends Option {
		private final int speed;
	
		public SpeedOption(String id, int speed) {
			super(id);
			this.speed = speed;
		}
	}

	public RasterLabelPrinter(PrinterDriver driver, String modelName, String address, PrinterSettings exPrinterSettings, PrintingPreferences preferences, BluetoothTransportBase transport) {
		super(driver, modelName, address, exPrinterSettings, preferences, transport);

		//media size
		OptionGroup paperOptionGroup = new OptionGroup("paper", true);
		// Each size check is independent, so a name containing several of 2inch, 3inch and 4inch
		// gets all of their sizes, and a name with none gets an empty paper group.
		if (modelName.contains("2inch")) {
			// custom is the row width in bytes, so 51 gives 408 dots per row.
			paperOptionGroup.appendValue(new PaperSize("2x2in", 144, 144, new Rect(5, 9, 139, 135), "51"));
			paperOptionGroup.addValue(new PaperSize("2x3in", 144, 216, new Rect(5, 9, 139, 207), "51"), true);
			paperOptionGroup.appendValue(new PaperSize("2x4in", 144, 288, new Rect(5, 9, 139, 279), "51"));
			paperOptionGroup.appendValue(new PaperSize("2x5in", 144, 360, new Rect(5, 9, 139, 351), "51"));
			paperOptionGroup.appendValue(new PaperSize("2x7in", 144, 504, new Rect(5, 9, 139, 495), "51"));
			paperOptionGroup.appendValue(new PaperSize("2x9in", 144, 648, new Rect(5, 9, 139, 639), "51"));
			paperOptionGroup.appendValue(new PaperSize("2x11in", 144, 792, new Rect(5, 9, 139, 783), "51"));
			paperOptionGroup.appendValue(new PaperSize("2x22in", 144, 1584, new Rect(5, 9, 139, 1575), "51"));
		}
		if (modelName.contains("3inch")) {
			paperOptionGroup.addValue(new PaperSize("3x3in", 216, 216, new Rect(5, 9, 211, 207), "69"), true);
			paperOptionGroup.appendValue(new PaperSize("3x5in", 216, 360, new Rect(5, 9, 211, 351), "69"));
			paperOptionGroup.appendValue(new PaperSize("3x7in", 216, 504, new Rect(5, 9, 211, 495), "69"));
			paperOptionGroup.appendValue(new PaperSize("3x9in", 216, 648, new Rect(5, 9, 211, 639), "69"));
			paperOptionGroup.appendValue(new PaperSize("3x11in", 216, 792, new Rect(5, 9, 211, 783), "69"));
		}
		if (modelName.contains("4inch")) {
			paperOptionGroup.addValue(new PaperSize("4x6in", 288, 432, new Rect(5, 9, 283, 423), "101"), true);
			paperOptionGroup.appendValue(new PaperSize("4x9in", 288, 648, new Rect(5, 9, 283, 639), "101"));
			paperOptionGroup.appendValue(new PaperSize("4x12in", 288, 864, new Rect(5, 9, 283, 855), "101"));
		}
		addOptionGroup(paperOptionGroup);

		//printout mode
		OptionGroup printoutMode = new OptionGroup("printoutmode", false);
		// Any name containing only turns off the all branch; "3inch only305 transfer default"
		// yields all=false with on305 and defaultTransfer true, so direct_305 is added with a
		// false flag and transfer_305 with a true flag.
		boolean all = modelName.contains("only") == false;
		boolean on203 = modelName.contains("only203");
		boolean on305 = modelName.contains("only305");
		boolean on600 = modelName.contains("only600");
		boolean hasTransfer = modelName.contains("transfer");
		boolean defaultTransfer = hasTransfer && modelName.contains("default");
		if (all || on203) {
			// With all set, only the 203 DPI entries can get a true flag, because the 305 and 600
			// flags also require on305 or on600.
			printoutMode.addValue(new Resolution("printout_direct_203", 203, 203).setMode("Direct Thermal (203 DPI)"), !defaultTransfer);
			if (hasTransfer) {
				printoutMode.addValue(new Resolution("printout_transfer_203", 203, 203).setMode("Thermal Transfer (203 DPI)"), defaultTransfer);
			}
			addOptionGroup(printoutMode);
		}
		if (all || on305) {
			printoutMode.addValue(new Resolution("printout_direct_305", 305, 305).setMode("Direct Thermal (305 DPI)"), on305 && !defaultTransfer);
			if (hasTransfer) {
				printoutMode.addValue(new Resolution("printout_transfer_305", 305, 305).setMode("Thermal Transfer (305 DPI)"), on305 && defaultTransfer);
			}
			addOptionGroup(printoutMode);
		}
		if (all || on600) {
			printoutMode.addValue(new Resolution("printout_direct_600", 600, 600).setMode("Direct Thermal (600 DPI)"), on600 && !defaultTransfer);
			if (hasTransfer) {
				printoutMode.addValue(new Resolution("printout_transfer_600", 600, 600).setMode("Thermal Transfer (600 DPI)"), on600 && defaultTransfer);
			}
			addOptionGroup(printoutMode);
		}

		//speed
		OptionGroup speedOptions = new OptionGroup("Speed", false);
		// 2 in/sec always gets a true flag, sp4 and sp6 in the name set the flags for 4 and 6, and
		// hs appends three faster speeds.
		speedOptions.addValue(new SpeedOption("2 in/sec", 2), true);
		speedOptions.addValue(new SpeedOption("4 in/sec", 4), modelName.contains("sp4"));
		speedOptions.addValue(new SpeedOption("6 in/sec", 6), modelName.contains("sp6"));
		if (modelName.contains("hs")) {
			speedOptions.appendValue(new SpeedOption("10 in/sec", 10));
			speedOptions.appendValue(new SpeedOption("12 in/sec", 12));
			speedOptions.appendValue(new SpeedOption("14 in/sec", 14));
		}
		addOptionGroup(speedOptions);
	}

	
	@Override
	protected PageRenderer createRenderer(final PageGeometry g, final OutputStream out, InputStream in) {
		final PaperSize paperSize = getSettings().getPaper();
		final int widthInBytes = Integer.parseInt(paperSize.custom);
		OptionGroup printoutMode = getSettings().getOptionGroup("printoutmode");
		// Any printout mode id containing printout_transfer selects the transfer code in
		// beginSheet.
		final boolean transferMode = printoutMode.getValue().getId().contains("printout_transfer");
		// The cast holds only while the Speed group's values are SpeedOption instances, as the
		// constructor adds them.
		final SpeedOption speedOption = (SpeedOption) getSettings().getOptionGroup("Speed").getValue();
		final int speed = speedOption.speed;
		
        // Holds 128 slice rows plus one error row that is never cleared, so diffused error carries
        // across slices and bands.
        final int pixels[] = new int[g.imageWidth * 129];
		return new PageRenderer() {
			
			@Override
			public void startPage(int pageNum, boolean isCollateCopy) throws IOException {
				// Adding 10000 and dropping the first digit zero-pads values 0..9999 to four
				// digits; 4x6in gives 432-40 = 0392, width 283-5 = 0278 and height 423-9 = 0414,
				// so {D0392,0278,0414|}.
				String sdata = "{D" + String.valueOf(paperSize.height + 10000 - 40).substring(1) 
						+ "," + String.valueOf(paperSize.imageArea.width() + 10000).substring(1) // width
						+ "," + String.valueOf(paperSize.imageArea.height() + 10000).substring(1) // height
						+ "|}\n";
				out.write(sdata.getBytes());
				out.write("{C|}\n".getBytes());
				out.flush();
			}
			
			@Override
			public void finish() {
			}
			
			@Override
			public void drawBand(int pageNum, int yStart, Bitmap bitmap) throws IOException {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				for (int myStart = 0; myStart < height; ) {
					int myHeight = myStart + 128 > height ? (height - myStart) : 128;
					bitmap.getPixels(pixels, 0, width, 0, myStart, width, myHeight);
					// Convert each slice to a monochrome image
					byte[] dataSlice = new byte[widthInBytes * myHeight];
					int pp = 0;
					// The row after the slice holds the error diffused from the previous line
					int errorRowStart = width * 128;
					for (int y = 0; y < myHeight; y++) {
						int left = errorRowStart - 1;
						int right = errorRowStart + 1;
						int i = errorRowStart;
						// Because this resets each row, the first column of every row has no
						// above-left term.
						int currentErr = 0;
						for (int x = 0; x < width && x < widthInBytes * 8; x++) {
							int rgb = pixels[pp + x];
							int err = ((rgb >> 16) & 0xff) * 299
									+ ((rgb >> 8) & 0xff) * 587
									+ ((rgb >> 0) & 0xff) * 114;
							// Uses the same Floyd–Steinberg weights in the ×1000 luminance scale:
							// above-left 1/16 from currentErr, above 5/16, above-right 3/16, and
							// this row's left neighbour 7/16.
							int nextErr = currentErr + pixels[i] * 5;
							if (x + 1 < width)
								nextErr += pixels[right] * 3;
							if (x - 1 >= 0)
								nextErr += pixels[left] * 7;
							err += nextErr / 16;
							currentErr = pixels[i];
							int quantizedPixel;
							// Values are not clamped before the threshold. A dark dot sets its bit
							// MSB-first and keeps err as its residual, and a light dot subtracts
							// 255000. No inversion follows, so dark dots are 1 bits.
							if (err < 128000) {
								dataSlice[widthInBytes * y + x / 8] |= (0x80 >> (x % 8));
								quantizedPixel = err;
							}
							else {
								quantizedPixel = err - 255000;
							}
							pixels[i] = quantizedPixel;
							left++;
							right++;
							i++;
						}
						pp += width;
					}
					// Position and size are zero-padded to four digits, and the y offset scales
					// dots by 254/203; a slice at row 128 gives 32512/203 = 160, and a 51-byte
					// width gives 0408.
					String imageCommand = "{SG;"
							+ "0000" 
							+ "," + String.valueOf((yStart + myStart) * 254 / 203 + 10000).substring(1) 
							+ "," + String.valueOf(widthInBytes * 8 + 10000).substring(1) 
							+ "," + String.valueOf(myHeight + 10000).substring(1) 
							+ "," + "1,";
					out.write(imageCommand.getBytes());
					// The packed slice follows the header directly and |} closes the command; each
					// slice is flushed as soon as it is finished.
					out.write(dataSlice);
					out.write("|}\n".getBytes());
					out.flush();
					myStart += myHeight;
				}
			}

			@Override
			public void beginSheet(int sheetNum) throws IOException {
				// The speed is written in uppercase hex (12 becomes C), followed by 2 for transfer
				// or 0 for direct; speed 4 in direct mode gives {XS;I,0001,0000C4010|}.
				String command = "{XS;I,0001,0000C" + Integer.toHexString(speed).toUpperCase() + (transferMode? 2 : 0) + "10|}";
				out.write(command.getBytes());
				out.flush();
			}
		};
	}
}
