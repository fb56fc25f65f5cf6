/*
 * Declares paper, tray, print-mode and duplex options for a page printer and streams pages as
 * compressed 1-bit raster. `createRenderer` reads the chosen settings, builds a clustered-dot
 * threshold matrix whose cell size depends on draft mode, and writes a job header before returning
 * the `PageRenderer`. Because that header is flushed inside `createRenderer`, it always precedes
 * any page output. `drawBand` thresholds each pixel row against the matrix, packs it into bytes,
 * encodes it as count-prefixed literal and repeat records, and buffers several rows in `bout`
 * before sending them as one block. The renderer's callbacks share the matrix, the codes and the
 * buffers captured from `createRenderer`.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.print.model.FlagOption;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.print.model.TrayOption;
import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.printer.driver.PrinterDriver;
import app.transfer.BluetoothTransportBase;

import com.torrofen.printservice.cups.RasterFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PclDriver extends PrintJob2 {

	public PclDriver(PrinterDriver printerDriver, String manufacturer, String model, PrinterSettings printerSettings, PrintingPreferences printingPreferences, BluetoothTransportBase transport) {

		super(printerDriver, manufacturer, model, printerSettings, printingPreferences, transport);

		// The A4-sized 595 × 842 entry is the one added through `addValue` with `true`; the
		// letter, legal and folio sizes are appended around it.
		OptionGroup paperSizeOptionGroup = new OptionGroup("paper", true);
		paperSizeOptionGroup.appendValue(new PaperSize("letter", 612, 792, new Rect(9, 11, 603, 781), ""));
		paperSizeOptionGroup.addValue(new PaperSize("", 595, 842, new Rect(9, 11, 586, 831), ""), true);
		paperSizeOptionGroup.appendValue(new PaperSize("legal", 612, 1008, new Rect(9, 11, 603, 997), ""));
		paperSizeOptionGroup.appendValue(new PaperSize("folio", 612, 936, new Rect(9, 11, 603, 925), ""));
		addOptionGroup(paperSizeOptionGroup);

		OptionGroup trayGroup = new OptionGroup("tray", false);
		trayGroup.addValue(new TrayOption("tray1", null), true);
		trayGroup.appendValue(new TrayOption("manual", null));
		addOptionGroup(trayGroup);

		// Print mode is modelled as a resolution: draft is 300 and normal is 600, and draft also
		// drives the economode value and the dither cell size below.
		OptionGroup printModeGroup = new OptionGroup("printoutmode", false);
		printModeGroup.appendValue(new Resolution("draft", 300, 300));
		printModeGroup.addValue(new Resolution("normal", 600, 600), true);
		addOptionGroup(printModeGroup);

		OptionGroup duplexGroup = new OptionGroup("duplexmode", false);
		duplexGroup.addValue(new FlagOption("None"), true);
		duplexGroup.appendValue(new FlagOption("DuplexNoTumble"));
		duplexGroup.appendValue(new FlagOption("DuplexTumble"));
		addOptionGroup(duplexGroup);

	}

	@Override
	protected PageRenderer createRenderer(PrintJob2.PageGeometry geometry, final OutputStream output, InputStream input) throws IOException {
		final String paperCode;
		switch (getSettings().getPaper().getId()) {
			case "folio":
				paperCode = "";
				break;
			case "legal":
				paperCode = "";
				break;
			case "":
				paperCode = "";
				break;
			default:
				paperCode = "";
				break;
		}

		String tray = getSettings().getOptionGroup("tray").getValue().getId();
		String tryCode = tray.equals("manual") ? "" : "";

		boolean draft = getSettings().getOptionGroup("printoutmode").getValue().getId().equals("draft");
		String economode = draft ? "" : "OFF";

		final String resolution = draft ? "300" : "600";

		// Draft uses a 6×6 threshold cell and normal uses 8×8, so the matrix is built from the 3×3
		// or 4×4 template.
		final int CC = draft ? 6 : 8;

		final int[][] clusterTemplate = new int[CC][CC];

		// The matrix is four quadrants built from template rank r: top-left 254 −
		// 255(2r+1)/(CC²+1), bottom-right the same with 2r+2, and the other two from the
		// transposed complement shifted by 18/19 or 32/33. With CC = 6 and r = 0 the top-left
		// gives 254 − 255/37 = 248 and the bottom-right gives 254 − 510/37 = 241, so higher ranks
		// get lower thresholds.
		if (CC == 6) {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					clusterTemplate[i][j] = (254 - (255 * (((2 * RasterFile.cluster_template_3x[i][j]) + 1)) / ((CC * CC) + 1)));
				}
			}
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					clusterTemplate[i + 3][j + 3] = (254 - 255 * ((2 * RasterFile.cluster_template_3x[i][j]) + 1 + 1) / ((CC * CC) + 1));
				}
			}
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					clusterTemplate[i + 3][j] = (254 - 255 * ((2 * (8 - RasterFile.cluster_template_3x[2 - j][2 - i])) + 1 + 18) / ((CC * CC) + 1));
				}
			}
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					clusterTemplate[i][j + 3] = (254 - 255 * ((2 * (8 - RasterFile.cluster_template_3x[2 - j][2 - i])) + 1 + 19) / ((CC * CC) + 1));
				}
			}
		} else {
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					clusterTemplate[i][j] = (254 - (255 * (((2 * RasterFile.cluster_template_4x[i][j]) + 1)) / ((CC * CC) + 1)));
				}
			}
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					clusterTemplate[i + 4][j + 4] = (254 - 255 * ((2 * RasterFile.cluster_template_4x[i][j]) + 1 + 1) / ((CC * CC) + 1));
				}
			}
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					clusterTemplate[i + 4][j] = (254 - 255 * ((2 * (15 - RasterFile.cluster_template_4x[3 - j][3 - i])) + 1 + 32) / ((CC * CC) + 1));
				}
			}
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					clusterTemplate[i][j + 4] = (254 - 255 * ((2 * (15 - RasterFile.cluster_template_4x[3 - j][3 - i])) + 1 + 33) / ((CC * CC) + 1));
				}
			}
		}

		String duplex = ((FlagOption) getSettings().getOptionGroup("duplexmode").getValue()).getId();
		String duplexCode = "";
		switch (duplex) {
			case "DuplexTumble":
				duplexCode = "";
				break;
			case "DuplexNoTumble":
				duplexCode = "";
				break;
			default:
				duplexCode = "";
		}

		// How wide the image is, in bytes
		final int imageWidthBytes = (geometry.imageWidth + 7) / 8;

		// Output buffer collecting the compressed rows before they are sent
		final byte[] bout = new byte[4096];

		// The number of lines we will manage at once.
		final int BAND_HEIGHT = 128;

		// An input list of pixels
		final int[] ltgpx = new int[geometry.imageWidth * (BAND_HEIGHT + 1)];

		// The job header is written and flushed once, before any page, with economode and
		// resolution taken from the draft setting.
		output.write("".getBytes());
		output.write("@PJL SET USERNAME=android\n".getBytes());
		output.write("@PJL SET JOBNAME=Document\n".getBytes());
		output.write("@PJL SET HOLD=OFF\n".getBytes());
		output.write(("@PJL SET ECONOMODE=" + economode + "\n").getBytes());
		output.write("@PJL SET MEDIATYPE=REGULAR\n".getBytes());
		output.write(("@PJL SET RESOLUTION=" + resolution + "\n").getBytes());
		output.write("@PJL SET HQMMODE=OFF\n".getBytes());
		output.write("@PJL ENTER LANGUAGE=PCL\n".getBytes());
		output.write(("\u001bE\u001b&n8WdRegular" + tryCode + duplexCode + "").getBytes());
		output.flush();

		return new PageRenderer() {

			@Override
			public void startPage(int page, boolean isLastPage) throws IOException {

				// The resolution string is inserted twice into the per-page setup, followed by the
				// paper code, and flushed so each page starts with its own setup.
				byte[] startPage = ("" + resolution + "" + resolution + "").getBytes();
				output.write(startPage);

				output.write(paperCode.getBytes());

				output.write("".getBytes());
				output.flush();
			}

			@Override
			public void drawBand(int sheet, int yOff, Bitmap band) throws IOException {

				int width = band.getWidth();
				int height = band.getHeight();
				// The band is processed in chunks of at most 128 rows, which is all that fits in
				// `ltgpx`.
				for (int offset = 0; offset < height; offset += BAND_HEIGHT) {
					int bh = height - offset;
					if (bh > BAND_HEIGHT) {
						bh = BAND_HEIGHT;
					}

					band.getPixels(ltgpx, 0, width, 0, offset, width, bh);

					// x and y step through the input pixels, yLine is the start of the current
					// row in ltgpx. lineBufferPos is where the record count of the current row
					// goes in bout, bufferedLines counts the rows waiting in bout.
					int x, y, lineBufferPos = 0, bufferedLines = 0, yLine = 0, xc;

					for (y = offset; y < offset + bh; y++) {

						byte compressedLine[] = new byte[imageWidthBytes];

						// The threshold row cycles with the absolute row `yOff + y`, so the dither
						// pattern stays continuous across band boundaries.
						final int[] C = clusterTemplate[(yOff + y) % CC];

						// Set while passing white pixels; the current byte is then already stored
						boolean whiteRun = false;
						int color = 0;
						int bytePos = 0;
						int dataX = 128;
						for (x = 0; x < width; x++) {
							if (x / 8 >= imageWidthBytes) {
								break;
							}
							xc = ltgpx[yLine + x];
							// Pure white pixels are skipped. On entering a white run the partial
							// byte is stored and `bytePos` advances, so the zeros already in the
							// fresh `compressedLine` stand for white.
							if (xc == 0xFFFFFFFF) {
								if (!whiteRun) {
									compressedLine[bytePos++] = (byte) color;
									whiteRun = true;
								}
								continue;
							}
							// On leaving a white run the bit mask and byte are recomputed from x,
							// and the stored partial byte is reloaded. For example, with pixels
							// 0–2 dark, 3–4 white and 5 dark, x = 5 resumes byte 0 with mask 4 and
							// keeps the first three bits.
							if (whiteRun) {
								dataX = 128 >> (x % 8);
								bytePos = x / 8;
								color = compressedLine[bytePos];
								whiteRun = false;
							}

							if (xc == 0xFF000000) {
								color |= dataX;
							} else {
								// The weights 117, 601 and 306 add up to 1024, so the shift by 10
								// gives luminance from 0 to 255. A pixel is set when its darkness
								// exceeds the cell's threshold; mid grey 0x808080 has darkness
								// 127.
								if ((255 - ((117 * (xc & 0xFF) + 601 * ((xc >> 8) & 0xFF) + 306 * ((xc >> 16) & 0xFF)) >> 10)) > C[x % CC]) {
									color |= dataX;
								}
							}
							if ((dataX >>= 1) != 0) {
								continue;
							}
							compressedLine[bytePos++] = (byte) color;
							color = 0;
							dataX = 128;
						}
						// A final partial byte is stored unless the row ended inside a white run,
						// where it was already stored.
						if (!whiteRun && dataX != 128) {
							compressedLine[bytePos] = (byte) color;
						}

						yLine += width;

						// The record count of this row is stored in front of its data
						int outPos = lineBufferPos + 1;
						int lineBufferStart = 0;
						int lineRepeatCount = 0;
						int literalStart = 0;
						byte runValue;
						int runStart, runEnd, runLength;

						// The loop scans maximal runs of equal bytes. A run of two or more, or the
						// end of the row, triggers output: first any literal bytes pending since
						// `literalStart`, then the repeat. Tracing A B C C C D gives the count 3
						// followed by 01 A B, 81 C, 00 D.
						do {
							runValue = compressedLine[lineBufferStart];
							runEnd = lineBufferStart + 1;

							// Cannot have any more records if this exceeds 250
							if (lineRepeatCount > 250) {
								lineBufferStart = imageWidthBytes;
								runStart = lineBufferStart;
							} else {
								// Look ahead to see if next few bytes match, and merge them as well
								while (runEnd < imageWidthBytes && compressedLine[runEnd] == runValue) {
									runEnd++;
								}
								runStart = lineBufferStart;
								lineBufferStart = runEnd;
							}

							// Have a repeat we can encode, or at end of line
							if (lineBufferStart == imageWidthBytes || lineBufferStart - runStart > 1) {

								// Special case: whole line white
								if (runStart == 0 && lineBufferStart == imageWidthBytes && runValue == 0) {
									lineRepeatCount = 0xff;
									break;
								}

								// A single byte is not worth a repeat, send it as literal data
								if (lineBufferStart - runStart < 2) {
									runStart = lineBufferStart;
								}

								// Literal data before the run, stored as count-1
								int literalLength = runStart - literalStart;
								// A literal count of 7 or more spills into extra bytes. For
								// example, 10 bytes is written as 07 02, meaning 7 + 2 + 1.
								runLength = literalLength - 1;
								if (runLength >= 0) {
									if (runLength >= 0x07) {
										bout[outPos++] = (byte) (0x07);
										runLength -= 0x7;
										while (runLength >= 0xff) {
											bout[outPos++] = (byte) (0xff);
											runLength -= 0xff;
										}
									}

									// Now write the actual count
									bout[outPos++] = (byte) (runLength);

									// Copy the data across
									for (int i = 0; i < literalLength; i++) {
										bout[outPos++] = compressedLine[literalStart + i];
									}

									lineRepeatCount++;
								}

								// Repeated bytes, stored as count-2 followed by the value
								runLength = lineBufferStart - runStart - 2;
								if (runLength >= 0) {
									if (runLength >= 31) {
										bout[outPos++] = (byte) 0x9f;
										runLength -= 31;
										while (runLength >= 0xff) {
											bout[outPos++] = (byte) (0xff);
											runLength -= 0xff;
										}
										bout[outPos++] = (byte) runLength;
									} else {
										bout[outPos++] = (byte) (runLength | 0x80);
									}
									bout[outPos++] = runValue;
									lineRepeatCount++;
								}

								literalStart = lineBufferStart;
							}
						} while (lineBufferStart < imageWidthBytes);

						// The record count goes into the slot reserved at `lineBufferPos` before
						// this row's records.
						bout[lineBufferPos] = (byte) (lineRepeatCount);
						bufferedLines++;

						// Send the buffer once it is half full or at the end of the band
						if (outPos <= 2048 && y + 1 != (offset + bh)) {
							lineBufferPos = outPos;
						} else {
							byte intermediateBuffer[] = ("" + (outPos + 2) + "").getBytes();
							output.write(intermediateBuffer);
							output.write(0);
							output.write((byte) (bufferedLines));
							output.write(bout, 0, outPos);
							output.flush();

							lineBufferPos = 0;
							bufferedLines = 0;
						}
					}
				}
			}

			@Override
			public void beginSheet(int page) throws IOException {
				// Each sheet begins with an ASCII form feed.
				byte[] beginSheet = new byte[] {
						0x0c
				};
				output.write(beginSheet);
			}

			@Override
			public void finish() throws IOException {
				byte[] post;

				post = "".getBytes();

				// The trailer is three fixed strings, flushed together at the end of the job.
				output.write(post);
				post = "".getBytes();

				output.write(post);
				post = "".getBytes();

				output.write(post);

				output.flush();
			}
		};
	}

}
