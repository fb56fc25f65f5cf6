/*
 * Drives a monochrome label printer by writing raw escape sequences to the output stream. The
 * constructor offers four fixed label sizes and one 203 dpi mode, and each size's custom string
 * holds the row width in bytes. createRenderer sends an opening sequence and returns a renderer.
 * Its startPage and beginSheet emit page and sheet commands. Its drawBand dithers each band to one
 * bit per dot by error diffusion and sends it in stripes of at most 128 rows.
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

public class EpsonDriver extends PrintJob2 {

    public EpsonDriver(PrinterDriver driver, String printer_path, String printer_name, PrinterSettings settings, PrintingPreferences preferences, BluetoothTransportBase transport) {
        super(driver, printer_path, printer_name, settings, preferences, transport);

        // Sizes are in points, 72 per inch, so 2x3in is 144 by 216. The rect sets the printable
        // area, and the last value is the row width in bytes, where 48 bytes make 384 dots. 3x4in
        // is the default.
        OptionGroup arr = new OptionGroup("paper", true);
        arr.appendValue(new PaperSize("2x3in", 144, 216, new Rect(6, 12, 138, 204), "48"));
        arr.addValue(new PaperSize("3x4in", 216, 288, new Rect(6, 12, 210, 276), "72"), true);
        arr.appendValue(new PaperSize("4x6in", 288, 432, new Rect(6, 12, 282, 420), "104"));
        arr.appendValue(new PaperSize("4x12in", 288, 864, new Rect(6, 12, 282, 852), "104"));
        addOptionGroup(arr);

        arr = new OptionGroup("printoutmode", false);
        arr.addValue(new Resolution("normal", 203, 203), true);
        addOptionGroup(arr);
    }

    @Override
    protected PageRenderer createRenderer(PageGeometry geometry, final OutputStream out, InputStream inputStream) throws IOException {
        // The row byte count from the chosen paper caps how many columns are printed, so wider
        // images are cut at bytesWidth*8 dots.
        final int bytesWidth = Integer.parseInt(getSettings().getPaper().custom);
        // 128 stripe rows plus one row that carries the diffusion error
        final int[] pixels = new int[geometry.imageWidth*129];

        out.write(new byte[]{0x1B, 0x40});
        out.flush();

        return new PageRenderer() {
            @Override
            public void drawBand(int page, int sheet, Bitmap image) throws IOException {
                int w = image.getWidth();
                int h = image.getHeight();
                int pos = 0;

                do {
                    int stripeHeight = pos + 128 > h ? (h - pos) : 128;
                    image.getPixels(pixels, 0, w, 0, pos, w, stripeHeight);

                    int[] tmp = new int[3];

                    // getPixels never writes the error row, so errors carry over from one stripe,
                    // and from one band, to the next.
                    int errRow = w * 128;

                    byte[] bands = new byte[bytesWidth * stripeHeight];

                    int eh = 0;
                    int spos = 0;
                    while (eh < stripeHeight) {
                        int left = errRow - 1;
                        int right = errRow + 1;
                        int so = errRow;
                        int ex = 0;
                        while (ex < w && ex < bytesWidth * 8) {
                            // Luminance uses the weights 0.299, 0.587 and 0.114 scaled by 1000, so
                            // p runs from 0 for black to 255000 for white.
                            int p = (pixels[spos + ex] & 0xFF)*114 + ((pixels[spos + ex] >> 8) & 0xFF)*587 + ((pixels[spos + ex] >> 16) & 0xFF)*299;
                            // This is Floyd-Steinberg in gathered form, with all weights over 16.
                            // The up-left error, saved in tmp before it was overwritten, weighs 1,
                            // the error above weighs 5 and the up-right error weighs 3. The left
                            // neighbour, whose slot already holds this row's error, weighs 7.
                            int e = tmp[0] + pixels[so] * 5;
                            if (ex + 1 < w) {
                                e += pixels[right] * 3;
                            }
                            if (ex - 1 >= 0) {
                                e += pixels[left] * 7;
                            }
                            e = (e / 16) + p;
                            if (e < 0) {
                                e = 0;
                            }
                            if (e > 255000) {
                                e = 255000;
                            }
                            // A result below half of full white prints a dot and sets bit 7 - ex%8
                            // of byte ex/8, so column 10 sets 0x20 in byte 1. A white result keeps
                            // e - 255000 as its error, which is zero or negative.
                            if (e < 128000) {
                                bands[bytesWidth * eh + ex / 8] |= 128 >> (ex % 8);
                                pixels[spos + ex] = 0xFF000000;
                            } else {
                                e = e - 255000;
                                pixels[spos + ex] = 0xFFFFFFFF;
                            }
                            // The old above-row value moves to tmp to serve as the next column's
                            // up-left. This column's new error takes its place for the next row.
                            tmp[0] = pixels[so];
                            pixels[so] = e;
                            ex++;
                            left++;
                            so++;
                            right++;
                        }
                        eh++;
                        spos += w;
                    }

                    // Each stripe is sent as a command with the row byte count and stripe height,
                    // then the packed rows, then a closing command carrying the height again. Both
                    // counts fit in one byte here.
                    out.write(new byte[]{0x1B, 0x58, 52, (byte) bytesWidth, (byte) stripeHeight});
                    out.write(bands, 0, bytesWidth * stripeHeight);
                    out.write(new byte[]{0x1B, 0x58, 50, (byte) stripeHeight});
                    pos += stripeHeight;
                } while (pos < h);
            }

            @Override
            public void beginSheet(int oddness) throws IOException {
                // Sent at each sheet start: byte 12 and a three-byte escape sequence, flushed at
                // once.
                out.write(12);
                out.write(new byte[]{0x1B, 0x4A, 80});
                out.flush();
            }

            @Override
            public void startPage(int page, boolean last_page) throws IOException {
                out.write(new byte[]{0x1B, 0x4C});
                // The size command carries four zero bytes, then the width in dots and the page
                // height as low-byte-first 16-bit values, then 24. With bytesWidth 72 the width is
                // 576, sent as 0x40 then 0x02.
                out.write(new byte[]{0x1B, 0x57, 0, 0, 0, 0, (byte) (8*bytesWidth & 0xFF), (byte) (8*bytesWidth >> 8),
                        (byte) (geometry.imageHeight & 255), (byte) (geometry.imageHeight >> 8), 24});
                out.flush();
            }

            @Override
            public void finish() {
            }
        };
    }
}
