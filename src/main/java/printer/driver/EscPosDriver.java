/*
 * Declares the paper sizes and the single resolution offered for a narrow roll printer, then turns
 * rendered bitmaps into a byte stream. `createRenderer` returns a `PageRenderer` whose callbacks
 * write straight to the given output and keep no state between calls. `beginSheet` and `finish`
 * each emit a fixed three-byte sequence. `drawBand` turns every pixel row into its own fixed-size
 * record of 72 bytes, one bit per pixel, with a set bit for each dark pixel.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.printer.driver.PrinterDriver;
import app.transfer.BluetoothTransportBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EscPosDriver extends PrintJob2 {

	public EscPosDriver(PrinterDriver printerDriver, String manufacturer, String model, PrinterSettings printerSettings, PrintingPreferences printingPreferences, BluetoothTransportBase transport) {
		super(printerDriver, manufacturer, model, printerSettings, printingPreferences, transport);

		// Two families of paper widths, 226 or 162, each with five lengths from short to 792; only
		// the 792 entry goes through `addValue` with `true`, while the others use `appendValue`.
		OptionGroup paperSizeOptionGroup = new OptionGroup("", true);
		if (model.toLowerCase().contains("".toLowerCase()) || model.toLowerCase().contains("".toLowerCase())) {
			// The printable rectangle skips 11 units on the left and ends at 215, so 204 of the
			// 226 width is usable, over the full length; the 162 family uses 11 to 151.
			paperSizeOptionGroup.appendValue(new PaperSize("", 226, 216, new Rect(11, 0, 215, 216), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 226, 360, new Rect(11, 0, 215, 360), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 226, 504, new Rect(11, 0, 215, 504), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 226, 648, new Rect(11, 0, 215, 648), ""));
			paperSizeOptionGroup.addValue(new PaperSize("", 226, 792, new Rect(11, 0, 215, 792), ""), true);
		} else {
			paperSizeOptionGroup.appendValue(new PaperSize("", 162, 230, new Rect(11, 0, 151, 230), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 162, 360, new Rect(11, 0, 151, 360), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 162, 504, new Rect(11, 0, 151, 504), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 162, 648, new Rect(11, 0, 151, 648), ""));
			paperSizeOptionGroup.addValue(new PaperSize("", 162, 792, new Rect(11, 0, 151, 792), ""), true);
		}
		addOptionGroup(paperSizeOptionGroup);

		OptionGroup resolutionOptionGroup = new OptionGroup("", false);
		// Only one resolution is offered, 203 by 203.
		resolutionOptionGroup.addValue(new Resolution("", 203, 203), true);
		addOptionGroup(resolutionOptionGroup);

	}

	@Override
	protected PageRenderer createRenderer(PrintJob2.PageGeometry geometry, final OutputStream output, InputStream input) {

		return new PageRenderer() {

			@Override
			public void beginSheet(final int page) throws IOException {
				output.write(0x1D);
				output.write(0x44);
				output.write(0x00);
			}

			@Override
			public void finish() throws IOException {
				output.write(0x1D);
				output.write(0x56);
				output.write(0x6D);
			}

			@Override
			public void startPage(int page, boolean isLastPage) throws IOException {
				output.write(new byte[] {});
				output.write(new byte[] {});
				output.write(new byte[] {});
				output.write(new byte[] {});
				output.write(new byte[] {});
				output.write(new byte[] {});
			}

			@Override
			public void drawBand(int sheet, int yOff, Bitmap band) throws IOException {

				int width = band.getWidth();
				int height = band.getHeight();

				int zL = 72;
				byte[] mg = new byte[zL];

				// Each band row is sent as its own record: two prefix bytes, the 72 packed bytes,
				// then 21 and 1.
				for (int offset = 0; offset < height; offset++) {

					// `mg` is reused for every row, so it must be zeroed first; otherwise dark
					// bits from the previous row would reappear.
					for (int i = 0; i < zL; i++) {
						mg[i] = 0;
					}

					output.write(0x16);
					output.write(0x48);

					int dataX = 0;
					int wlineBufferPos = 0;

					for (int x = 0; x < width; x++) {

						int xc = band.getPixel(x, offset);

						// The weights are 0.1 for blue, 0.59 for green and 0.3 for red. For
						// example, pure red 0xFFFF0000 gives 0.3 × 255 = 76, which is below 128
						// and so prints dark.
						int Lum = (int) (0.1 * (xc & 0xFF) + 0.59 * ((xc & 0xFF00) >> 8) + 0.3 * ((xc & 0xFF0000) >> 16));

						// `dataX` runs from 1 to 8 within the current byte and wraps to the next
						// byte on the ninth pixel. For x = 10 it is 3 in byte 1, giving mask 128
						// >> 2 = 32.
						dataX++;
						if (dataX > 8) {
							dataX = 1;
							wlineBufferPos++;
						}

						if (Lum < 128) {
							mg[wlineBufferPos] |= (128 >> (dataX - 1));
						}

					}
					// All 72 bytes are always sent, so a row narrower than 576 pixels is padded
					// with zero bits, which print white.
					output.write(mg);
					output.write(21);
					output.write(1);
				}
			}
		};
	}
}
