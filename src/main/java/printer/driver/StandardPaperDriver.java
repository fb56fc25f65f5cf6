/*
 * Drives a page printer that receives a job header, a header for each page, and each band as JPEG
 * data split into chunks. The constructor takes sizeVariant from the printer name and uses it to
 * choose landscape or portrait dimensions for the first two paper sizes. It also registers eight
 * print modes at 150, 300 or 600 dpi and three duplex modes. createRenderer reads the selected
 * paper, mode and duplex ids once, writes a 4608-byte zero block and the job header, and returns a
 * PageWriter holding those ids. PageWriter builds each page header from them and the geometry,
 * compresses each band into a ChunkOutputStream, and on finish writes a trailer and another 4608
 * zero bytes.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.printer.driver.PrinterDriver;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.print.model.FlagOption;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;

import app.transfer.BluetoothTransportBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Printer that receives each band as a JPEG image, sent in chunks.
 */
public class StandardPaperDriver extends PrintJob2 {

	public StandardPaperDriver(PrinterDriver printer, String name, String id,
			PrinterSettings settings, PrintingPreferences prefs,
			BluetoothTransportBase transport) {

		super(printer, name, id, settings, prefs, transport);
		retryOnLowMemory = false;

		final String variants[] = { "", "", "" };
		// Every variant is tested, so if the name contains several, the later one in the array
		// wins. If none match, sizeVariant stays null.
		for (int v = 0; v < 3; v++) {
			if (name.contains(variants[v]))
				sizeVariant = variants[v];
		}

		OptionGroup paperOption = new OptionGroup("paper", true);
		// The branches swap width and height: here letter is 792×612 and the default is 842×595,
		// while the other branch uses 612×792 and 595×842. Each keeps 17 units off the bottom (612
		// − 595 = 17, 792 − 775 = 17).
		if ("".equals(sizeVariant)) {
			paperOption.appendValue(new PaperSize("letter", 792, 612, new Rect(0, 0, 792, 595), ""));
			paperOption.addValue(new PaperSize("", 842, 595, new Rect(0, 0, 842, 578), ""), true);
		} else {
			paperOption.appendValue(new PaperSize("letter", 612, 792, new Rect(0, 0, 612, 775), ""));
			paperOption.addValue(new PaperSize("", 595, 842, new Rect(0, 0, 595, 825), ""), true);
		}
		paperOption.appendValue(new PaperSize("legal", 612, 1008, new Rect(0, 0, 612, 991), ""));
		paperOption.appendValue(new PaperSize("ledger", 792, 1224, new Rect(0, 0, 792, 1207), ""));
		// The photo size and the one after it have no margin.
		paperOption.appendValue(new PaperSize("photo", 288, 432, new Rect(0, 0, 288, 432), ""));
		paperOption.appendValue(new PaperSize("", 252, 360, new Rect(0, 0, 252, 360), ""));
		paperOption.appendValue(new PaperSize("", 729, 1033, new Rect(0, 0, 729, 1016), ""));
		paperOption.appendValue(new PaperSize("", 842, 1190, new Rect(0, 0, 842, 1173), ""));
		addOptionGroup(paperOption);

		OptionGroup optionGroup2 = new OptionGroup("printoutmode", false);
		optionGroup2.appendValue(new Resolution("fast", 150, 150));
		optionGroup2.appendValue(new Resolution("fast.gray", 150, 150));
		optionGroup2.appendValue(new Resolution("draft", 150, 150));
		optionGroup2.addValue(new Resolution("normal", 300, 300), true);
		optionGroup2.appendValue(new Resolution("normal.gray", 300, 300));
		optionGroup2.appendValue(new Resolution("best", 600, 600));
		optionGroup2.appendValue(new Resolution("best.gray", 600, 600));
		optionGroup2.appendValue(new Resolution("photo", 600, 600));
		addOptionGroup(optionGroup2);

		OptionGroup optionGroup3 = new OptionGroup("duplexmode", false);
		optionGroup3.addValue(new FlagOption("None"), true);
		optionGroup3.appendValue(new FlagOption("DuplexNoTumble", true));
		optionGroup3.appendValue(new FlagOption("DuplexTumble", true));
		addOptionGroup(optionGroup3);
	}

	String sizeVariant;

	@Override
	protected PageRenderer createRenderer(PageGeometry geo, OutputStream out, InputStream in) throws IOException {
		// The ids are read once here, so a settings change made after the renderer is created does
		// not reach this job's pages.
		String paperId = getSettings().getOptionGroup("paper").getValue().getId();
		String printoutmodeId = getSettings().getOptionGroup("printoutmode").getValue().getId();
		String duplexmodeId = getSettings().getOptionGroup("duplexmode").getValue().getId();

		// New byte arrays are zero-filled, so this sends 4608 zero bytes, the same block finish
		// writes at the end of the job.
		out.write(new byte[4608]);

    	out.write(new byte[]{});

		if("".equals(sizeVariant))
			out.write(new byte[]{});
		else if("".equals(sizeVariant))
			out.write(new byte[]{});
		else
			out.write(new byte[]{});
		out.write(new byte[]{});

		return new PageWriter(this, out, printoutmodeId, geo, paperId, duplexmodeId);
	}

	class PageWriter implements PageRenderer {

		final OutputStream out;
		/**
		 * Kept only so each page can read sizeVariant from the driver.
		 */
		final StandardPaperDriver	outer;
		final String printoutMode, paperId, duplexMode;
		final PageGeometry geometry;

		/**
		 * Gathers writes into 4096-byte chunks sent to PageWriter's out. It keeps count below the
		 * buffer length between calls by flushing as soon as the buffer fills.
		 */
		class ChunkOutputStream extends OutputStream {
			final byte[] buffer = new byte[4096];
			int count = 0;

			@Override
			public void write(byte[] buf) throws IOException {
				write(buf, 0, buf.length);
			}

			@Override
			public void write(byte[] data, int offset, int size) throws IOException {
				// Pending bytes are flushed first so the output keeps its order. A write that does
				// not fit is not split, so a chunk can exceed 4096 bytes. For example, with count
				// 4000, a 200-byte write flushes the 4000 bytes and then sends the 200 bytes as a
				// separate chunk.
				if(count + size > buffer.length) {
					flushBuffer();
					// too large for the buffer: send it as its own chunk
					out.write(new byte[]{});
					out.write(data, offset, size);
				}else {
					// success, it fits
					System.arraycopy(data, offset, buffer, count, size);
					count += size;
					if(count == buffer.length)
						flushBuffer();
				}
			}
			@Override
			public void write(int bt) throws IOException {
				// No bounds check is needed because count is always below 4096 on entry.
				buffer[count++] = (byte)bt;
				if(count == buffer.length) {
					flushBuffer();
				}
			}
			@Override
			public void flush() throws IOException {
				flushBuffer();
			}

			private void flushBuffer() throws IOException {
				// An empty buffer is skipped, so repeated flushes add no extra chunks.
				if(count>0) {
					out.write(new byte[]{});
					out.write(buffer, 0, count);
					count = 0;
				}
			}
		}

		PageWriter(StandardPaperDriver outer, OutputStream out, String printoutMode, PageGeometry geometry, String paperId, String duplexMode) {
			this.outer = outer;
			this.out = out;
			this.printoutMode = printoutMode;
			this.geometry = geometry;
			this.paperId = paperId;
			this.duplexMode = duplexMode;
		}

		@Override
		public void beginSheet(int pageIndex) throws IOException {
			out.write(new byte[]{});
		}

		@Override
		public void finish() throws IOException {
			out.write(new byte[]{});
			// Closes the job with the same zero block sent at its start; the flush pushes
			// everything out.
			out.write(new byte[4608]);
			out.flush();
		}

		@Override
		public void startPage(int pageIndex, boolean firstPage) throws IOException {

			if("".equals(outer.sizeVariant))
				out.write(new byte[]{});
			else if("".equals(outer.sizeVariant))
				out.write(new byte[]{});
			else
				out.write(new byte[]{});

			// "photo" and "best" share one setting and "normal" depends on sizeVariant. Every
			// other mode, including "normal.gray" and the gray variants, takes the last branch.
			if (printoutMode.equals("photo") || printoutMode.equals("best")) {
				out.write(new byte[]{});
			} else if (printoutMode.equals("normal")) {
				if ("".equals(outer.sizeVariant))
					out.write(new byte[]{});
				else
					out.write(new byte[]{});
			} else {
				out.write(new byte[]{});
			}

			// Select the resolution.
			int resx = geometry.horizontalResolution == 600 ? 2 :  geometry.horizontalResolution == 300 ? 1 : 0;
			// 600 dpi maps to code 2, 300 to 1, and anything else, such as 150, to 0. The vertical
			// code is sent before the horizontal one, so "normal" sends 'q', 1, 1.
			int resy = geometry.verticalResolution == 600 ? 2 :  geometry.verticalResolution == 300 ? 1 : 0;
			out.write(new byte[] { 'q', (byte)resy, (byte)resx });

			// Set the image size.
			int imageWidth = this.geometry.imageWidth;
			int imageHeight = this.geometry.imageHeight;
			// Width and height are sent as 16-bit little-endian values: a width of 2480 (0x09B0)
			// goes out as 0xB0, 0x09, and sizes above 65535 lose their high bits.
			out.write(new byte[] { 'p',  (byte) (imageWidth & 0xFF), (byte) ((imageWidth>>8) & 0xFF),
							(byte) (imageHeight & 0xFF), (byte) ((imageHeight>>8) & 0xFF) });

			// contains("normal") also matches "normal.gray", so that mode reaches the inner gray
			// test.
			if("".equals(outer.sizeVariant) && printoutMode.contains("normal")) {
				if(printoutMode.contains("gray")) {
					out.write(new byte[]{});
				} else
					out.write(new byte[]{});
			} else {
				if (printoutMode.endsWith("gray")) {
					out.write(new byte[]{});
				} else {
					out.write(new byte[]{});
				}
			}

			// startsWith also matches "best.gray", so it is grouped with "photo" and "best" here
			// and in the next choice.
			if("".equals(outer.sizeVariant) && (printoutMode.startsWith("photo") || printoutMode.startsWith("best"))) {
				out.write(new byte[]{});
			}else {
				out.write(new byte[]{});
			}
			out.write(new byte[]{});

            if(printoutMode.startsWith("photo")) {
                out.write(new byte[]{});
            } else if(printoutMode.startsWith("best")) {
                out.write(new byte[]{});
            } else {
                out.write(new byte[]{});
            }
    		out.write(new byte[]{});

            // Only the letter branch and the branch after it build the 's' command inline, with a
            // byte chosen by sizeVariant. If no branch matches, nothing is written for the paper.
            if("photo".equals(paperId)) {
                out.write(new byte[]{});
            } else if("".equals(paperId)) {
                out.write(new byte[]{});
            } else if(paperId.contains("letter")) {
                out.write(new byte[]{'s', (byte) ("".equals(outer.sizeVariant) ? 43 : 0)});
            } else if(paperId.contains("")) {
                out.write(new byte[]{'s', (byte) ("".equals(outer.sizeVariant) ? 42 : 1)});
            } else if("legal".equals(paperId)) {
                out.write(new byte[]{});
            } else if("ledger".equals(paperId)) {
                out.write(new byte[]{});
            } else if("".equals(paperId)) {
                out.write(new byte[]{});
            } else if("".equals(paperId)) {
                out.write(new byte[]{});
            }

			out.write(new byte[]{});

			out.write(new byte[]{});

			out.write(new byte[]{});

			// The duplex bytes are added for both duplex flags and skipped for "None".
			if( !"None".equals(duplexMode))
				out.write(new byte[]{});

			out.write(new byte[]{});
			out.write(new byte[]{});

			// Flushes so the complete page header is sent before any band data.
			out.flush();
		}

		@Override
		public void drawBand(int pageIndex, int bandIndex, Bitmap bandBitmap) throws IOException {
			// Each band gets a fresh ChunkOutputStream, so no buffered bytes carry over between
			// bands.
			OutputStream out = new ChunkOutputStream();
			bandBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			// This flush sends the last partial chunk; without it, the tail of the JPEG would stay
			// in the buffer.
			out.flush();
		}
	}
}
