/*
 * Streams pages to an ESC/POS printer as GS v 0 raster images. The constructor registers five
 * paper sizes, all at 72 bytes per row, and a 203 by 203 resolution. startPage resets the printer
 * and declares a bytesPerRow by imageHeight image, drawBand fills it with dithered one-bit rows
 * from a buffer shared across calls, and beginSheet only flushes.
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

public class EscPosRasterDriver extends PrintJob2
{
   public EscPosRasterDriver(PrinterDriver printerDriver, String title, String deviceIdentifier,
                             PrinterSettings settings, PrintingPreferences optionActions,
                             BluetoothTransportBase bluetoothTransport)
   {
      super(printerDriver, title, deviceIdentifier, settings, optionActions, bluetoothTransport);

      OptionGroup paper = new OptionGroup("paper", true);
      // "72" is parsed as 72 bytes, or 576 dots, per row; the rectangle keeps 11 units off each
      // side and none at the top or bottom.
      paper.addValue(new PaperSize("3x4in", 227, 283,
                                   new Rect(11, 0, 216, 283),
                                   "72"),
                     true);
      paper.appendValue(new PaperSize("3x5in", 227, 354,
                                      new Rect(11, 0, 216, 354),
                                      "72"));
      paper.appendValue(new PaperSize("3x6in", 227, 425,
                                      new Rect(11, 0, 216, 425),
                                      "72"));
      paper.appendValue(new PaperSize("3x7in", 227, 510,
                                      new Rect(11, 0, 216, 510),
                                      "72"));
      paper.appendValue(new PaperSize("2x2in", 175, 167,
                                      new Rect(11, 0, 164, 167),
                                      "72"));
      addOptionGroup(paper);

      OptionGroup printoutMode = new OptionGroup("printoutmode", false);
      printoutMode.addValue(new Resolution("normal", 203, 203), true);
      addOptionGroup(printoutMode);
   }

   @Override
   protected PageRenderer createRenderer(final PageGeometry geometry, final OutputStream out, InputStream in)
   {
      // Holds 128 pixel rows plus one error row, carried across bands; fits only while bitmaps are
      // no wider than geometry.imageWidth.
      final int[] scanLine = new int[geometry.imageWidth * 129];
      PaperSize paperSize = getSettings().getPaper();
      // Throws NumberFormatException if the custom string is not an integer.
      final int bytesPerRow = Integer.parseInt(paperSize.custom);

      return new PageRenderer()
      {
         @Override
         public void startPage(int pageNumber, boolean even) throws IOException
         {
            out.write(new byte[] { 0x1b, 0x40 }); // ESC @
            // The header fields are mode 0, then the width in bytes and the height in rows, each
            // low byte first: 72 bytes by 425 rows gives 0x48, 0x00, 0xA9, 0x01. Exactly that many
            // data bytes must follow, so the page's bands must total imageHeight rows.
            out.write(new byte[] { 0x1d, 0x76, 0x30, 0x00,
                                   (byte) (bytesPerRow & 0xff),
                                   (byte) (bytesPerRow >> 8 & 0xff),
                                   (byte) (geometry.imageHeight & 0xff),
                                   (byte) (geometry.imageHeight >> 8 & 0xff) });
         }

         @Override
         public void drawBand(int top, int left, Bitmap bitmap)
            throws IOException
         {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int y = 0;
            // Reads chunks of at most 128 rows; a zero-height bitmap writes nothing.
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
                     // BT.601 weights on blue, green and red, so luma runs from 0 to 255000.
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
                     // Weights 7, 1, 5 and 3 over 16. Example: a light grey pixel at luma 200000
                     // with no error stays white and leaves -55000; the next one gets -385000 / 16
                     // = -24062, value 175938, and is still white.
                     int value = error / 16 + luma;
                     if (value < 0)
                     {
                        value = 0;
                     }
                     if (value > 255000)
                     {
                        value = 255000;
                     }
                     // A value below half scale sets a dot, most significant bit first.
                     if (value < 128000)
                     {
                        line[x / 8] |= 1 << 7 - x % 8;
                     }
                     else
                     {
                        value -= 255000;
                     }
                     // Saved before overwriting as the upper-left term for x + 1.
                     rval[0] = scanLine[errorPos];
                     scanLine[errorPos] = value;
                     leftPos++;
                     errorPos++;
                     rightPos++;
                  }
                  // Rows are written raw with no prefix, because the header already fixed their
                  // count and width.
                  out.write(line);
                  rowStart += w;
               }
               y += rows;
            }
            while (y < h);
         }

         @Override
         public void beginSheet(int pageNumber) throws IOException
         {
            // Nothing is left to close, since the rows completed the declared image.
            out.flush();
         }

         @Override
         public void finish()
         {
         }

      };
   }
}
