/*
 * Turns page bands into dithered one-bit dot rows for an ESC-command printer. The constructor
 * registers six paper sizes, each holding its row width in bytes as a string, and createRenderer
 * sends ESC @ once and returns a renderer. All drawBand calls share one int buffer of up to 128
 * pixel rows plus one row of diffusion errors, so dithering carries across band edges.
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

public class EscPageDriver extends PrintJob2
{
   public EscPageDriver(PrinterDriver printerDriver, String title, String deviceIdentifier, PrinterSettings settings,
                        PrintingPreferences optionActions, BluetoothTransportBase bluetoothTransport)
   {
      super(printerDriver, title, deviceIdentifier, settings, optionActions, bluetoothTransport);

      OptionGroup paper = new OptionGroup("paper", true);
      // createRenderer parses the last argument as bytes per row: "48" gives 384 dots, and pixels
      // past that width are dropped.
      paper.appendValue(new PaperSize("2x3in", 162, 216,
                                      new Rect(10, 9, 152, 208),
                                      "48"));
      paper.appendValue(new PaperSize("3x6in", 226, 432,
                                      new Rect(11, 9, 215, 424),
                                      "72"));
      paper.addValue(new PaperSize("4x6in", 318, 432,
                                   new Rect(12, 9, 306, 424),
                                   "104"),
                     true);
      // The custom rolls repeat the sizes, rectangles and row widths of the three fixed sizes
      // above.
      paper.appendValue(new PaperSize("custom_roll_2in", 162, 216, new Rect(10, 9, 152, 208),
                                      "48"));
      paper.appendValue(new PaperSize("custom_roll_3in", 226, 432, new Rect(11, 9, 215, 424),
                                      "72"));
      paper.appendValue(new PaperSize("custom_roll_4in", 318, 432, new Rect(12, 9, 306, 424),
                                      "104"));
      addOptionGroup(paper);

      OptionGroup printoutMode = new OptionGroup("printoutmode", false);
      printoutMode.addValue(new Resolution("normal", 203, 203), true);
      addOptionGroup(printoutMode);
   }

   @Override
   protected PageRenderer createRenderer(final PageGeometry geometry, final OutputStream out, InputStream in) throws IOException
   {
      // Fits only while the bitmaps given to drawBand are no wider than geometry.imageWidth.
      final int[] scanLine = new int[geometry.imageWidth * 129];
      PaperSize paperSize = (PaperSize)getSettings().getOptionGroup("paper").getValue();
      // Throws NumberFormatException if the custom string is not an integer.
      final int bytesPerRow = Integer.parseInt(paperSize.custom);

      out.write(new byte[] { 0x1b, 0x40 }); // ESC @

      return new PageRenderer()
      {
         @Override
         public void beginSheet(int pageNumber) throws IOException
         {
            out.write(65);
            out.write(40);
            out.write(new byte[] { 0x1b, 0x45 }); // ESC E
            out.flush();
         }

         @Override
         public void drawBand(int top, int left, Bitmap bitmap)
            throws IOException
         {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int y = 0;
            // Reads chunks of at most 128 rows: a 300-row bitmap is read as 128, 128 and 44 rows.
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
                  // leftPos reads this row's error just stored at x - 1; errorPos and rightPos
                  // still hold the previous row's errors at x and x + 1, and rval the one at x -
                  // 1.
                  int leftPos = pos - 1;
                  int rightPos = pos + 1;
                  byte[] line = new byte[bytesPerRow];
                  int errorPos = pos;
                  for (int x = 0; x < w && x < bytesPerRow * 8; x++)
                  {
                     int pixel = scanLine[rowStart + x];
                     // BT.601 weights on the blue, green and red bytes, giving 0 to 255000.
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
                     // Weights 1, 5, 3 and 7 over 16. Example: a mid-grey pixel at luma 128000
                     // with no error stays white and leaves -127000; the next mid-grey pixel gets
                     // -889000 / 16 = -55562, value 72438, and prints black.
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
                     // Saved before overwriting so it becomes the upper-left term for x + 1.
                     rval[0] = scanLine[errorPos];
                     scanLine[errorPos] = value;
                     leftPos++;
                     errorPos++;
                     rightPos++;
                  }
                  // Each row is 0x55 then exactly bytesPerRow bytes; columns past the bitmap width
                  // stay zero.
                  out.write(0x55);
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

         @Override
         public void startPage(int pageNumber, boolean even) throws IOException
         {
            out.write(new byte[] { 0x1b, 0x42 }); // ESC B
         }
      };
   }
}
