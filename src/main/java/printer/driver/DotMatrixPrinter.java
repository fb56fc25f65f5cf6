/*
 * Drives a printer that takes bit-image rows. The constructor offers 3-inch paper sizes when the
 * model name ends in "III" and 2-inch sizes otherwise, with a single 203 by 203 print mode. The
 * renderer writes ESC 3 0 at each page start and packs every eight rendered rows into one ESC *
 * line. It writes ESC 2 after each page, and finish adds nothing more.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.log.AnalyticsTracker;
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

public class DotMatrixPrinter extends PrintJob2 {

    public DotMatrixPrinter(PrinterDriver printerModel, String printerId,
                            String name, PrinterSettings s, PrintingPreferences pref, BluetoothTransportBase document) {
        super(printerModel, printerId, name, s, pref, document);

        OptionGroup g_paper = new OptionGroup("paper", true);
        // In each branch the size passed to addValue with true is the flagged one: 3x3in here,
        // 2x5in below. The image rectangle leaves 12 units free on each side of the 224-unit
        // width.
        if (name.endsWith("III")) {
            g_paper.addValue(new PaperSize("3x3in", 224, 230, new Rect(12, 0, 212, 230), ""), true);
            g_paper.appendValue(new PaperSize("3x5in", 224, 360, new Rect(12, 0, 212, 360), ""));
            g_paper.appendValue(new PaperSize("3x7in", 224, 504, new Rect(12, 0, 212, 504), ""));
            g_paper.appendValue(new PaperSize("3x9in", 224, 648, new Rect(12, 0, 212, 648), ""));
            g_paper.appendValue(new PaperSize("3x11in", 224, 792, new Rect(12, 0, 212, 792), ""));
        } else {
            // The 164-unit width keeps 14 units free on each side, which leaves a 136-unit
            // printable span.
            g_paper.appendValue(new PaperSize("2x3in", 164, 230, new Rect(14, 0, 150, 230), ""));
            g_paper.addValue(new PaperSize("2x5in", 164, 360, new Rect(14, 0, 150, 360), ""), true);
            g_paper.appendValue(new PaperSize("2x7in", 164, 504, new Rect(14, 0, 150, 504), ""));
            g_paper.appendValue(new PaperSize("2x9in", 164, 648, new Rect(14, 0, 150, 648), ""));
            g_paper.appendValue(new PaperSize("2x11in", 164, 792, new Rect(14, 0, 150, 792), ""));
        }
        this.addOptionGroup(g_paper);

        OptionGroup g_printoutmode = new OptionGroup("printoutmode", false);
        g_printoutmode.addValue(new Resolution("normal", 203, 203), true);
        this.addOptionGroup(g_printoutmode);
    }

    @Override
    protected PageRenderer createRenderer(final PageGeometry geometry,
                                          final OutputStream outputStream, InputStream inputStream) {
        return new PageRenderer() {
            @Override
            public void startPage(int targetPage, boolean isText) throws IOException {
                // ESC 3 0: line spacing of zero
                outputStream.write(new byte[]{0x1B, 0x33, 0});
            }

            @Override
            public void drawBand(int targetPage, int bandOffsetY, Bitmap b1) throws IOException {
                // Slices the band into groups of eight rows, and the last group can be shorter. A
                // 20-row band gives groups at y=0, 8 and 16 with heights 8, 8 and 4, and the
                // unused low bits of the short group stay zero.
                for (int y = 0; y < b1.getHeight(); y+=8) {

                    int height = Math.min(b1.getHeight()-y,8);

                    // Five header bytes, one byte per column and a trailing newline fill exactly
                    // width+6 bytes.
                    byte[] buff = new byte[b1.getWidth()+6];
                    for (int i = 0; i < buff.length; i++) {
                        buff[i] = 0;
                    }

                    buff[0] = 0x1B;
                    buff[1] = '*';
                    buff[2] = 0x01;
                    // The column count goes out low byte first: a 300-pixel band gives 44 then 1,
                    // since 44 + 256 = 300.
                    buff[3] = (byte) (b1.getWidth() % 256);
                    buff[4] = (byte) (b1.getWidth() / 256);

                    int idx = 5;
                    // Visit every column
                    for (int x = 0; x < b1.getWidth(); x++) {
                        byte bits = 0;
                        int row = 0;
                        // Collect bits from each row, the first row in the highest bit
                        for (int b = y; b < y+height; b++) {
                            int p = b1.getPixel(x, b);
                            double r = (p & 0xFF0000) >> 16;
                            double g = (p & 0x00FF00) >> 8;
                            double bl = (p & 0x0000FF);
                            // Gives a weighted brightness on a 0 to 255 scale. A pixel of 0x404040
                            // gives about 63, which is below 128, so it prints a dot. A pixel of
                            // 0xC0C0C0 gives about 190 and stays blank.
                            double v = 0.3 * r + 0.59 * g + 0.1 * bl;
                            row++;
                            if (v < 128) {
                                // row has already been incremented here, so the first row of the
                                // group lands in bit 7 and the eighth in bit 0.
                                bits |= 1 << (8 - row);
                            }
                        }
                        buff[idx++] = bits;
                    }
                    buff[idx++] = (byte) '\n';
                    outputStream.write(buff);

                    // Pauses 10 ms after each line. An interrupt is only logged, and the loop goes
                    // on with the next group.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        AnalyticsTracker.logError(e);
                    }
                }
            }

            // Written after every page, so the zero line spacing set in startPage holds only while
            // that page's bands are sent.
            @Override
            public void beginSheet(int targetPage) throws IOException {
                // ESC 2: default line spacing
                outputStream.write(0x1B);
                outputStream.write(0x32);
            }

            @Override
            public void finish() {

            }
        };
    }
}
