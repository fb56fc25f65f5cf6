/*
 * Turns rendered page bitmaps into a compressed 1-bit stream for one printer family and wraps each
 * part in command blocks. The constructor registers the paper and print-mode options.
 * createRenderer reads the chosen paper, builds an 8x8 dither matrix and, over USB, runs a
 * request/reply handshake before returning a PageRenderer. That renderer's methods share the
 * streams, the threshold matrix, the work buffers and the handshake bytes kept in initData, so
 * finish depends on createRenderer having built them. Two flags fixed at construction choose
 * between the two-way USB exchange and a write-only stream, and between short and extended block
 * layouts.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.cups.RasterFile;

import app.printer.driver.PrinterDriver;
import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.transfer.BluetoothTransportBase;
import app.transfer.UsbPrinterTransport;
import app.log.AnalyticsTracker;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class CupsRasterWriter extends PrintJob2 {

	/**
	 * Chooses the 72-byte raster header, the 128-byte page block, the 8-byte band header with the
	 * row count first, and one extra handshake exchange; it is set from a suffix test on the
	 * printer name.
	 */
	private final boolean extendedHeader;
	/**
	 * True only for a USB transport; then every command is flushed and its reply read back, while
	 * otherwise the stream is written one way and the input is never read.
	 */
	private final boolean bidirectional;
	
	public CupsRasterWriter(
			PrinterDriver driver,
			String printerName,
			String sourcePath,
			PrinterSettings settings,
			PrintingPreferences printingPreferences,
			BluetoothTransportBase transport) {

		super(driver, printerName, sourcePath, settings, printingPreferences, transport);
		
		extendedHeader = printerName.endsWith("");
		bidirectional = transport instanceof UsbPrinterTransport;

		// available papers
		{
			// The last PaperSize string is parsed in createRenderer as "paper code, bytes per
			// raster line"; for example "1,608" gives code 1 and 608 bytes, so at most 4864 dots
			// per line are encoded.
			OptionGroup papers = new OptionGroup("paper", true);
			
			papers.appendValue(new PaperSize("letter", 612, 792, new Rect(14, 14, 598, 778), "1,608"));
			papers.addValue(new PaperSize("", 595, 841, new Rect(13, 14, 582, 827), "9,592"), true);
	
			addOptionGroup(papers);
		}
		
		// available print modes
		{
			OptionGroup printModes = new OptionGroup("printoutmode", false);
			
			// The third Resolution value drops to 400 only for extended-header printers whose name
			// lacks "res6"; in every other case both values are 600.
			printModes.addValue(new Resolution("normal", 600, extendedHeader && !printerName.contains("res6") ? 400 : 600), true);
			
			addOptionGroup(printModes);
		}
	}
	
	/**
	 * Reads the selected paper, prepares shared buffers and the dither matrix, and runs the USB
	 * handshake when bidirectional. It returns a renderer whose methods all write to out and, in
	 * bidirectional mode, read replies through one DataInputStream wrapping in.
	 */
	@Override
	protected PageRenderer createRenderer(final PageGeometry geometry,
			final OutputStream out, final InputStream in) throws IOException {
		
		final DataInputStream dis = bidirectional ? new DataInputStream(in) : null;
		// Holds one band of at most 128 rows of pixels, with room for 132 rows of imageWidth,
		// assuming the band bitmap is no wider than imageWidth.
		final int pixels[] = new int[geometry.imageWidth * 132];
		// Holds the compressed output of one band; drawBand only ORs bits into it, so it is zeroed
		// before each band.
		final byte pageData[] = new byte[128 * 1024];
		final PaperSize paper = (PaperSize)getSettings().getOptionGroup("paper").getValue();

		// A custom value without a comma, or with parts that are not numbers, throws here before
		// any data is sent.
		final int paperCode = Integer.parseInt(paper.custom.split(",")[0]);
		final int bytesPerLine = Integer.parseInt(paper.custom.split(",")[1]);

		// Builds an 8x8 ordered-dither matrix on the 0..255000 scale of drawBand's luminance sum.
		// Each cell is 254000 - rank*255000/65, with rank 2t+1 in the top-left quadrant and 2t+2
		// in the bottom-right. The other two quadrants read the template mirrored as t = 15 -
		// entry, with rank 2t+33 bottom-left and 2t+34 top-right. A template holding 0..15 once
		// each therefore gives ranks 1..64 once each.
		final int thresholds[][] = new int[8][8];

		// Worked example: rank 1 gives 254000 - 3923 = 250077, so drawBand dots a gray level g
		// (density g*1000) only when g*1000 < 4923, that is g <= 4. Rank 64 gives 2924, which dots
		// every g <= 252.
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++)
				thresholds[y][x] = 254000 - ((RasterFile.cluster_template_4x[y][x] * 2) + 1) * 255000 / 65;

		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++)
				thresholds[y + 4][x + 4] = 254000 - ((RasterFile.cluster_template_4x[y][x] * 2) + 1 + 1) * 255000 / 65;

		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++)
				thresholds[y + 4][x] = 254000 - ((15 - RasterFile.cluster_template_4x[3 - x][3 - y]) * 2 + 1 + 32) * 255000 / 65;

		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++)
				thresholds[y][x + 4] = 254000 - ((15 - RasterFile.cluster_template_4x[3 - x][3 - y]) * 2 + 1 + 33) * 255000 / 65;

		final byte initData[];
		// Each exchange writes, flushes, then blocks in readFully on a 6-byte reply header whose
		// bytes 2-3 hold the little-endian total length including those 6 bytes. The remaining
		// bytes are read and dropped so the next reply starts aligned; for example tmp[2]=0x20,
		// tmp[3]=0 leaves 26 bytes. End of stream throws EOFException.
		if (bidirectional) {

			byte tmp[] = new byte[6];

			out.write(new byte[] {} );
			out.flush();

			dis.readFully(tmp);
			int dataLen = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8) - 6;
			dis.readFully(new byte[dataLen]);

			out.write(new byte[] {} );
			out.flush();

			dis.readFully(tmp);
			dataLen = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8) - 6;
			dis.readFully(new byte[dataLen]);

			out.write(new byte[] {} );
			out.flush();

			dis.readFully(tmp);
			// Only this reply is kept: its first two payload bytes go into initData at 22-23, and
			// finish echoes them later.
			byte[] data = new byte[(tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8) - 6];
			dis.readFully(data);

			// Extended-header printers take one more exchange at this point.
			if (extendedHeader) {

				out.write(new byte[] {} );
				out.flush();

				dis.readFully(tmp);
				int dataLen2 = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8) - 6;
				dis.readFully(new byte[dataLen2]);
			}

			// initData outlives this method because finish resends it with byte 20 changed from 1
			// to 6.
			initData = new byte[] { -95, -31, 76, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, data[0], data[1], 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

			out.write(initData);
			out.flush();

			dis.readFully(tmp);
			dataLen = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8) - 6;
			dis.readFully(new byte[dataLen]);

			// Polls up to five times, one second apart, and stops early when the low four bits of
			// reply byte 4 are zero; after five misses it carries on without error.
			for (int ii = 0; ii < 5; ii++) {
				out.write(new byte[] {} );
				out.flush();

				dis.readFully(tmp);
				dataLen = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8) - 6;
				dis.readFully(new byte[dataLen]);

				if ((tmp[4] & 0x0f) == 0x00)
					break;

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt is only logged: the poll goes on, and the thread's interrupt
					// flag stays cleared after sleep throws.
					AnalyticsTracker.logError(e);
				}
			}

			out.write(new byte[] {} );
			out.flush();

			dis.readFully(tmp);
			dataLen = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8) - 6;
			dis.readFully(new byte[dataLen]);

			out.write(new byte[] {} );
			out.flush();

			dis.readFully(tmp);
			dataLen = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8) - 6;
			dis.readFully(new byte[dataLen]);

			out.write(new byte[] {} );
			out.flush();

			dis.readFully(tmp);
			dataLen = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8) - 6;
			dis.readFully(new byte[dataLen]);

			out.write(new byte[] {} );
			out.flush();

			dis.readFully(tmp);
			dataLen = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8) - 6;
			dis.readFully(new byte[dataLen]);

		} else {
			// Write-only mode has no handshake, and initData stays empty because finish touches it
			// only when bidirectional.
			initData = new byte[0];
			out.write(new byte[] {} );
		}

		return new PageRenderer() {

			// In bidirectional mode this polls for a 16-bit counter equal to copies + 1, sends
			// copies + 1, then polls again until the status nibble is zero and a second counter
			// matches. Each poll gives up silently after 15 one-second tries.
			@Override
			public void beginSheet(int copies) throws IOException {

				if (bidirectional) {

					byte tmp[] = new byte[6];

					out.write(new byte[] {} );
					out.flush();

					out.write(new byte[] {} );
					out.flush();

					for (int ii = 0; ii < 15; ii++) {

						out.write(new byte[] {} );
						out.flush();

						dis.readFully(tmp);
						byte[] data = new byte[(tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8) - 6];
						dis.readFully(data);

						// The counter is little-endian in payload bytes 12-13; for copies = 2 the
						// loop waits for 3, read as bytes 03 00.
						int ff = (data[12] & 0xff) + ((data[13] & 0xff) << 8);
						if (ff == copies + 1)
							break;

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							AnalyticsTracker.logError(e);
						}
					}

					// Sends copies + 1 as a 16-bit little-endian value in bytes 4-5, so only its
					// low 16 bits reach the printer.
					out.write(new byte[] { -89, -32, 6, 0, (byte)((copies + 1) & 0xff), (byte)(((copies + 1) >> 8) & 0xff) } );
					out.flush();

					dis.readFully(tmp);
					int dataLen = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8) - 6;
					dis.readFully(new byte[dataLen]);

					for (int ii = 0; ii < 15; ii++) {

						out.write(new byte[] {} );
						out.flush();

						dis.readFully(tmp);
						byte[] data = new byte[(tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8) - 6];
						dis.readFully(data);

						if (((tmp[4] & 0x0f) == 0x00) && ((data[14] & 0xff) + ((data[15] & 0xff) << 8) == copies + 1))
							break;

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							AnalyticsTracker.logError(e);
						}
					}
				} else {
					// Write-only mode sends fixed blocks, and two of them are chosen by
					// extendedHeader.
					if (extendedHeader)
						out.write(new byte[] {} );
					else
						out.write(new byte[] {} );

					out.write(new byte[] {} );
					out.write(new byte[] {} );
					if (extendedHeader)
						out.write(new byte[] {} );
					else
						out.write(new byte[] {} );
				}
			}

			// Builds a raster header of 44 or 72 bytes. Bytes 2-3 hold the block's own length,
			// followed by little-endian 16-bit fields for image left, image top, bytesPerLine,
			// image height and paper size in dots.
			@Override
			public void startPage(int page, boolean copy) throws IOException {

				if (bidirectional) {
					out.write(new byte[] {} );

					int length = extendedHeader ? 72 : 44;
					byte data[] = new byte[length];

					data[0] = (byte)0xa0;
					data[1] = (byte)0xd0;

					data[2] = (byte)(length & 0xff);
					data[3] = (byte)((length >> 8) & 0xff);

					data[6] = (byte)0xbc;
					data[7] = (byte)0x09;

					data[8] = (byte)(paperCode == 1 ? 0x0d : 0x02);

					data[16] = (byte)0x01;
					data[17] = (byte)0x81;
					data[18] = (byte)0x04;
					data[19] = (byte)0x00;

					data[20] = (byte)0x01;
					data[21] = (byte)0x01;

					data[22] = (byte)0x02;
					data[23] = (byte)0x00;

					data[24] = (byte)0x00;
					data[25] = (byte)0x00;

					data[26] = (byte)(geometry.imageLeft & 0xff);
					data[27] = (byte)((geometry.imageLeft >> 8) & 0xff);

					data[28] = (byte)(geometry.imageTop & 0xff);
					data[29] = (byte)((geometry.imageTop >> 8) & 0xff);

					data[30] = (byte)(bytesPerLine & 0xff);
					data[31] = (byte)((bytesPerLine >> 8) & 0xff);

					data[32] = (byte)(geometry.imageHeight & 0xff);
					data[33] = (byte)((geometry.imageHeight >> 8) & 0xff);

					// Paper size in dots is points times resolution over 72: letter width 612 at
					// 600 gives 5100, written as EC 13.
					data[34] = (byte)(((paper.width * geometry.horizontalResolution / 72) >> 0) & 0xff);
					data[35] = (byte)(((paper.width * geometry.horizontalResolution / 72) >> 8) & 0xff);

					data[36] = (byte)(((paper.height * geometry.verticalResolution / 72) >> 0) & 0xff);
					data[37] = (byte)(((paper.height * geometry.verticalResolution / 72) >> 8) & 0xff);

					data[38] = (byte)0x00;
					data[39] = (byte)0x00;

					data[40] = (byte)0x01;

					out.write(data);
					out.write(new byte[] {} );
					out.write(new byte[] {} );
					out.write(new byte[] {} );
					out.flush();
				} else {
					// Write-only mode first sends a 112- or 128-byte page block with the paper
					// code and id. It then sends the same raster header as the bidirectional
					// branch, except that bytes 38-40 stay zero.
					int length = extendedHeader ? 128 : 112;
					byte data[] = new byte[length];

					data[0] = (byte)0x02;

					data[2] = (byte)(length & 0xff);
					data[3] = (byte)((length >> 8) & 0xff);

					data[4] = (byte)paperCode;

					// The id is copied as UTF-16LE into bytes 8-71 and cut at 64 bytes (32
					// characters); shorter ids leave the rest zero.
					byte name[] = paper.getId().getBytes("UTF-16LE");
					for (int ii = 0; (ii < name.length) && (ii < 64); ii++)
						data[8 + ii] = name[ii];

					data[76] = 0x07;

					data[84] = 0x01;

					data[88] = (byte)0x01;

					data[92] = (byte)0x01;

					data[100] = (byte)0xf9;
					data[101] = (byte)0x08;

					out.write(data);

					length = extendedHeader ? 72 : 44;
					data = new byte[length];

					data[0] = (byte)0xa0;
					data[1] = (byte)0xd0;

					data[2] = (byte)(length & 0xff);
					data[3] = (byte)((length >> 8) & 0xff);

					data[6] = (byte)0xbc;
					data[7] = (byte)0x09;

					data[8] = (byte)(paperCode == 1 ? 0x0d : 0x02);

					data[16] = (byte)0x01;
					data[17] = (byte)0x81;
					data[18] = (byte)0x04;
					data[19] = (byte)0x00;

					data[20] = (byte)0x01;
					data[21] = (byte)0x01;

					data[22] = (byte)0x02;
					data[23] = (byte)0x00;

					data[24] = (byte)0x00;
					data[25] = (byte)0x00;

					data[26] = (byte)(geometry.imageLeft & 0xff);
					data[27] = (byte)((geometry.imageLeft >> 8) & 0xff);

					data[28] = (byte)(geometry.imageTop & 0xff);
					data[29] = (byte)((geometry.imageTop >> 8) & 0xff);

					data[30] = (byte)(bytesPerLine & 0xff);
					data[31] = (byte)((bytesPerLine >> 8) & 0xff);

					data[32] = (byte)(geometry.imageHeight & 0xff);
					data[33] = (byte)((geometry.imageHeight >> 8) & 0xff);

					data[34] = (byte)(((paper.width * geometry.horizontalResolution / 72) >> 0) & 0xff);
					data[35] = (byte)(((paper.width * geometry.horizontalResolution / 72) >> 8) & 0xff);

					data[36] = (byte)(((paper.height * geometry.verticalResolution / 72) >> 0) & 0xff);
					data[37] = (byte)(((paper.height * geometry.verticalResolution / 72) >> 8) & 0xff);

					out.write(data);
					out.write(new byte[] {} );
					out.write(new byte[] {} );
				}
			}

			// Encodes the bitmap in bands of up to 128 rows; a 300-row bitmap yields bands of 128,
			// 128 and 44 rows. Each band is dithered row by row and compressed with a fresh
			// history, previous row, mode bits and bit mask, so no band's encoding depends on
			// another.
			@Override
			public void drawBand(int sheet, int page, Bitmap bitmap)
					throws IOException {

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				int byteCounter = 0;
				int y0 = 0;

				// at least one band is always sent, even for an empty bitmap
				do {

					byteCounter = 0;

					Arrays.fill(pageData, (byte)0x00);

					// history lists up to 16 distinct byte values, most recent first, and gives
					// literals a short code.
					byte history[]  = new byte[16];
					byte blank[]    = new byte[bytesPerLine];
					byte previous[] = new byte[bytesPerLine];
					byte current[]  = new byte[bytesPerLine];

					int maxHistoryIndex = 0;
					int y1 = (y0 + 128 > height) ? height - y0 : 128;

					bitmap.getPixels(pixels, 0, width, 0, y0, width, y1);

					// mode decides whether "same as row above" or "row above shifted one byte"
					// gets the 1-bit code. leftMode does the same for "copy of left byte" and
					// "copy of byte two left". mask marks the next output bit, MSB first.
					int mode = 0;
					int leftMode = 0;
					int mask = 0x80;

					for (int y = 0; y < y1; y++) {

						// the last line becomes the reference, the current line starts empty
						System.arraycopy(current, 0, previous, 0, current.length);
						System.arraycopy(blank, 0, current, 0, current.length);

						byte acc = 0;
						int accumulatorMask = 0x80;
						// The matrix row is the absolute row plus the page number, so the pattern
						// shifts one row per page; the column is x % 8.
						int[] thresholdArray = thresholds[(page + y0 + y) % 8];

						int index = 0;
						boolean wasWhite = false;
						for (int x = 0; x < width; x++) {
							// Pixels beyond bytesPerLine*8 dots are dropped.
							if (x >= bytesPerLine * 8)
								break;

							int pixel = pixels[y * width + x];

							// Only exact opaque white is skipped: the first white pixel of a run
							// stores the partial accumulator into current and advances index, and
							// skipped bits stay zero from the blank copy.
							if (pixel == 0xffffffff) {
								if (!wasWhite) {
									current[index] = (byte)acc;
									wasWhite = true;
									index++;
								}
								continue;
							}

							// On leaving a white run, the bit mask and byte index are recomputed
							// from x and the accumulator is reloaded from that byte; for example x
							// = 13 gives index 1 and mask 0x04.
							if (wasWhite) {
				    			accumulatorMask = 0x80;
				            	accumulatorMask >>= x % 8;
				            	index = x / 8;
				            	acc = current[index];
				            	wasWhite = false;
							}

							boolean dot = false;
							if (pixel == 0xff000000) {
								dot = true;
							} else {
								// Uses Rec. 601 luma weights scaled by 1000, so white sums to
								// 255000 and a gray g sums to g*1000.
								int density = (((pixel >> 16) & 0xff) * 299 + ((pixel >> 8) & 0xff) * 587 + (pixel & 0xff) * 114);
								if (density < 255000 - thresholdArray[x % 8])
									dot = true;
							}

							if (dot)
								acc |= accumulatorMask;
			
							accumulatorMask >>= 1;

							if (accumulatorMask == 0) {
								accumulatorMask = 0x80;
								current[index] = (byte)acc;
								index++;
								acc = 0x00;
	            			}
						}

						// Each byte of the row is coded either as a run, advancing x by its
						// length, or as a literal, advancing x by one.
						for (int x = 0; x < bytesPerLine;) {

							int repeatCount = 0;
							int invertCount = 0;

							// repeatCount counts bytes equal to the row above, and invertCount
							// counts bytes equal to the row above one byte further right. Both
							// need y > 0, and the two left runs need x > 0 and x > 1.
							if (y > 0) {
				            	while (((x + repeatCount) < bytesPerLine) && (current[x + repeatCount] == previous[x + repeatCount]))
				            		repeatCount++;

				            	while (((x + invertCount + 1) < bytesPerLine) && (current[x + invertCount] == previous[x + invertCount + 1]))
				            		invertCount++;
							}

							int leftCount = 0;
							int leftLeftCount = 0;

							if (x > 0) {
								while (((x + leftCount) < bytesPerLine) && (current[x + leftCount] == current[x + leftCount - 1]))
									leftCount++;
							}

				            if (x > 1) {
								while (((x + leftLeftCount) < bytesPerLine) && (current[x + leftLeftCount] == current[x + leftLeftCount - 2]))
									leftLeftCount++;
				            }

							// Runs of one are coded as literals. The longest run wins, and ties go
							// to repeat, then invert, then left, then left-left.
							if (repeatCount > 1 || invertCount > 1 || leftCount > 1 || leftLeftCount > 1) {

								int offset = 0;
								int count = 0;

								// Offset 0 is a single 0 bit naming the kind that mode currently
								// favours. Offset 2 (1100) names the other kind and flips mode, so
								// that kind becomes the 1-bit code afterwards. Offsets 3 (1110)
								// and 5 (111110, which flips leftMode) do the same for the two
								// left kinds.
								if (repeatCount >= invertCount && repeatCount >= leftCount && repeatCount >= leftLeftCount) {
				            		offset = mode != 0 ? 2 : 0;
				            		count = repeatCount;
				            	} else
				            		if (invertCount >= repeatCount && invertCount >= leftCount && invertCount >= leftLeftCount) {
              		                	offset = mode != 0 ? 0 : 2;
              		                	count = invertCount;
              		                } else
              		                	if (leftCount >= repeatCount && leftCount >= invertCount && leftCount >= leftLeftCount) {
              		                		offset = leftMode != 0 ? 5 : 3;
              		                		count = leftCount;
              		                	} else {
              		                		offset = leftMode != 0 ? 3 : 5;
              		                		count = leftLeftCount;
              		                	}

								x += count;

								// Runs over 127 first emit the escape 11111100 and the number of
								// whole 128s in the count code, leaving count % 128 to follow the
								// kind code.
								if (count > 127) {

									int repeatCount2 = count / 128;

									count = count % 128;

						            for (int ii = 0; ii < 8; ii++) {
						            	if (ii < 6)
											pageData[byteCounter] |= (byte)mask;

										mask >>= 1;
										if (mask == 0) {
											mask = 0x80;
											byteCounter++;
										}
						            }

									// The count code is r ones and a zero, where r is the least
									// value with n <= 2^(r+2) - 1. Then n = 1, 2 or 3 follows as
									// 0, 11 or 10, and larger n as 2^(r+2) - 1 - n in r + 1 bits.
									// For example 5 gives r = 1, prefix 10, then 7 - 5 = 2 as 10,
									// so the result is 1010.
									int recount = 0;
									while (repeatCount2 > ((1 << (recount + 2)) - 1))
										recount++;

									for (int ii = 0; ii <= recount; ii++) {
										if (ii != recount)
											pageData[byteCounter] |= (byte)mask;

										mask >>= 1;
										if (mask == 0) {
											mask = 0x80;
											byteCounter++;
										}
									}

									if (repeatCount2 < 4) {
										for (int ii = 0, jj = (repeatCount2 == 1 ? 1 : 2); ii < jj; ii++) {
											if ((ii == 0 && repeatCount2 != 1) || (ii == 1 && repeatCount2 == 2))
												pageData[byteCounter] |= (byte)mask;

											mask >>= 1;
											if (mask == 0) {
												mask = 0x80;
												byteCounter++;
											}
										}
									} else {
										repeatCount2 = ((1 << (recount + 2)) - 1) - repeatCount2;
										for (int ii = 0, jj = 1 << recount; ii <= recount; ii++, jj >>= 1) {
											if ((repeatCount2 & jj) != 0)
												pageData[byteCounter] |= (byte)mask;

											mask >>= 1;
											if (mask == 0) {
												mask = 0x80;
												byteCounter++;
											}
										}
									}
								}

								if (offset == 0) {

									mask >>= 1;
									if (mask == 0) {
										mask = 0x80;
										byteCounter++;
									}

								} else if (offset == 2) {

									mode ^= 1;

									for (int ii = 0; ii < 4; ii++) {
										if (ii < 2)
											pageData[byteCounter] |= (byte)mask;

										mask >>= 1;
										if (mask == 0) {
											mask = 0x80;
											byteCounter++;
										}
									}

				                } else if (offset == 3) {

									for (int ii = 0; ii < 4; ii++) {
										if (ii < 3)
											pageData[byteCounter] |= (byte)mask;

				                        mask >>= 1;
				                        if (mask == 0) {
				                            mask = 0x80;
				                            byteCounter++;
				                        }
									}

				                } else {

									leftMode ^= 1;

									for (int ii = 0; ii < 6; ii++) {
										if (ii < 5)
											pageData[byteCounter] |= (byte)mask;

										mask >>= 1;
										if (mask == 0) {
											mask = 0x80;
											byteCounter++;
										}
									}
				                }

								// The remainder uses the same count code. A remainder of zero,
								// possible only after the 128 escape, is sent as 111111 instead.
								if (count != 0) {
									int recount = 0;
									while (count > ((1 << (recount + 2)) - 1))
				            			recount++;

									for (int ii = 0; ii <= recount; ii++) {
										if (ii != recount)
											pageData[byteCounter] |= (byte)mask;

										mask >>= 1;
										if (mask == 0) {
											mask = 0x80;
											byteCounter++;
										}
									}

				                    if (count < 4) {
				                        for (int ii = 0, jj = (count == 1 ? 1 : 2); ii < jj; ii++) {
				                            if ((ii == 0 && count != 1) || (ii == 1 && count == 2))
												pageData[byteCounter] |= (byte)mask;

				                            mask >>= 1;
				                            if (mask == 0) {
				                                mask = 0x80;
				                                byteCounter++;
				                            }
				                        }
				            		} else {
				                        count = ((1 << (recount + 2)) - 1) - count;
				                        for (int ii = 0, jj = 1 << recount; ii <= recount; ii++, jj >>= 1) {
				                            if ((count & jj) != 0)
												pageData[byteCounter] |= (byte)mask;

				                            mask >>= 1;
				                            if (mask == 0) {
				                                mask = 0x80;
				                                byteCounter++;
				                            }
				                        }
				            		}
				            	} else
			                        for (int ii = 0; ii < 6; ii++) {
										pageData[byteCounter] |= (byte)mask;

										mask >>= 1;
										if (mask == 0) {
											mask = 0x80;
											byteCounter++;
										}
			                        }

								// Run bytes never reach the history update, because continue skips
								// the literal path.
								continue;
							}

							// Literal path: looks the byte up in history.
							int ii = 0;
							for (; ii < maxHistoryIndex; ii++)
								if (history[ii] == current[x])
									break;

							// A hit sends 10 followed by 15 - index in 4 bits, so the newest entry
							// is 101111, and the entry then moves to the front.
							if (ii != maxHistoryIndex) {

								for (int jj = 0, fcv = 0x08; jj < 6; jj++) {
				                    if (jj == 0)
										pageData[byteCounter] |= (byte)mask;
									else if (jj > 1) {
										if ((((15 - ii) & fcv) != 0))
											pageData[byteCounter] |= (byte)mask;
										fcv >>= 1;
									}

									mask >>= 1;
									if (mask == 0) {
										mask = 0x80;
										byteCounter++;
									}
								}

								if (ii >= 0)
									System.arraycopy(history, 0, history, 1, ii);

							} else {

								// A miss sends 1101 plus the byte's 8 bits when the byte is
								// nonzero, and the fixed 11111101 when it is zero.
								if (current[x] != 0x00) {
									for (int jj = 0; jj < 4; jj++) {
										if (jj != 2)
											pageData[byteCounter] |= (byte)mask;

										mask >>= 1;
										if (mask == 0) {
											mask = 0x80;
											byteCounter++;
										}
									}

									int cbit = 0x80;
									for (int jj = 0; jj < 8; jj++) {
										if ((current[x] & cbit) != 0)
											pageData[byteCounter] |= (byte)mask;

										cbit >>= 1;
										mask >>= 1;
										if (mask == 0) {
											mask = 0x80;
											byteCounter++;
										}
									}

								} else
									for (int jj = 0; jj < 8; jj++) {
										if (jj != 6)
											pageData[byteCounter] |= (byte)mask;

										mask >>= 1;
										if (mask == 0) {
											mask = 0x80;
											byteCounter++;
										}
									}

								// The new byte goes to the front, and once 16 entries are held the
								// oldest falls off the end.
								if (maxHistoryIndex < 16)
									maxHistoryIndex++;

								ii = maxHistoryIndex - 1;
								if (ii >= 0)
									System.arraycopy(history, 0, history, 1, ii);
							}

							history[0] = current[x];
							x++;
						}
					}

					// Ends the band with the code 1111111000, then pads with one-bits to a byte
					// boundary and a whole multiple of 4 bytes.
					for (int jj = 0; jj < 10; jj++) {
						if (jj < 7)
						    pageData[byteCounter] |= (byte)mask;

						mask >>= 1;
						if (mask == 0) {
							mask = 0x80;
							byteCounter++;
						}
					}

					while (((byteCounter % 4) != 0) || (mask != 0x80)) {
						pageData[byteCounter] |= (byte)mask;

	                    mask >>= 1;
	                    if (mask == 0) {
	                        mask = 0x80;
	                        byteCounter++;
	                    }

	            	}

					// Runs after padding, so the padding bytes are masked too.
					for (int jj = 0; jj < byteCounter; jj++)
						pageData[jj] = (byte)(pageData[jj] ^ 0x43);

					// Bidirectional bands get a 4-byte header holding byteCounter + 4 as 16 bits;
					// for example 1000 coded bytes give 1004, written as EC 03.
					if (bidirectional) {
						out.write(new byte[] { (byte)0xa0, (byte)0xc0, (byte)((byteCounter + 4) & 0xff), (byte)(((byteCounter + 4) >> 8) & 0xff) } );
						out.write(pageData, 0, byteCounter);
						out.flush();
					} else {
						// Write-only bands get an 8-byte header with y1 as 16 bits and byteCounter
						// + 8 as 32 bits, in an order set by extendedHeader.
						if (extendedHeader) {
							out.write(new byte[] { (byte)0x00, (byte)0x82, (byte)(y1 & 0xff), (byte)((y1 >> 8) & 0xff), (byte)((byteCounter + 8) & 0xff), (byte)(((byteCounter + 8) >> 8) & 0xff), (byte)(((byteCounter + 8) >> 16) & 0xff), (byte)(((byteCounter + 8) >> 24) & 0xff) } );
						} else {
							out.write(new byte[] { (byte)0x00, (byte)0x80, (byte)((byteCounter + 8) & 0xff), (byte)(((byteCounter + 8) >> 8) & 0xff), (byte)(((byteCounter + 8) >> 16) & 0xff), (byte)(((byteCounter + 8) >> 24) & 0xff), (byte)(y1 & 0xff), (byte)((y1 >> 8) & 0xff) } );
						}
						out.write(pageData, 0, byteCounter);
					}

					y0 += y1;
				} while (y0 < height);
			}
			
			// In bidirectional mode, resends initData with byte 20 set to 6 and waits for the
			// reply. It then sends a 6-byte command echoing the two bytes kept from the third
			// handshake reply. initData is changed in place, so a repeated call sends the changed
			// block.
			@Override
			public void finish() throws IOException {
				if (bidirectional) {
					byte tmp[] = new byte[6];

					initData[20] = 6;

					out.write(initData);
					out.flush();

					dis.readFully(tmp);
					int dataLen = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8) - 6;
					dis.readFully(new byte[dataLen]);

					out.write(new byte[] { (byte)0xa9, (byte)0xe0, 6, 0, (byte)initData[22], (byte)initData[23] } );
					out.flush();

					dis.readFully(tmp);
					dataLen = (tmp[2] & 0xff) + ((tmp[3] & 0xff) << 8) - 6;
					dis.readFully(new byte[dataLen]);
				} else
					out.write(new byte[] {} );
			}
		};
	}
}
