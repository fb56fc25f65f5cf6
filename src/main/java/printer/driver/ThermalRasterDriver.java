/*
 * Declares a range of label sizes and one resolution for a thermal printer, then prints bitmaps as
 * dithered 1-bit raster blocks. `createRenderer` reads the output width in bytes from the chosen
 * paper's `custom` field and allocates `ltgpx`. `ltgpx` holds up to 128 pixel rows plus one row of
 * diffusion errors, and that error row persists across chunks and across `drawBand` calls.
 * `drawBand` diffuses each pixel's rounding error onto its neighbours, packs dark pixels into
 * bytes, and writes one block per chunk. `beginSheet` writes three line feeds; `startPage` and
 * `finish` write nothing.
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

public class ThermalRasterDriver extends PrintJob2 {

	public ThermalRasterDriver(PrinterDriver printerDriver, String manufacturer, String model, PrinterSettings printerSettings, PrintingPreferences printingPreferences, BluetoothTransportBase transport) {

		super(printerDriver, manufacturer, model, printerSettings, printingPreferences, transport);

		// When `limitedSizes` is set, only the 164-wide sizes are offered.
		boolean limitedSizes = manufacturer.contains("");

		OptionGroup paperSizeOptionGroup = new OptionGroup("", true);
		// Every size keeps a 14-unit margin on all four sides.
		paperSizeOptionGroup.addValue(new PaperSize("", 164, 164, new Rect(14, 14, 150, 150), ""), true);
		paperSizeOptionGroup.appendValue(new PaperSize("", 164, 232, new Rect(14, 14, 150, 218), ""));
		paperSizeOptionGroup.appendValue(new PaperSize("", 164, 300, new Rect(14, 14, 150, 286), ""));
		paperSizeOptionGroup.appendValue(new PaperSize("", 164, 368, new Rect(14, 14, 150, 354), ""));
		paperSizeOptionGroup.appendValue(new PaperSize("", 164, 504, new Rect(14, 14, 150, 490), ""));
		paperSizeOptionGroup.appendValue(new PaperSize("", 164, 640, new Rect(14, 14, 150, 626), ""));
		paperSizeOptionGroup.appendValue(new PaperSize("", 164, 776, new Rect(14, 14, 150, 762), ""));
		if (!limitedSizes) {
			paperSizeOptionGroup.appendValue(new PaperSize("", 226, 164, new Rect(14, 14, 212, 150), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 226, 232, new Rect(14, 14, 212, 218), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 226, 300, new Rect(14, 14, 212, 286), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 226, 368, new Rect(14, 14, 212, 354), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 226, 436, new Rect(14, 14, 212, 422), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 226, 504, new Rect(14, 14, 212, 490), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 226, 640, new Rect(14, 14, 212, 626), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 226, 708, new Rect(14, 14, 212, 694), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 226, 776, new Rect(14, 14, 212, 762), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 226, 844, new Rect(14, 14, 212, 830), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 312, 164, new Rect(14, 14, 298, 150), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 312, 232, new Rect(14, 14, 298, 218), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 312, 300, new Rect(14, 14, 298, 286), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 312, 436, new Rect(14, 14, 298, 422), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 312, 572, new Rect(14, 14, 298, 558), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 312, 640, new Rect(14, 14, 298, 626), ""));
			paperSizeOptionGroup.appendValue(new PaperSize("", 312, 844, new Rect(14, 14, 298, 830), ""));
		}
		addOptionGroup(paperSizeOptionGroup);

		OptionGroup resolutionOptionGroup = new OptionGroup("", false);
		resolutionOptionGroup.addValue(new Resolution("", 203, 203), true);
		addOptionGroup(resolutionOptionGroup);

	}

	@Override
	protected PageRenderer createRenderer(PrintJob2.PageGeometry geometry, final OutputStream output, InputStream input) throws IOException {

		final int BAND_HEIGHT = 128;

		// This throws `NumberFormatException` if the paper's `custom` text is not a whole number.
		final int byte_width = Integer.parseInt(getSettings().getPaper().custom);

		// One extra row holds the diffused errors
		final int[] ltgpx = new int[geometry.imageWidth * (BAND_HEIGHT + 1)];

		byte[] init = new byte[] {

		};

		output.write(init);
		output.flush();

		return new PageRenderer() {

			@Override
			public void startPage(int page, boolean isLastPage) {

			}

			@Override
			public void drawBand(int yOff, int start, Bitmap band) throws IOException {
				int width = band.getWidth();
				int height = band.getHeight();
				for (int offset = 0; offset < height; offset += BAND_HEIGHT) {
					int bh = height - offset;
					if (bh > BAND_HEIGHT) {
						bh = BAND_HEIGHT;
					}
					band.getPixels(ltgpx, 0, width, 0, offset, width, bh);

					int x, y;

					// Start of the error row, reused for every row
					int yL = width * BAND_HEIGHT;

					// Error carried from the previous pixel
					int[] erm = new int[] {
							0,
							0,
							0
					};
					int i = 0;
					int I = 0;
					byte[] mg = new byte[bh * byte_width];

					// Each pixel gathers 7/16 of the error from its left neighbour in this row,
					// plus 5/16, 3/16 and 1/16 from the row above at x, x+1 and x−1, all read from
					// the shared error row.
					for (y = 0; y < bh; y++) {

						int Ql = yL - 1;

						int Qt = yL;

						int Qr = yL + 1;

						for (x = 0; x < width; x++) {
							if (x >= byte_width * 8) {
								break;
							}

							I = y * width + x;

							// Luminance scaled by 1000
							int Lum = (ltgpx[I] & 0xFF) * 114 + ((ltgpx[I] >> 8) & 0xFF) * 587 + ((ltgpx[I] >> 16) & 0xFF) * 299;
							// Error from current and neighbor pixels
							int Err = 0;

							// `erm[0]` holds the previous row's error at x−1, saved before that
							// slot was overwritten. `ltgpx[Qt]` and `ltgpx[Qr]` still hold the
							// previous row's values, while `ltgpx[Ql]` already holds this row's.
							Err += erm[0] + 5 * ltgpx[Qt];
							// Error from the right pixel
							if (x + 1 < width) {
								Err += 3 * ltgpx[Qr];
							}

							// Error from the left pixel
							if ((x - 1) >= 0) {
								Err += 7 * ltgpx[Ql];
							}

							int cl = (Lum + Err / 16);
							int Lum2;

							if (cl < 0) {
								cl = 0;
							}
							if (cl > 255 * 1000) {
								cl = 255 * 1000;
							}

							// For example, mid grey gives 128000 with no error and prints white,
							// storing an error of −127000. The next grey pixel then gets 128000 −
							// 889000/16 = 72438, which prints black with an error of +72438.
							if (cl < 128 * 1000) {
								i = 128;
								Lum2 = 0;
								mg[(y * byte_width + x / 8)] |= (i >> x % 8);
								// The pixel is replaced by its printed value.
								ltgpx[I] = 0xFF000000;
							} else {
								i = 0;
								Lum2 = 255 * 1000;
								ltgpx[I] = 0xFFFFFFFF;
							}

							erm[0] = ltgpx[Qt];
							ltgpx[Qt] = cl - Lum2;

							Ql++;
							Qt++;
							Qr++;
						}
					}
					// The header is three fixed bytes and a zero, then `byte_width` and `bh`, each
					// followed by a zero byte, so both are sent as single bytes.
					output.write(new byte[] {
							0x1d,
							0x76,
							0x30,
							0,
							(byte) (byte_width),
							0,
							(byte) bh, 0
					});
					output.write(mg, 0, byte_width * bh);
				}
			}

			@Override
			public void beginSheet(int job) throws IOException {
				byte[] beginSheet = new byte[] {

				};
				output.write(beginSheet);
				// Three line feeds are sent before each sheet, and the output is flushed.
				output.write(0x0a);
				output.write(0x0a);
				output.write(0x0a);
				output.flush();
			}

			@Override
			public void finish() {
			}

		};
	}
}
