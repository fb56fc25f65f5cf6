/*
 * Drives a label printer through a text command language, sending each page as one BITMAP command
 * whose rows are Floyd–Steinberg dithered from the rendered bands. The constructor registers paper
 * sizes whose custom field packs the row width in bytes together with the SIZE argument, plus a
 * single 203 DPI mode. The renderer writes the setup header in startPage, streams raw rows in
 * drawBand, and closes the bitmap and issues PRINT in beginSheet, so those calls must come in that
 * order. A pixel buffer allocated once per renderer carries dithering error between slices and
 * bands.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.printer.driver.PrinterDriver;
import app.transfer.BluetoothTransportBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LabelCommandPrinter extends PrintJob2 {
	public LabelCommandPrinter(final PrinterDriver driver, String modelName, String address, final PrinterSettings exPrinterSettings, final PrintingPreferences preferences, final BluetoothTransportBase transport) {
		super(driver, modelName, address, exPrinterSettings, preferences, transport);
		
		OptionGroup paperOptionGroup = new OptionGroup("paper", true);
		paperOptionGroup.appendValue(new PaperSize("2x2in", 144, 144, new Rect(6, 12, 138, 132), "48|2,2"));
		paperOptionGroup.appendValue(new PaperSize("2x3in", 144, 216, new Rect(6, 12, 138, 204), "48|2,3"));
		paperOptionGroup.addValue(new PaperSize("3x4in", 216, 288, new Rect(6, 12, 210, 276), "74|3,4"), true);
		paperOptionGroup.appendValue(new PaperSize("3x12in", 216, 864, new Rect(6, 12, 210, 852), "74|3,12"));
		// The two 4-inch sizes are left out whenever the device address contains alpha-3r in any
		// letter case.
		if (address.toLowerCase().contains("alpha-3r") == false) {
			paperOptionGroup.appendValue(new PaperSize("4x6in", 288, 432, new Rect(6, 12, 282, 420), "99|4,6"));
			paperOptionGroup.appendValue(new PaperSize("4x12in", 288, 864, new Rect(6, 12, 282, 852), "99|4,12"));
		}
		addOptionGroup(paperOptionGroup);

		OptionGroup printoutMode = new OptionGroup("printoutmode", false);
		printoutMode.addValue(new Resolution("normal", 203, 203), true);
		addOptionGroup(printoutMode);
	}

	@Override
	protected PageRenderer createRenderer(final PageGeometry g, final OutputStream out, InputStream in) {
		// custom has the form "<bytes per row>|<size>": "74|3,4" gives widthInBytes 74 (592 dots
		// per row) and SIZE 3,4, and a value without a bar throws when index 1 is read.
		final String extraSettings[] = getSettings().getPaper().custom.split("\\|");
		final int widthInBytes = Integer.parseInt(extraSettings[0]);
		final String sizeName = extraSettings[1];
		// Holds 128 slice rows plus one extra row with the diffused error of the last dithered
		// line; that row starts at zero and is never cleared, so error carries across slices,
		// bands and pages.
		final int pixels[] = new int[g.imageWidth * 129];

		return new PageRenderer() {
			@Override
			public void startPage(int pageNum, boolean isCollateCopy) throws IOException {
				out.write(("SIZE " + sizeName + "\r\n").getBytes());
				out.write(("GAP 0,0\r\n").getBytes());
				out.write(("CLS\r\n").getBytes());
				// The bitmap data is left open here: drawBand streams exactly widthInBytes bytes
				// per row after it, and beginSheet ends it.
				out.write(("BITMAP 0,0," + widthInBytes + "," + g.imageHeight + ",0,").getBytes());
			}

			@Override
			public void finish() {
			}

			@Override
			public void drawBand(int pageNum, int yStart, Bitmap bitmap) throws IOException {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				for (int myStart = 0; myStart < height; ) {
					// Slices are at most 128 rows so they fit the buffer, so a 300-row band is
					// processed as 128, 128 and 44 rows.
					int myHeight = myStart + 128 > height ? (height - myStart) : 128;
					bitmap.getPixels(pixels, 0, width, 0, myStart, width, myHeight);
					// Convert each slice to a monochrome image
					int currentErr[] = new int[3];
					int pp = 0;
					// The row after the slice holds the error diffused from the previous line
					int errorRowStart = width * 128;
					for (int y = 0; y < myHeight; y++) {
						int left = errorRowStart - 1;
						int right = errorRowStart + 1;
						byte[] dataSlice = new byte[widthInBytes];
						int i = errorRowStart;
						// Columns beyond widthInBytes*8 are dropped so that x/8 stays inside
						// dataSlice.
						for (int x = 0; x < width && x < widthInBytes * 8; x++) {
							int rgb = pixels[pp + x];
							// Luminance scaled by 1000: white 0xFFFFFF gives 255000 and black
							// gives 0.
							int err = ((rgb >> 16) & 0xff) * 299
									+ ((rgb >> 8) & 0xff) * 587
									+ ((rgb >> 0) & 0xff) * 114;
							// Floyd–Steinberg weights: currentErr[0] is the old error-row value
							// one column left (above-left, 1/16), pixels[i] is above (5/16), right
							// is the not-yet-overwritten above-right (3/16), and left is the cell
							// just overwritten by this row's previous pixel (7/16).
							int nextErr = currentErr[0] + pixels[i] * 5;
							if (x + 1 < width)
								nextErr += pixels[right] * 3;
							if (x - 1 >= 0)
								nextErr += pixels[left] * 7;
							err += nextErr / 16;
							if (err < 0)
								err = 0;
							// Clamping keeps the value in the luminance range before thresholding.
							if (err > 255 * 1000)
								err = 255 * 1000;
							// Below half of 255000 the dot is dark: its bit is set MSB-first, so
							// x=0 sets 0x80, and err stays as the residual; a light dot subtracts
							// white instead, leaving a zero or negative residual.
							if (err < 128000) {
								dataSlice[x / 8] |= (0x01 << (7 - (x % 8)));
							}
							else
								err -= 255 * 1000;
							// The old value is saved before being overwritten so the next column
							// can use it as its above-left term.
							currentErr[0] = pixels[i];
							pixels[i] = err;
							left++;
							right++;
							i++;
						}
						pp += width;
						
						//invert bits
						for (int j = 0; j < widthInBytes; j++) {
							dataSlice[j] ^= 0xff;
						}
						out.write(dataSlice);
					}
					myStart += myHeight;
				}
				
			}

			@Override
			public void beginSheet(int pageNum) throws IOException {
				// The line break ends the BITMAP data started in startPage, before the PRINT
				// command.
				out.write(("\r\n").getBytes());
				out.write(("PRINT 1,1\r\n").getBytes());
				out.flush();
			}
		};
	}
}
