/*
 * Prints each page as a single graphic using text commands. createRenderer sends the setup lines
 * once, with the width taken from geometry.imageWidth, then returns a renderer. startPage writes N
 * and a GW header at 0,0 sized bytesPerRow by imageHeight, drawBand streams dithered one-bit rows
 * straight after it, and beginSheet ends the data with CRLF, writes P1 and flushes.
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

public class TsplDriver extends PrintJob2
{
   public TsplDriver(PrinterDriver printerDriver, String title, String deviceIdentifier,
                     PrinterSettings settings, PrintingPreferences optionActions,
                     BluetoothTransportBase bluetoothTransport)
   {
      super(printerDriver, title, deviceIdentifier, settings, optionActions, bluetoothTransport);

      OptionGroup paper = new OptionGroup("paper", true);
      // "102" is parsed as 102 bytes, or 816 dots, per row; the rectangle spans the whole 288 by
      // 432 page.
      paper.addValue(new PaperSize("4x6in", 288, 432,
                                   new Rect(0, 0, 288, 432),
                                   "102"),
                     true);
      addOptionGroup(paper);

      OptionGroup printoutMode = new OptionGroup("printoutmode", false);
      printoutMode.addValue(new Resolution("normal", 203, 203), true);
      addOptionGroup(printoutMode);
   }

   @Override
   protected PageRenderer createRenderer(final PageGeometry geometry, final OutputStream out, InputStream in) throws IOException
   {
      // Holds 128 pixel rows plus one error row shared by all bands; fits only while bitmaps are
      // no wider than geometry.imageWidth.
      final int[] scanLine = new int[geometry.imageWidth * 129];
      PaperSize paperSize = getSettings().getPaper();
      // Throws NumberFormatException if the custom string is not an integer.
      final int bytesPerRow = Integer.parseInt(paperSize.custom);

      // Initialize printer.
      out.write("I8,A\r\n".getBytes());
      // The setup is sent once per renderer and flushed before any page.
      out.write(("q" + geometry.imageWidth + "\r\n").getBytes());
      out.write("OD\r\n".getBytes());
      out.write("JF\r\n".getBytes());
      out.write("WN\r\n".getBytes());
      out.write("ZT\r\n".getBytes());
      out.flush();

      return new PageRenderer()
      {
         @Override
         public void beginSheet(int pageNumber) throws IOException
         {
            // The binary rows end here, so beginSheet must follow the page's last drawBand call.
            out.write("\r\n".getBytes()); // End of the graphic data
            out.write("P1\r\n".getBytes());
            out.flush();
         }

         @Override
         public void startPage(int pageNumber, boolean even) throws IOException
         {
            // x, y upper left
            out.write("N\r\n".getBytes());
            // Rows follow the trailing comma directly; the declared count matches only if the
            // page's bands total imageHeight rows.
            out.write(("GW0,0," + bytesPerRow +
                       "," + geometry.imageHeight + ",").getBytes());
         }

         @Override
         public void drawBand(int top, int left, Bitmap bitmap)
            throws IOException
         {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int y = 0;
            // Reads chunks of at most 128 rows: 300 rows are read as 128, 128 and 44.
            do
            {
               int rows;
               if (y + 128 > h)
               {
                  rows = h - y;
               }
               else
               {
                  rows = 128;
               }
               bitmap.getPixels(scanLine, 0, w, 0, y, w, rows);
               int[] rval = { 0 };
               // The errors of the previous row are kept behind the pixel block.
               int pos = 128 * w;
               int rowStart = 0;
               for (int row = 0; row < rows; row++)
               {
                  // leftPos reads this row's error at x - 1; errorPos, rightPos and rval hold the
                  // previous row's errors at x, x + 1 and x - 1.
                  int leftPos = pos - 1;
                  int rightPos = pos + 1;
                  byte[] line = new byte[bytesPerRow];
                  int errorPos = pos;
                  for (int x = 0; x < w && x < bytesPerRow * 8; x++)
                  {
                     int pixel = scanLine[rowStart + x];
                     // BT.601 weights on blue, green and red, scaled to 0 to 255000.
                     int luma = (pixel & 0xff) * 114 + (pixel >> 8 & 0xff) * 587 + (pixel >> 16 & 0xff) * 299;
                     // Floyd-Steinberg error diffusion on luma scaled by 1000.
                     int error = rval[0] + scanLine[errorPos] * 5;
                     if (x + 1 < w)
                     {
                        error += scanLine[rightPos] * 3;
                     }
                     if (x - 1 >= 0)
                     {
                        error += scanLine[leftPos] * 7;
                     }
                     // Weights 7, 1, 5 and 3 over 16. Example: a pixel at luma 100000 with no
                     // error prints a dot and keeps +100000, which gives its right neighbour
                     // +43750.
                     int value = error / 16 + luma;
                     if (value < 0)
                     {
                        value = 0;
                     }
                     if (value > 255000)
                     {
                        value = 255000;
                     }
                     // Dots go most significant bit first: x = 9 sets 0x40 in byte 1.
                     if (value < 128000)
                     {
                        line[x / 8] |= 1 << 7 - x % 8;
                     }
                     else
                     {
                        value -= 255000;
                     }
                     rval[0] = scanLine[errorPos];
                     scanLine[errorPos] = value;
                     leftPos++;
                     errorPos++;
                     rightPos++;
                  }
                  // Exactly bytesPerRow bytes per row, with no separator.
                  out.write(line);
                  rowStart += w;
               }
               y += rows;
            }
            while (y < h);
         }

         @Override
         public void finish()
         {
         }
      };
   }
}
