/*
 * Drives a raster thermal printer with letter and legal paper at full-sheet margins and a single
 * print mode. Its renderer sends each bitmap row as a fixed 216-byte line of 1-bit dots,
 * thresholding luminance at 128 and padding narrow rows with blank dots. After each line it pauses
 * for a time that grows with the number of black dots. After each padded line it also reads up to
 * six status bytes and waits a further 100 ms. beginSheet, startPage and finish send nothing.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.log.AnalyticsTracker;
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

public class ThermalRasterDriver2 extends PrintJob2 {

  public ThermalRasterDriver2(final PrinterDriver driver, final String printerModel,
      final String printerId, final PrinterSettings configs, final PrintingPreferences settings,
      BluetoothTransportBase transport) {
    super(driver, printerModel, printerId, configs, settings, transport);

    OptionGroup og;
    og = new OptionGroup("paper", true);
    // Letter
    og.addValue(new PaperSize("letter", 622, 792, new Rect(0, 0, 622, 792), "1700x2200"), true);
    // Legal
    og.appendValue(new PaperSize("legal", 622, 1008, new Rect(0, 0, 622, 1008), "1700x2800"));
    addOptionGroup(og);

    og = new OptionGroup("printoutmode", false);
    og.addValue(new Resolution("normal", 200, 200), true);
    addOptionGroup(og);
  }

  /**
   * Counts set bits in parallel: pairs, then nibbles, then bytes are summed, and the multiply adds
   * the four byte counts into the top byte, so 0xFF gives 8. In the last line + binds before &, so
   * v + (v >> 4) is masked as a whole.
   */
  private int bitCount(int v) {
    v = v - ((v >> 1) & 0x55555555);
    v = (v & 0x33333333) + ((v >> 2) & 0x33333333);
    return ((v + (v >> 4) & 0x0F0F0F0F) * 0x01010101) >> 24;
  }

  @Override
  protected PageRenderer createRenderer(final PageGeometry geometry, final OutputStream out,
      final InputStream in) {

    // Receives the status bytes read after each padded line.
    final byte[] status = new byte[6];
    // One print row: 216 bytes hold 1728 dots, 8 per byte, highest bit first.
    final byte[] bitstream = new byte[216];

    return new PageRenderer() {

      @Override
      public void beginSheet(int page) {
      }

      @Override
      public void finish() {
      }

      @Override
      public void startPage(int page, boolean firtsBand) {
      }

      @Override
      public void drawBand(int page, int startRow, Bitmap bitmap) throws IOException {

        // Packing state is local to each call, so each drawBand call starts a new line; bits fill
        // from bit 7 down to bit 0.
        int byteOffset = 0;
        int bitOffset = 7;
        byte curByte = 0;

        final int imageWidth = bitmap.getWidth();
        final int imageHeight = bitmap.getHeight();

        for (int i = 0; i < imageHeight; i++) {
          for (int j = 0; j < imageWidth; j++) {
            // Luminance weights blue by 0.1, green by 0.59 and red by 0.30; a value below 128 sets
            // a 1 bit.
            int pixel = bitmap.getPixel(j, i);
            if ((int) ((pixel & 0xff) * 0.1 + ((pixel & 0xff00) >> 8) * 0.59
                + ((pixel & 0xff0000) >> 16) * 0.30) < 128) {
              curByte |= (1 << bitOffset);
            }

            if (bitOffset > 0) {
              bitOffset--;
            } else {
              bitstream[byteOffset++] = curByte;
              curByte = 0;
              bitOffset = 7;
            }
            // A line filled inside the pixel loop, as for a row exactly 1728 dots wide, is sent
            // here without the status read that follows padded lines.
            if (byteOffset == 216) {
              out.write(bitstream);
              // wait in proportion to the number of dots sent
              int total = 0;
              for (int k = 0; k < 216; k++) {
                total += bitCount(bitstream[k] & 0xff);
              }
              try {
                // The wait is total*100/864 ms; an all-black row of 1728 dots waits 200 ms, and a
                // blank row waits 0 ms.
                Thread.sleep(((total + 50 == 0) ? 100L : (total * 100L / 864L)));
              } catch (InterruptedException ie) {
                AnalyticsTracker.logError(ie);
              }

              byteOffset = 0;
            }
          }
          // pad the row to the full print width
          if (imageWidth < 1728) {
            // Each padding dot is a zero bit, so the row reaches 216 bytes.
            for (int k = 0; k < 1728 - imageWidth; k++) {
              if (bitOffset > 0) {
                bitOffset--;
              } else {
                bitstream[byteOffset++] = curByte;
                curByte = 0;
                bitOffset = 7;
              }
            }
          }
          // A padded row completes its line here: a 1700-dot row stops in byte 212 at bit 3, then
          // 4 padding dots finish byte 212 and 24 more fill three bytes to reach 216.
          if (byteOffset == 216) {
            out.write(bitstream);
            int total = 0;
            for (int k = 0; k < 216; k++) {
              total += bitCount(bitstream[k] & 0xff);
            }
            try {
              Thread.sleep(((total + 50 == 0) ? 100L : (total * 100L / 864L)));
            } catch (InterruptedException ie) {
              AnalyticsTracker.logError(ie);
            }
            // InputStream.read blocks until data arrives and may return fewer than six bytes.
            in.read(status);
            try {
              Thread.sleep(100L);
            } catch (InterruptedException ie) {
              AnalyticsTracker.logError(ie);
            }
            byteOffset = 0;
          }
        }
      }

    };
  }
}
