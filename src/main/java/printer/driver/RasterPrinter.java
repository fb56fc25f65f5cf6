/*
 * Drives a printer that takes one-bit raster bands. The constructor offers a list of paper sizes
 * and a single resolution. createRenderer builds a renderer that turns each bitmap band into black
 * dots by error diffusion and sends them in chunks of up to 128 rows. One pixel buffer, which also
 * holds the error row, is allocated per job and shared by every drawBand call.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.printer.driver.PrinterDriver;
import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.transfer.BluetoothTransportBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RasterPrinter
        extends PrintJob2
{
    public RasterPrinter(PrinterDriver driver, String serial, String model, PrinterSettings typeSettings, PrintingPreferences prefs,
                         BluetoothTransportBase transport)
    {
        super(driver, serial, model, typeSettings, prefs, transport);

        // Sizes are in points, in widths of 144 and 216 (2 and 3 inches). Each Rect keeps 17
        // points at the left and 34 at top and bottom; for example, 144 by 360 prints in 17..130
        // by 34..326.
        OptionGroup paperOptions = new OptionGroup("", true);
        paperOptions.appendValue(new PaperSize("", 144, 230, new Rect(17, 34, 130, 196), ""));
        paperOptions.appendValue(new PaperSize("", 144, 360, new Rect(17, 34, 130, 326), ""));
        paperOptions.appendValue(new PaperSize("", 144, 504, new Rect(17, 34, 130, 470), ""));
        paperOptions.appendValue(new PaperSize("", 144, 648, new Rect(17, 34, 130, 614), ""));
        paperOptions.appendValue(new PaperSize("", 144, 792, new Rect(17, 34, 130, 758), ""));
        paperOptions.appendValue(new PaperSize("", 144, 1584, new Rect(17, 34, 130, 1550), ""));
        paperOptions.addValue(new PaperSize("", 216, 216, new Rect(17, 34, 202, 182), ""), true);
        paperOptions.appendValue(new PaperSize("", 216, 360, new Rect(17, 34, 202, 326), ""));
        paperOptions.appendValue(new PaperSize("", 216, 504, new Rect(17, 34, 202, 470), ""));
        paperOptions.appendValue(new PaperSize("", 216, 648, new Rect(17, 34, 202, 614), ""));
        paperOptions.appendValue(new PaperSize("", 216, 792, new Rect(17, 34, 202, 758), ""));
        addOptionGroup(paperOptions);

        OptionGroup optimizationOptions = new OptionGroup("", false);
        // The serial check chooses 180 or 203 dpi and the profile string stored with the
        // resolution; only one resolution is offered.
        boolean printer80 = serial.contains("");
        optimizationOptions.addValue(new Resolution("", printer80 ? 180 : 203, printer80 ? 180 : 203, printer80 ? "" : ""), true);
        addOptionGroup(optimizationOptions);
    }

    @Override
    protected PageRenderer createRenderer(PageGeometry geometry, OutputStream out, InputStream in)
            throws IOException
    {
        // The selected resolution's profile string is parsed as an integer and added to both
        // fields read from the paper's custom string.
        Resolution resolution = (Resolution)getSettings().getOptionGroup("").getValue();
        int dpi = Integer.parseInt(resolution.profile);

        String dpiprofile = getSettings().getPaper().custom;
        String[] v = dpiprofile.split("");
        // head_width is used as the number of bytes per dot row, so a row holds head_width * 8
        // dots; head_margin goes into each band header.
        final int head_width = Integer.parseInt(v[0]) + dpi;
        final int head_margin = Integer.parseInt(v[1]) + dpi;

        // 128 rows of pixels plus one row of diffused error
        final int[] pxls = new int[geometry.imageWidth * 129];

        out.write(new byte[]{});
        out.flush();

        return new PageRenderer()
        {
            @Override
            public void beginSheet(int mediaSize)
                    throws IOException
            {
                out.write(new byte[]{});
                out.flush();
            }

            @Override
            public void startPage(int index, boolean reverse)
                    throws IOException
            {
                out.write(new byte[]{});
                out.flush();
            }

            @Override
            public void drawBand(int top, int bottom, Bitmap bmp)
                    throws IOException
            {
                int w = bmp.getWidth();
                int h = bmp.getHeight();

                int pos = 0;
                while (true)
                {
                    // Cuts the bitmap into chunks of at most 128 rows so they fit the buffer; a
                    // 300-row bitmap goes out as 128, 128 and 44 rows.
                    int dh = (pos + 128 > h) ? (h - pos) : 128;

                    bmp.getPixels(pxls, 0, w, 0, pos, w, dh);

                    // Zero-filled, so a bit is set only where a dot prints, and columns past the
                    // bitmap width stay blank.
                    byte[] p = new byte[head_width * dh];

                    // error diffusion dithering to one bit per dot
                    int pp = w * 128;
                    // Each row reads and overwrites the shared error row that starts at pxls[w *
                    // 128]. x points at the current column, xx at the column to its right and xxx
                    // at the column to its left.
                    for (int y = 0; y < dh; y++)
                    {
                        int xxx = pp - 1;
                        int xx = pp + 1;
                        int x = pp;
                        int k = 0;
                        for (int i = 0; i < w; i++)
                        {
                            // Pixels beyond head_width * 8 dots are dropped, because the row has
                            // only head_width bytes.
                            if (i >= head_width * 8)
                            {
                                break;
                            }

                            int b = pxls[y * w + i];

                            // Luminance scaled by 1000, using weights that sum to 1000, so s runs
                            // from 0 for black to 255000 for white.
                            int s = ((b >> 16) & 0xFF) * 299 + ((b >> 8) & 0xFF) * 587 + (b & 0xFF) * 114;

                            // Adds error with weights 1, 5, 3 and 7, which total 16. k holds the
                            // previous row's error above-left, pxls[x] the error above and
                            // pxls[xx] the error above-right, while pxls[xxx] has already been
                            // overwritten with this row's error for the pixel to the left.
                            int act = k;
                            act += pxls[x] * 5;
                            if (i + 1 < w)
                            {
                                act += pxls[xx] * 3;
                            }
                            if (i - 1 >= 0)
                            {
                                act += pxls[xxx] * 7;
                            }
                            s += (act / 16);

                            // Saves the error above before it is overwritten, so it can serve as
                            // the above-left term for the next column.
                            k = pxls[x];

                            // Below mid-gray a dot prints and s itself becomes the error;
                            // otherwise the error is s minus 255000. For example, gray 100 gives s
                            // = 100000, so a dot prints and 100000 is carried on; at column 10 its
                            // bit goes to byte 1 with mask 0x20.
                            if (s < 128 * 1000)
                            {
                                p[(head_width * y) + (i / 8)] |= (0x80 >> (i % 8));
                                pxls[x] = s;
                            }
                            else
                            {
                                pxls[x] = s - 255000;
                            }

                            xxx++;
                            xx++;
                            x++;
                        }
                    }

                    // band header: margin, data size and dot counts in X and Y
                    out.write(new byte[]
                            {
                                    0x1B, 0x24, (byte)head_margin, 0x00,
                                    0x1D, 0x38, 0x4C,
                                    (byte)((head_width * dh + 10) & 0xFF),
                                    (byte)((head_width * dh + 10) >> 8),
                                    0x00, 0x00, 0x30, 0x70, 0x30, 0x01, 0x01, 0x31,
                                    (byte)((head_width * 8) & 0xFF), (byte)((head_width * 8) >> 8),
                                    (byte)(dh & 0xFF), (byte)(dh >> 8)
                            });
                    // The dot data follows the header. The size bytes give head_width * dh + 10,
                    // low byte first; for example, head_width 72 and 128 rows give 9226, sent as
                    // 0x0A, 0x24.
                    out.write(p);
                    out.write(new byte[]{});
                    out.flush();

                    // The loop ends once every row has been sent; a bitmap of height zero sends
                    // one header with dh of 0 and no dot data.
                    pos += dh;
                    if (pos >= h)
                    {
                        break;
                    }
                }
            }

            @Override
            public void finish()
                    throws IOException
            {
                out.write(new byte[]{});
                out.flush();
            }
        };
    }
}
