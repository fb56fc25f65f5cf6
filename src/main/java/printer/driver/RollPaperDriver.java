/*
 * Converts each band into 1-bit rows and sends only the inked part of each row, together with a
 * count of skipped blank rows and a starting byte offset, so blank rows and blank row edges are
 * not transmitted. The constructor picks a set of paper sizes from substrings of the printer id
 * and a single resolution, 127 or 203, used for both axes. The renderer does its work in drawBand,
 * which collects the per-row pieces in a list, joins them into one array and writes it with a
 * single call. trimRow cuts each row's trailing zero bytes.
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
import java.util.ArrayList;
import java.util.Iterator;

public class RollPaperDriver extends PrintJob2 {

    public RollPaperDriver(PrinterDriver printer, String name, String id, PrinterSettings settings, PrintingPreferences prefs,
                           BluetoothTransportBase transport) {
        super(printer, name, id, settings, prefs, transport);

        OptionGroup paperOption = new OptionGroup("paper", true);
        if(id.contains("")) {
            // Width 216 − 52 = 164 with the printable rect at 14..150 leaves 14 units on each side
            // and no top or bottom margin.
            paperOption.addValue(new PaperSize("", 216-52, 216, new Rect(14,0,216-66,216), "240"), true);
            paperOption.appendValue(new PaperSize("custom_roll_2in", 216-52, 216, new Rect(14,0,216-66,216), "384"));
        } else
        if(id.contains("")) {
            paperOption.addValue(new PaperSize("", 216-52, 216, new Rect(14,0,216-66,216), "384"), true);
            paperOption.appendValue(new PaperSize("custom_roll_2in", 216-80, 216, new Rect(14,0,216-66,216), "384"));
        } else
        if(id.contains("") || id.contains("")) {
            paperOption.appendValue(new PaperSize("", 216-52, 216, new Rect(14,0,216-66,216), "384"));
            paperOption.appendValue(new PaperSize("custom_roll_2in", 216-80, 216, new Rect(14,0,216-66,216), "384"));
            // The 3-inch sizes are 432 − 216 = 216 wide with the rect at 14..202, again 14 units
            // on each side.
            paperOption.addValue(new PaperSize("", 432-216, 432, new Rect(14,0,432-230,432), "576"), true);
            paperOption.appendValue(new PaperSize("custom_roll_3in", 432-216, 432, new Rect(14,0,432-230,432), "576"));
        }
        addOptionGroup(paperOption);

        int res = id.contains("") ? 127 : 203;

        OptionGroup optionGroup2 = new OptionGroup("printoutmode", false);
        optionGroup2.addValue(new Resolution("normal", res, res), true);
        addOptionGroup(optionGroup2);
    }

    /**
     * Copies the bytes from startPosition up to the last non-zero byte.
     * @param data
     *            source buffer
     * @param startPosition
     *            start index
     * @return
     *            byte array from startPosition..last non-zero byte, or null if there is none
     */
    private byte[] trimRow(byte[] data, int startPosition) {
        byte[] out = null;
        int endPos = 0;
        // Scans backward, so the first non-zero byte found is the last one. For example,
        // {0,5,0,7,0,0} from index 1 gives endPos 3 and returns {5,0,7}. drawBand only calls it at
        // a non-zero byte, so it never gets null there.
        for(int i=data.length-1; i>=startPosition; i--) {
            if(data[i] != 0) {
                endPos = i;
                out = new byte[endPos + 1 - startPosition];
                break;
            }
        }
        if(out != null) {
            for(int i=startPosition, n=0; i<(endPos+1); i++, n++) {
                out[n] = data[i];
            }
        }
        return out;
    }

    @Override
    protected PageRenderer createRenderer(final PageGeometry geo, final OutputStream out, InputStream in) {
        return new PageRenderer() {
            @Override
            public void startPage(int pageIndex, boolean firstPage) {
            }

            @Override
            public void beginSheet(int pageIndex) throws IOException {
                out.write(new byte[]{});
                out.flush();
            }

            @Override
            public void finish() {
            }

            @Override
            public void drawBand(int pageIndex, int bandIndex, Bitmap bitmap) throws IOException {
                int lineLength = 0;
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                final ArrayList sumBuffer = new ArrayList();

                // Rows are padded to whole bytes: a 385-pixel band gives 49 bytes, and the padding
                // columns stay 0 because new int arrays are zero-filled.
                int bytesPerLine = (w+7)/8;
                int[][] buf = new int[h][8*bytesPerLine];
                // 1 marks a dark pixel
                for(int x=0; x<w; ++x) {
                    for(int y=0; y<h; ++y) {
                        int pixelColor = bitmap.getPixel(x, y);
                        int r = (pixelColor & 0xff0000) >> 16;
                        int g = (pixelColor & 0xff00) >> 8;
                        int b = (pixelColor & 0xff);
                        // Rounded luminance with the weights 30/59/11: 0x808080 gives (12800 + 50)
                        // / 100 = 128 and counts as dark, while 0x828282 gives 130 and counts as
                        // light.
                        int value = ((r * 30 + g * 59 + b * 11) + 50) / 100;
                        buf[y][x] = value <= 129 ? 1 : 0;
                    }
                }

                sumBuffer.add(new byte[]{});

                sumBuffer.add(new byte[]{});
                byte[][] outBuf = new byte[h][bytesPerLine];
                int offset = 5;
                // emptyLines starts at 1, so the first inked row reports one more than the blank
                // rows above it (rows 0–1 blank, row 2 inked gives 3). After that it is reset, so
                // each later row reports the blank rows since the previous inked row. The byte
                // casts for this count and for minPos keep only the low 8 bits.
                int emptyLines = 1;
                for (int i = 0; i < h; i++) {
                    int minPos = bytesPerLine;
                    for (int n = 0; n < bytesPerLine; n++) {
                        // The leftmost pixel of each group of 8 goes into the high bit.
                        outBuf[i][n] = (byte)(buf[i][8*n]<<7 | buf[i][8*n+1]<<6 | buf[i][8*n+2]<<5 |
                                buf[i][8*n+3]<<4 | buf[i][8*n+4]<<3 | buf[i][8*n+5]<<2 |
                                buf[i][8*n+6]<<1 | buf[i][8*n+7]);

                        if (outBuf[i][n] != 0) {
                            minPos = Math.min(n, minPos);
                        }
                    }
                    if(minPos == bytesPerLine) {
                        emptyLines++;
                        continue;
                    }
                    // minPos is the first non-zero byte, so setCursor carries the left offset in
                    // bytes, and trimmedLine runs from there to the last non-zero byte.
                    byte[] trimmedLine = trimRow(outBuf[i], minPos);

                    byte[] setCursor = { 0x1B, 0x24, (byte)minPos };
                    lineLength += setCursor.length;
                    sumBuffer.add(setCursor);

                    byte[] paintLine = new byte[] {0x15, (byte)emptyLines, 0x16, (byte)trimmedLine.length};
                    lineLength += paintLine.length;
                    sumBuffer.add(paintLine);

                    lineLength += trimmedLine.length;
                    sumBuffer.add(trimmedLine);

                    emptyLines = 0;
                }

                sumBuffer.add(new byte[]{});
                // lineLength counts only the per-row pieces; offset and the extra 3 bytes size the
                // pieces added before and after the rows.
                byte[] lineBuf = new byte[offset + lineLength + 3];
                int i = 0;
                for(Iterator iter = sumBuffer.iterator(); iter.hasNext(); ) {
                    byte[] buf2 = (byte[]) iter.next();
                    int len = buf2.length;
                    for(int n=0; n<len; ++n) {
                        lineBuf[i++] = buf2[n];
                    }
                }
                // The band goes out in one write with no flush here; beginSheet does the flushing.
                out.write(lineBuf);
            }
        };
    }
}
