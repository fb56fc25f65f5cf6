/*
 * Defines fixed paper sizes and a single 203 × 203 resolution for an ESC/POS printer, and renders
 * bands by dithering to 1 bit per pixel. createRenderer reads the bytes per raster line from the
 * selected paper's custom field. beginSheet feeds paper, startPage sets the print area width, and
 * drawBand converts the bitmap in chunks of up to 128 rows, sending each row either as a
 * repeated-byte pair or as raw bytes.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.printer.driver.PrinterDriver;
import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.transfer.BluetoothTransportBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ESC/POS printing driver.
 */
public class EscPosDriver2 extends PrintJob2 {

	/** Constructs driver. Initializes all options. */
	public EscPosDriver2(PrinterDriver printerClass,
			String printerId, String printerModel,
			PrinterSettings printerClassSettings,
			PrintingPreferences printerSettings,
			BluetoothTransportBase transport) {
		super(
			printerClass, printerId, printerModel,
			printerClassSettings, printerSettings, transport
		);
		OptionGroup group;
		// add paper options
		group = new OptionGroup("", true);
		if (printerId.contains("")) {
			// The first size added with true is the default, and appendValue adds the longer
			// lengths of the same width.
			group.addValue(new PaperSize(
				"", 164, 230, new Rect(14, 0, 150, 230), ""
			), true);
			group.appendValue(new PaperSize(
				"", 164, 360, new Rect(14, 0, 150, 360), ""
			));
			group.appendValue(new PaperSize(
				"", 164, 504, new Rect(14, 0, 150, 504), ""
			));
			group.appendValue(new PaperSize(
				"", 164, 648, new Rect(14, 0, 150, 648), ""
			));
			group.appendValue(new PaperSize(
				"", 164, 792, new Rect(14, 0, 150, 792), ""
			));
			group.appendValue(new PaperSize(
				"", 164, 1584, new Rect(14, 0, 150, 1584), ""
			));
		}
		if (printerId.contains("")) {
			group.addValue(new PaperSize(
				"", 226, 216, new Rect(11, 0, 215, 216), ""
			), true);
			group.appendValue(new PaperSize(
				"", 226, 360, new Rect(11, 0, 215, 360), ""
			));
			group.appendValue(new PaperSize(
				"", 226, 504, new Rect(11, 0, 215, 504), ""
			));
			group.appendValue(new PaperSize(
				"", 226, 648, new Rect(11, 0, 215, 648), ""
			));
			group.appendValue(new PaperSize(
				"", 226, 792, new Rect(11, 0, 215, 792), ""
			));
		}
		addOptionGroup(group);
		// resolution
		group = new OptionGroup("", false);
		// The only resolution offered, 203 × 203, is the default.
		group.addValue(new Resolution("", 203, 203), true);
		addOptionGroup(group);
	}

	@Override
	protected PageRenderer createRenderer(
		final PageGeometry geometry,
		final OutputStream out,
		final InputStream in
	) throws IOException {
		final int bandHeight = 128;
		// one extra row after the band holds the diffusion error
		final int[] pixel = new int[geometry.imageWidth * (bandHeight + 1)];
		String px = getSettings().getPaper().custom;
		// The custom field must parse as an integer; 48 bytes per line means 384 dots.
		final int bytesPerLine = Integer.parseInt(px);
		out.write(new byte[] {});
		out.flush();
		return new PageRenderer() {

			@Override
			public void beginSheet(int sheet) throws IOException {
				// feed paper
				out.write(new byte[] {
					0x1B, 0x4A, (bytesPerLine == 48) ? (byte) 0xa0 : (byte) 0x60
				});
				out.write(new byte[] {});
				out.write(new byte[bytesPerLine]);
				out.flush();
			}

			@Override
			public void startPage(int page, boolean backSide) throws IOException {
				out.write(new byte[] {});
				// set print area width
				out.write(new byte[] {
					0x1D, 0x57, (byte) (bytesPerLine * 8 & 255),
					(byte) (bytesPerLine * 8 >> 8)
				});
				out.flush();
			}

			@Override
			public void drawBand(int y, int height, Bitmap b) throws IOException {
				int lineWidth = b.getWidth();
				int lineCount = b.getHeight();
				for (int j = 0; j < lineCount; j += bandHeight) {
					// The last chunk may be shorter; 300 rows give chunks of 128, 128 and 44.
					int bandMax = (j + bandHeight) > lineCount ? lineCount - j : bandHeight;
					b.getPixels(pixel, 0, lineWidth, 0, j, lineWidth, bandMax);
					int[] error = new int[3];
					// bandLimit uses bandHeight rather than bandMax, so the error row always sits
					// at the same offset; its contents carry over between chunks and calls.
					int bandLimit = lineWidth * bandHeight;
					byte[] compressed = new byte[bytesPerLine * bandMax];
					// dither the band to 1 bit per pixel
					for (int i = 0, k = 0; i < bandMax; i++) {
						int n = bandLimit, left = bandLimit - 1, right = bandLimit + 1;
						for (int m = 0; m < lineWidth; m++, n++, left++, right++) {
							// Columns past bytesPerLine × 8 dots are dropped.
							if (m >= bytesPerLine * 8) { break; }
							// Luminance is scaled by 1000 (the weights sum to 1000), giving 0 to
							// 255000, and 128000 is the threshold.
							int c = (((pixel[k + m] >> 8) & 0xFF) * 587) + (((pixel[k + m] >> 16) & 0xFF) * 299) + ((pixel[k + m] & 0xFF) * 114);
							// Error from the row above at n, left and right, weighted 5, 7 and 3,
							// plus error[0], is divided by 16 and added.
							int e = error[0] + (pixel[n] * 5);
							if ((m + 1) < lineWidth) {
								e += 3 * pixel[right];
							}
							if ((m - 1) >= 0) {
								e += 7 * pixel[left];
							}
							c += e / 16;
							c = (c < 0) ? 0 : c;
							c = (c > ((255 * 1000) + 0)) ? ((255 * 1000) + 0) : c;
							if (c < (128 * 1000)) {
								// Dark pixels set bits with the most significant bit first: m = 10
								// sets 1 << 5 in byte 1.
								compressed[(i * bytesPerLine) + (m / 8)] |= 1 << (7 - (m % 8));
								pixel[k + m] = 0xFF000000;
							} else {
								c -= (255 * 1000) + 0;
								pixel[k + m] = 0xFFFFFFFF;
							}
							// error[0] keeps the old value at n before this pixel's residue
							// replaces it.
							error[0] = pixel[n];
							pixel[n] = c;
						}
						k += lineWidth;
					}
					out.write(new byte[] {});
					for (int i = 0; i < bandMax; i++) {
						// A row whose bytes are all equal is sent as the count −(bytesPerLine − 1)
						// and that one byte; for 48 bytes, a blank row becomes −47, 0x00. Any
						// other row is sent as the count bytesPerLine − 1 followed by the raw
						// bytes.
						int k = 1; // try RLE compression first
						while ((k < bytesPerLine) && (compressed[i * bytesPerLine] == compressed[(i * bytesPerLine) + k])){ k++; };
						if (k == bytesPerLine) {
							out.write(new byte[] { (byte) -(bytesPerLine - 1), compressed[i * bytesPerLine] });
						} else {
							out.write((byte) (bytesPerLine - 1));
							out.write(compressed, i * bytesPerLine, bytesPerLine);
						}
					}
				}
			}

			@Override
			public void finish() {
				// no-op
			}
		};
	}

}
