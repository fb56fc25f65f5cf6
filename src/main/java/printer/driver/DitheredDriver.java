/*
 * Renders each band as a 1-bit image by error diffusion with the Floyd–Steinberg weights 7/16,
 * 3/16, 5/16 and 1/16, and streams it as blocks of 24 rows with 3 bytes per column. The
 * constructor registers six paper sizes, the first as the default, and one 203×203 resolution.
 * createRenderer allocates one int array that all callbacks share: working rows plus a carry row
 * at offset width × 128, which beginSheet clears. startPage writes a fixed header, and drawBand
 * dithers and writes the blocks.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.printer.driver.PrinterDriver;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;

import app.transfer.BluetoothTransportBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class DitheredDriver extends PrintJob2 {

    public DitheredDriver(PrinterDriver printer, String name, String id,
			  PrinterSettings settings, PrintingPreferences prefs,
			  BluetoothTransportBase transport) {

        super(printer, name, id, settings, prefs, transport);

        OptionGroup optionGroup = new OptionGroup("", true);
        // Each size keeps a 14-unit margin on every side: for 164×230 the printable rect spans
        // 14..150 across (164 − 150 = 14) and 14..216 down (230 − 216 = 14).
        optionGroup.addValue(new PaperSize("", 164, 230, new Rect(14, 14, 150, 216), ""), true);
        optionGroup.appendValue(new PaperSize("", 164, 360, new Rect(14, 14, 150, 344), ""));
        optionGroup.appendValue(new PaperSize("", 164, 504, new Rect(14, 14, 150, 490), ""));
        optionGroup.appendValue(new PaperSize("", 164, 648, new Rect(14, 14, 150, 634), ""));
        optionGroup.appendValue(new PaperSize("", 164, 792, new Rect(14, 14, 150, 778), ""));
        optionGroup.appendValue(new PaperSize("", 164, 1584, new Rect(14, 14, 150, 1570), ""));
        addOptionGroup(optionGroup);

        OptionGroup optionGroup2 = new OptionGroup("", false);
        optionGroup2.addValue(new Resolution("", 203, 203), true);
        addOptionGroup(optionGroup2);
    }

	@Override
	protected PageRenderer createRenderer(final PageGeometry geo, final OutputStream out, InputStream in) {
        // row 128 holds the error carried over between bands
        final int[] buffer = new int[geo.imageWidth * (128+1)];

		// Bands must be geo.imageWidth wide for the carry row to line up, and at most 384 wide,
		// since a 1152-byte block holds 3 bytes per column.
		return new PageRenderer() {
            @Override
            public void startPage(int pageIndex, boolean firstPage) throws IOException {
                out.write("".getBytes());

                out.write(0x1B);
                out.write(0x40);

                out.write(0x1B);
                out.write(0x21);
                out.write(0x03);
            }

            @Override
            public void drawBand(int pageIndex, int bandIndex, Bitmap bandBitmap) throws IOException {
                int w = bandBitmap.getWidth();
                int h = bandBitmap.getHeight();
                int y = 0;
                do {
                    int remain = h - y;
                    // Chunks are at most 120 rows, which is five whole 24-row blocks, and the row
                    // just below a chunk still fits inside the 128 working rows.
                    int linesPerBand = remain >= 120 ? 120 : remain;
                    bandBitmap.getPixels(buffer, 0, w, 0, y, w, linesPerBand);
                    byte[] data = new byte[1152];

                    int errDst = w * 128;

                    // The first pixel becomes a weighted gray value plus the carried error.
                    int pix = buffer[0];
                    // Gray is scaled by 1000 using the weights 114, 587 and 299 on the blue, green
                    // and red bytes, so it runs from 0 to 255000.
                    buffer[0] = ((pix & 0xFF) * 114 + ((pix >> 8) & 0xFF) * 587 + ((pix >> 16) & 0xFF) * 299) + buffer[errDst];

                    // Error diffusion; neighbouring pixels are turned into gray values when they first receive error.
                    final int th = 128 * 1000;
                    for(int y0=0; y0<linesPerBand; ++y0){
                        for(int x0=0; x0<w; ++x0){
                            int pixN = y0*w + x0;
                            int pix0 = buffer[pixN];
                            int errADD;
                            int err = pix0;
                            // Gray below 128000 is printed and kept as error; otherwise err = gray
                            // − 255000. Mid gray 0x808080 gives 128000, which is not printed, so
                            // err = −127000 and the right neighbour receives (−127000 × 7) >> 4 =
                            // −55563.
                            if(err < th) {
                                // Row y0 sets bit y0 % 24 of its column, in byte bit / 8 with mask
                                // 1 << (7 − bit % 8). For example, y0 = 10 gives byte 1 and mask
                                // 0x20.
                                int bit = y0 % 24;
                                int inp = bit / 8;
                                int off = bit % 8;
                                data[x0*3 + inp] |= (1 << (7-off));
                            }else {
                                err -= (255 * 1000);
                            }
                            int x1 = x0 + 1;
                            int y1 = y0 + 1;
                            // error right
                            if(x1 < w){
                                errADD = (err * 7) >> 4;
                                pixN = y0*w + x1;
                                pix0 = buffer[pixN];
                                // Pixels stay raw ARGB until they are first touched. In row 0 that
                                // is the right-hand error; in later rows it is the previous row's
                                // bottom-right error, or the bottom-center error for column 0.
                                // Each branch converts only in that first case, because converting
                                // twice would scramble the value.
                                if(y0 == 0) {
                                    pix0 = (pix0&0xFF)*114 + ((pix0>>8)&0xFF)*587 + ((pix0>>16)&0xFF)*299;
                                    pix0 += buffer[errDst + x1];
                                }
                                buffer[pixN] = pix0 + errADD;
                            }
                            int x2 = x0 - 1;
                            // bottom left
                            if(x2 >= 0) {
                                int pixN2 = y1*w + x2;
                                int err2 = (err * 3) >> 4;
                                buffer[pixN2] += err2;
                            }
                            // bottom center
                            int pixN2 = y1*w + x0;
                            int b = buffer[pixN2];
                            if(x0 == 0) {
                                // The row below the chunk was not loaded by getPixels, so its
                                // cells start at 0 and only collect error.
                                b = y1 < linesPerBand? ((b&0xFF)*114 + ((b>>8)&0xFF)*587 + ((b>>16)&0xFF)*299): 0;
                            }
                            b += (err * 5) >> 4;
                            buffer[pixN2] = b;
                            // bottom right
                            if(x1 < w) {
                                pixN2 = y1*w + x1;
                                int err2 = (err) >> 4;
                                int rp = buffer[pixN2];
                                rp = y1 < linesPerBand ? ((rp&0xFF)*114 + ((rp>>8)&0xFF)*587 + ((rp>>16)&0xFF)*299): 0;
                                rp += err2;
                                buffer[pixN2] = rp;
                            }
                        }
                        // Every 24th row completes a block: a fixed five-byte prefix and the 1152
                        // data bytes are written, then data is zeroed so the next block starts
                        // with no bits set.
                        if(y0 % 24 == 23) {
                            // write data
                            out.write(0x1B);
                            out.write(0x2A);
                            out.write(0x20);
                            out.write(0x80);
                            out.write(0x01);
                            out.write(data);
                            Arrays.fill(data, (byte)0);
                        }
                    }

                    y += linesPerBand;
                } while(y<h);
            }

            @Override
            public void beginSheet(int pageIndex) throws IOException {
                // Set the initial err to zero.
                for(int i=0; i<geo.imageWidth; i++) {
                    buffer[geo.imageWidth*(128) + i] = 0;
                }

                out.write(0x1B);
                out.write(0x4A);
                out.write(0x70);
                // The flush sends the three fixed bytes now instead of leaving them buffered.
                out.flush();
            }

            @Override
            public void finish() {
            }
        };
	}

}
