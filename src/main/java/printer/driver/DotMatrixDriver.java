/*
 * Drives a dot-matrix printer. The constructor registers three paper sizes and three print modes.
 * createRenderer picks a graphics command byte from the chosen mode and returns a renderer that
 * turns each bitmap band into 1-bit rows by error diffusion. It packs the rows into 16-row groups
 * and writes each group as up to two graphics passes, with paper advances between them. Every
 * drawBand call on that renderer shares one pixel buffer, including its spare error row.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.printer.driver.PrinterDriver;
import app.transfer.BluetoothTransportBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DotMatrixDriver extends PrintJob2 {

  public DotMatrixDriver(final PrinterDriver driver, final String printerModel,
      final String printerId, final PrinterSettings configs, final PrintingPreferences settings,
      BluetoothTransportBase transport) {
    super(driver, printerModel, printerId, configs, settings, transport);

    OptionGroup og;
    // Each Rect leaves 18 units on the left, right and bottom of its sheet and 36 at the top; for
    // letter both 612-594 and 792-774 come to 18.
    og = new OptionGroup("paper", true);
    // Letter
    og.appendValue(new PaperSize("letter", 612, 792, new Rect(18, 36, 594, 774), ""));
    // A4
    og.addValue(new PaperSize("a4", 595, 842, new Rect(18, 36, 577, 824), ""), true);
    // Photo
    og.appendValue(new PaperSize("photo", 288, 432, new Rect(18, 36, 270, 414), ""));
    addOptionGroup(og);

    og = new OptionGroup("printoutmode", false);
    og.appendValue(new Resolution("draft", 60, 72));
    og.addValue(new Resolution("normal", 120, 72), true);
    og.appendValue(new Resolution("high", 240, 144));
    addOptionGroup(og);
  }

  @Override
  protected PageRenderer createRenderer(final PageGeometry geometry, final OutputStream out,
      final InputStream in) {

    // Room for 128 rows of one chunk plus the spare row at index imageWidth*128; that row keeps
    // its residuals across chunks and across drawBand calls.
    final int[] pixels = new int[geometry.imageWidth * 129];
    // Stays 76 when the mode id matches no case; the value follows ESC in each graphics header,
    // and 90 also selects the interleaved high-mode bit layout.
    int command = 76;
    switch (getSettings().getOptionGroup("printoutmode").getValue().getId()) {
      case "draft":
        command = 75;
        break;
      case "normal":
        command = 76;
        break;
      case "high":
        command = 90;
        break;
    }
    final int command_ = command;

    return new PageRenderer() {

      @Override
      public void beginSheet(int page) throws IOException {
        // Byte 12 is the ASCII form feed.
        out.write(12);
        out.flush();
      }

      @Override
      public void finish() {
      }

      @Override
      public void startPage(int page, boolean firstBand) throws IOException {
        // Sends ESC @ and 0x18, then ESC U with 1 in high mode and 0 in the other modes.
        out.write(new byte[]{0x1b, '@', 0x18});
        out.write(new byte[]{0x1b, 0x55, (byte) ((command_ == 90) ? 1 : 0)});
        out.flush();
      }

      @Override
      public void drawBand(int page, int startRow, Bitmap bitmap) throws IOException {
        final int imageWidth = bitmap.getWidth();
        final int imageHeight = bitmap.getHeight();
        int ypos = 0;
        // Walks the band in chunks of at most 128 rows; a 300-row band becomes chunks of 128, 128
        // and 44.
        do {
          int lines = 128;
          if (ypos + lines > imageHeight) {
            lines = imageHeight - ypos;
          }
          bitmap.getPixels(pixels, 0, imageWidth, 0, ypos, imageWidth, lines);

          // the spare row after the band holds the diffusion errors of the previous row
          int[] curline = new int[3];
          final int errorRow = imageWidth * 128;
          byte[] band = new byte[imageWidth * 2];
          for (int i = 0; i < lines; i++) {
            int offset1 = errorRow - 1;
            int offset2 = errorRow;
            int offset3 = errorRow + 1;
            // In high mode even rows go to the first half of band and odd rows to the second, with
            // two rows sharing each bit (rows 0 and 1 use bit 7, rows 14 and 15 use bit 0);
            // otherwise rows 0-7 fill the first half and rows 8-15 the second, with row 0 in bit
            // 7.
            int dstoffset = (command_ == 90) ? ((i % 2
                == 1) ? (imageWidth * 1) : 0) : ((i % 16 > 7) ? (imageWidth * 1) : 0);
            int mask = 1 << ((command_ == 90) ? (7 - (i % 16) / 2) : (7 - i % 8));
            for (int x = 0; x < imageWidth; x++, offset1++, offset2++, offset3++) {
              int pos = imageWidth * i + x;
              // Luminance scaled by 1000, because the weights 114, 587 and 299 sum to 1000, so
              // white is 255000.
              int level = ((pixels[pos] & 255) * 114
                  + ((pixels[pos] >> 8) & 255) * 587
                  + ((pixels[pos] >> 16) & 255) * 299);
              // Floyd-Steinberg weights: curline[0] is the previous row's residual at x-1 (weight
              // 1), offset2 the one above (5), offset3 the previous row at x+1 (3), and offset1
              // the current row's residual just stored at x-1 (7); the total is divided by 16. The
              // edge checks keep offset1 and offset3 inside the error row.
              int error = curline[0] + pixels[offset2] * 5;
              if (x + 1 < imageWidth) {
                error += pixels[offset3] * 3;
              }
              if (x - 1 >= 0) {
                error += pixels[offset1] * 7;
              }
              level += error / 16;

              if (level < 0) {
                level = 0;
              }

              if (level > 255000) {
                level = 255000;
              }

              // Below half of 255000 the dot prints and the residual is the level itself;
              // otherwise the residual is level-255000, so a level of 200000 leaves -55000.
              if (level < 128000) {
                band[x + dstoffset] |= mask;
                pixels[pos] = 0xFF000000;
              } else {
                level -= 255000;
                pixels[pos] = 0xFFFFFFFF;
              }

              // curline[0] keeps the previous row's residual at x before it is overwritten, so the
              // next column can use it as its upper-left term.
              curline[0] = pixels[offset2];
              pixels[offset2] = level;
            }

            // A group goes out after every 16 rows and after the chunk's last row; in a short last
            // group the unused bits stay zero.
            if ((i % 16 == 15) || (i == lines - 1)) {

              // xlines and ylines count each half's bytes up to its last nonzero byte, so trailing
              // blank columns are not sent.
              int xlines = imageWidth;
              while (xlines > 0) {
                if (band[xlines - 1] != 0) {
                  break;
                } else {
                  --xlines;
                }
              }
              int ylines = imageWidth;
              while (ylines > 0) {
                if (band[ylines + imageWidth - 1] != 0) {
                  break;
                } else {
                  --ylines;
                }
              }
              // outside the high mode both halves are sent with the same length
              if (command_ != 90) {
                if (ylines > xlines) {
                  xlines = ylines;
                } else {
                  ylines = xlines;
                }
              }
              // An empty group only advances the paper, by the same total as the two advances
              // below: 0x10 = 1 + 0x0f in high mode and 0x20 = 0x10 + 0x10 otherwise.
              if ((xlines <= 0) && (ylines <= 0)) {
                out.write(new byte[]{0x1b, '%', '9', (byte) ((command_ == 90) ? 0x10 : 0x20), 0x0a});
              } else {
                if (xlines > 0) {
                  // The length is written low byte first, so 600 bytes go out as 88 and 2; an
                  // ASCII carriage return follows the data.
                  out.write(new byte[]{0x1b, (byte) command_, (byte) (xlines % 256),
                      (byte) (xlines / 256)});
                  out.write(band, 0, xlines);
                  out.write(0x0d);
                }
                out.write(new byte[]{0x1b, '%', '9', (byte) ((command_ == 90) ? 1 : 0x10), 0x0a});
                if (ylines > 0) {
                  out.write(new byte[]{0x1b, (byte) command_, (byte) (ylines % 256),
                      (byte) (ylines / 256)});
                  out.write(band, imageWidth, ylines);
                  out.write(0x0d);
                }
                out.write(
                    new byte[]{0x1b, '%', '9', (byte) ((command_ == 90) ? 0x0f : 0x10), 0x0a});
              }
              // A new zeroed buffer for the next group is needed because bits are only ever ORed
              // in.
              band = new byte[imageWidth * 2];
            }
          }
          ypos += lines;
        } while (ypos < imageHeight);
      }
    };
  }
}
