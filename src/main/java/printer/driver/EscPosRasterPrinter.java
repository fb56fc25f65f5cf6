/*
 * Turns rendered page bands into monochrome raster command streams for a family of label and
 * receipt printers, choosing paper sizes, resolution and command bytes from substrings of the
 * display name. The constructor registers a paper group and a single-resolution print-mode group.
 * createRenderer parses the custom paper dimensions, sends a run of zero bytes, and returns a
 * renderer whose methods share one pixel buffer and the parsed dimensions. Per sheet, beginSheet
 * clears the error-carry row, startPage sends setup commands, and drawBand dithers each band with
 * Floyd–Steinberg error diffusion into packed one-bit lines.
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

public class EscPosRasterPrinter extends PrintJob2 {

	public EscPosRasterPrinter(PrinterDriver driver, String id, String displayName, PrinterSettings settings, PrintingPreferences preferences, BluetoothTransportBase port) {
		super(driver, id, displayName, settings, preferences, port);

		// Marking the group with true on the first argument's companion flag and passing true to
		// addValue makes that entry the default; appendValue adds the remaining choices in list
		// order.
		OptionGroup paper = new OptionGroup("paper", true);

		if (displayName.contains("")) {
			if (displayName.endsWith("3") || displayName.endsWith("")) {
				paper.addValue(new PaperSize("", 595, 842, new Rect(10, 7, 586, 799), ""), true);
				paper.appendValue(new PaperSize("letter_cs", 612, 792, new Rect(10, 7, 602, 775), ""));
				paper.appendValue(new PaperSize("legal_cs", 612, 1008, new Rect(10, 7, 602, 991), ""));
				paper.appendValue(new PaperSize("a4_roll", 595, 842, new Rect(10, 34, 586, 825), ""));
				paper.appendValue(new PaperSize("letter_roll", 612, 792, new Rect(10, 34, 602, 775), ""));
				paper.appendValue(new PaperSize("legal_roll", 612, 1008, new Rect(10, 34, 602, 991), ""));
				paper.appendValue(new PaperSize("a4_proll", 595, 842, new Rect(10, 34, 586, 796), ""));
				paper.appendValue(new PaperSize("letter_proll", 612, 792, new Rect(10, 34, 602, 746), ""));
				paper.appendValue(new PaperSize("legal_proll", 612, 1008, new Rect(10, 34, 602, 962), ""));
				paper.appendValue(new PaperSize("custom_roll_letter", 612, 1008, new Rect(10, 34, 602, 962), ""));
			} else {
				paper.addValue(new PaperSize("", 595, 842, new Rect(10, 7, 586, 799), ""), true);
				paper.appendValue(new PaperSize("letter_cs", 612, 792, new Rect(12, 7, 600, 775), ""));
				paper.appendValue(new PaperSize("legal_cs", 612, 1008, new Rect(12, 7, 600, 991), ""));
				paper.appendValue(new PaperSize("a4_roll", 595, 842, new Rect(10, 33, 586, 825), ""));
				paper.appendValue(new PaperSize("letter_roll", 612, 792, new Rect(12, 31, 600, 775), ""));
				paper.appendValue(new PaperSize("legal_roll", 612, 1008, new Rect(12, 31, 600, 991), ""));
				paper.appendValue(new PaperSize("a4_proll", 595, 842, new Rect(10, 31, 586, 793), ""));
				paper.appendValue(new PaperSize("letter_proll", 612, 792, new Rect(12, 31, 600, 744), ""));
				paper.appendValue(new PaperSize("legal_proll", 612, 1008, new Rect(12, 31, 600, 960), ""));
				paper.appendValue(new PaperSize("custom_roll_letter", 612, 1008, new Rect(12, 31, 600, 960), ""));
			}
		} else if (displayName.contains("")) {
			if (displayName.contains("-260")) {
				paper.addValue(new PaperSize("", 298, 420, new Rect(11, 11, 287, 409), ""), true);
			} else {
				paper.addValue(new PaperSize("", 210, 298, new Rect(7, 7, 203, 290), ""), true);
			}
		} else if (displayName.contains("")) {
			paper.appendValue(new PaperSize("", 288, 842, new Rect(5, 5, 283, 837), ""));
			paper.appendValue(new PaperSize("", 288, 648, new Rect(5, 5, 283, 643), ""));
			paper.addValue(new PaperSize("", 288, 432, new Rect(5, 5, 283, 427), ""), true);
			paper.appendValue(new PaperSize("", 288, 288, new Rect(5, 5, 283, 283), ""));
			paper.appendValue(new PaperSize("", 288, 216, new Rect(5, 5, 283, 211), ""));
			paper.appendValue(new PaperSize("", 288, 141, new Rect(5, 5, 283, 136), ""));
			paper.appendValue(new PaperSize("", 288, 72, new Rect(5, 5, 283, 67), ""));
			paper.appendValue(new PaperSize("custom_roll_4in", 288, 842, new Rect(5, 5, 283, 837), ""));
		} else {
			paper.appendValue(new PaperSize("", 65, 65, new Rect(2, 4, 63, 57), ""));
			paper.appendValue(new PaperSize("", 82, 255, new Rect(2, 4, 80, 252), ""));
			paper.appendValue(new PaperSize("", 107, 255, new Rect(2, 4, 105, 252), ""));
			paper.appendValue(new PaperSize("", 110, 135, new Rect(2, 4, 108, 132), ""));
			paper.appendValue(new PaperSize("", 147, 82, new Rect(2, 4, 145, 78), ""));

			paper.appendValue(new PaperSize("", 175, 82, new Rect(2, 4, 173, 78), ""));
			paper.addValue(new PaperSize("", 175, 283, new Rect(2, 4, 173, 281), ""), true);
			paper.appendValue(new PaperSize("", 175, 505, new Rect(2, 4, 173, 503), ""));
			paper.appendValue(new PaperSize("", 175, 575, new Rect(2, 4, 173, 573), ""));
		}

		addOptionGroup(paper);

		int resolution;
		// The resolution found here becomes both the horizontal and vertical value of the only
		// print mode.
		if (displayName.contains("")) resolution = 203;
		else if (displayName.contains("") && !displayName.endsWith("3") && !displayName.endsWith("")) resolution = 200;
		else resolution = 300;

		OptionGroup printMode = new OptionGroup("printoutmode", false);
		printMode.addValue(new Resolution("normal", resolution, resolution), true);
		addOptionGroup(printMode);
	}

	@Override
	protected PageRenderer createRenderer(final PageGeometry geometry, final OutputStream out, final InputStream in) throws IOException {
		final PaperSize paper = getSettings().getPaper();
		final String paperId = paper.getId();
		// paper.custom holds the custom width and height as two integers separated by the split
		// pattern; paperCWidth feeds the width fields of the commands and paperCHeight the length
		// fields.
		final String[] customPaperSplit = paper.custom.split("");
		final int paperCWidth = Integer.parseInt(customPaperSplit[0]);
		final int paperCHeight = Integer.parseInt(customPaperSplit[1]);
		// Holds up to 128 band lines plus one extra row at offset 128 * imageWidth, which keeps
		// the diffusion error pushed below the last line so the next band can add it to its first
		// line.
		final int[] pixels = new int[geometry.imageWidth * 129];

		// leading zero bytes to reset the printer's input state
		if (getDisplayName().contains("")) out.write(new byte[700]);
		else if (getDisplayName().contains("")) out.write(new byte[200]);
		else out.write(new byte[350]);
		out.flush();

		return new PageRenderer() {

			@Override
			public void finish() throws IOException {
			}

			@Override
			public void beginSheet(int sheet) throws IOException {
				// Zeroes the carry row so error from the previous sheet does not leak into the
				// first band of this one.
				for (int x = 0; x < geometry.imageWidth; x++) pixels[128 * geometry.imageWidth + x] = 0;
				if (getDisplayName().contains("")) out.write(new byte[] {});
				else out.write(0x1a);
				out.flush();
			}

			@Override
			public void startPage(int page, final boolean lastPage) throws IOException {
				if (getDisplayName().contains("")) {
					// Multi-byte values are sent low byte first: a width of 600 becomes 600 % 256
					// = 88 and 600 / 256 = 2.
					out.write(new byte[] {
						0x1b, 0x69, 0x61, 0x00, // use command mode
						0x1b, 0x40, // clear printer
						0x1b, 0x7e, 0x70, 0x00, 0x00,
						0x1b, 0x7e, 0x64, (byte) 0x80, 0x00,
						0x1b, 0x7e, 0x66, (byte) (paperId.endsWith("proll") ? 2 : 1),
						0x1b, 0x7e, 0x77, (byte) (paperCWidth % 256), (byte) (paperCWidth / 256), // set media width
						0x1b, 0x7e, 0x68, (byte) (paperCHeight % 256), (byte) (paperCHeight / 256), // set media length
						0x1b, 0x7e, 0x65, 0x44, 0x00
					});
				} else if (getDisplayName().contains("")) {
					out.write(new byte[] {});
				} else if (getDisplayName().contains("")) {
					out.write(new byte[] {
						0x1b, 0x40, // clear printer
						0x1b, 0x69, 0x61, 0x01, // use command mode
						0x1b, 0x69, 0x7a, (byte) 0x80, 0x0b, (byte) (getSettings().getPaperWidth() * 254 / 72 / 10), (byte) (getSettings().getPaperHeight() * 254 / 72 / 10), // paper size in mm
						(byte) (paperCHeight % 256), (byte) (paperCHeight / 256), 0x00, 0x00, (byte) (page > 0 ? 0x01 : 0x00), 0x00,
						0x1b, 0x69, 0x4d, 0x40,
						0x1b, 0x69, 0x41, 0x01,
						0x1b, 0x69, 0x4b, 0x08,
						0x1b, 0x69, 0x64, 0x00, 0x00, 0x4d, 0x00
					});
				} else {
					// The checks are not exclusive, so when several suffixes match, the last
					// matching assignment decides the code; with no match the code stays 0.
					byte paperCode = 0;
					if (paperId.endsWith("")) paperCode = (byte) 0xe5;
					if (paperId.endsWith("")) paperCode = (byte) 0x98;
					if (paperId.endsWith("")) paperCode = 0x66;
					if (paperId.endsWith("")) paperCode = 0x4c;
					if (paperId.endsWith("")) paperCode = 0x32;
					if (paperId.endsWith("")) paperCode = 0x1a;
					out.write(new byte[] {
						0x1b, 0x40, // ESC+@: initialize printer
						0x1b, 0x69, 0x61, 0x01, // ESC+i+a
						0x1b, 0x69, 0x7a, (byte) 0x8e, 0x0b, 0x66, paperCode, (byte) (paperCHeight % 256), (byte) (paperCHeight / 256), 0x00, 0x00, (byte) (page > 0 ? 0x01 : 0x00), 0x00, // ESC+i+z
						0x1b, 0x69, 0x64, 0x00, 0x00, 0x4d, 0x00 // ESC+i+d
					});
				}
			}

			@Override
			public void drawBand(int sheet, int band, Bitmap src) throws IOException {
				int w = src.getWidth(), h = src.getHeight(), seek = 0;
				final boolean upsideDown = !getDisplayName().contains("");

				do {
					int lines;
					// Splits the band into chunks of at most 128 lines to fit the buffer; a height
					// of 300 is sent as 128, 128 and 44 lines.
					if (seek + 128 > h) lines = h - seek;
					else lines = 128;

					src.getPixels(pixels, 0, w, 0, seek, w, lines);

					// mirror each line horizontally for certain printers
					if (upsideDown) {
						// Reverses each line in place by swapping from both ends toward the
						// middle.
						for (int y = 0; y < lines; y++) {
							int a = y * w, b = (y + 1) * w - 1;
							while (a < b) {
								final int tmp = pixels[a];
								pixels[a++] = pixels[b];
								pixels[b--] = tmp;
							}
						}
					}

					byte[] printCommandP1 = {};
					byte[] printCommandP2 = {};
					byte[] fillCommand = {};

					// Each line packs 8 pixels per byte, so a width of 203 needs (203 + 7) / 8 =
					// 26 bytes; data has one spare byte because ig is advanced past the last byte
					// and cleared.
					int lb, bitcount = (w + 7) / 8; // bytes per line, rounded up
					int blanks = 0;

					byte[] data = new byte[bitcount + 1];

					// convert the first pixel and add the error carried over from the previous band
					pixels[0] = (pixels[0] & 0xff) * 114 + ((pixels[0] >> 8) & 0xff) * 587 + ((pixels[0] >> 16) & 0xff) * 299 + pixels[128 * w];

					for (int y = 0; y < lines; y++) {
						data[0] = 0;
						int m, i, run = 0;
						for (int x = 0, ig = 0; x < w; x++) {
							m = pixels[y * w + x];

							// check if its on
							if (m < 128000) data[ig] |= (1 << (7 - (x % 8)));
							else m -= 255000;
							
							// apply fs filter
							if ((x + 1) < w) {
								i = y * w + (x + 1);
								// Neighbours are converted from colour to luminance the first time
								// they receive error; on the first line the right neighbour also
								// picks up its carry-row value, on later lines it was already
								// converted when the line above diffused into it.
								pixels[i] = (y == 0 ? ((pixels[i] & 0xff) * 114 + ((pixels[i] >> 8) & 0xff) * 587 + ((pixels[i] >> 16) & 0xff) * 299 + pixels[128 * w + (x + 1)])
										: pixels[i]) + (m * 7 >> 4); // 7/16
							}
							if ((x - 1) >= 0) {
								i = (y + 1) * w + (x - 1);
								pixels[i] += m * 3 >> 4; // 3/16
							}
							i = (y + 1) * w + x;
							// The pixel below is converted here only at x = 0, because for x > 0
							// it was already converted as the lower-right neighbour of x - 1. When
							// y + 1 reaches the chunk's line count the target row starts from 0,
							// so for a 128-line chunk it becomes the fresh carry row.
							pixels[i] = (x == 0 ? ((y + 1) < lines ? ((pixels[i] & 0xff) * 114 + ((pixels[i] >> 8) & 0xff) * 587 + ((pixels[i] >> 16) & 0xff) * 299) : 0) : pixels[i]) + (m * 5 >> 4); // 5/16
							if ((x + 1) < w) {
								i = (y + 1) * w + (x + 1);
								pixels[i] = ((y + 1) < lines ? ((pixels[i] & 0xff) * 114 + ((pixels[i] >> 8) & 0xff) * 587 + ((pixels[i] >> 16) & 0xff) * 299) : 0) + (m >> 4); // 1/16
							}

							// At each full byte or the end of the line, run moves to one past the
							// last non-zero byte, so trailing white bytes are not sent.
							if (((x + 1) % 8 == 0) || ((x + 1) == w)) {
								if (data[ig] != 0) run = ig + 1;
								ig++;
								data[ig] = 0;
							}
						}

						// emit pending blank lines
						if ((run > 0 && blanks > 0) || blanks == 0xFF) {
							if (getDisplayName().contains("")) {
								fillCommand[3] = (byte) blanks;
								out.write(fillCommand);
							} else {
								for (int k = 0; k < blanks; k++) out.write(0x5a);
							}
							blanks = 0;
						}

						if (run > 0) {
							if (getDisplayName().contains("")) {
								out.write(printCommandP1);
								printCommandP2[3] = (byte) (run & 0xff);
								printCommandP2[4] = (byte) (run >> 8);
								out.write(printCommandP2);
								out.write(data, 0, run);
								fillCommand[3] = 1;
								out.write(fillCommand);
							} else if (getDisplayName().contains("")) {
								// The line is sent in two halves, each prefixed by its byte count
								// minus one, after a length field of paperCWidth + 2 sent low byte
								// first.
								lb = paperCWidth / 2; // left half
								out.write(0x47);
								out.write((paperCWidth + 2) & 0x00ff);
								out.write((paperCWidth + 2) >> 8);
								out.write(lb - 1); // less one

								out.write(data, 0, lb);

								out.write(paperCWidth - lb - 1);
								out.write(data, lb, paperCWidth - lb);
							} else if (getDisplayName().contains("")) {
								out.write(0x67);

								out.write(0);
								out.write(0x5a);
								// At most 90 bytes are sent and the rest is zero-padded, so run =
								// 30 gives 30 data bytes and 60 zeros.
								out.write(data, 0, run > 90 ? 90 : run);
								run = run < 90 ? run : 90;
								for (; run < 90; run++) {
									// pad the line to 90 bytes
									out.write(0x00);
								}
							} else {
								out.write(0x67);

								out.write(0);
								out.write(0x68);
								out.write(0);
								out.write(0);
								out.write(0);

								out.write(data, 0, run > 98 ? 98 : run);
								run = run < 98 ? run : 98;
								// Data is capped at 98 bytes and padding runs from run + 3 up to
								// 103, so data plus padding always totals 101 bytes; run = 40
								// gives 61 zeros.
								for (run = run + 3; run < 104; run++) {
									// pad the line
									out.write(0x00);
								}
							}
						} else blanks++;
					}

					// Blank lines still pending at the end of a chunk are flushed so the next
					// chunk starts with an empty count.
					if (blanks > 0) {
						if (getDisplayName().contains("")) {
							fillCommand[3] = (byte) blanks;
							out.write(fillCommand);
						} else {
							for (int i = 0; i < blanks; i++) out.write(0x5a);
						}
					}

					seek += lines;
				} while (seek < h);
			}
		};
	}
}
