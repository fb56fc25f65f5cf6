/*
 * Renders pages in one of two label command languages, chosen by whether the title contains "zpl".
 * In that mode each page is downloaded as graphic 000.GRF in run-length-coded hex text, then
 * recalled, printed and deleted; otherwise it is sent as a binary CG image inside a "!" block that
 * ends in PRINT. The title also narrows the paper list to 2-inch or 3-inch sizes, and each size's
 * custom string carries the bytes per row and the label length. The renderer keeps a dither buffer
 * across drawBand calls and, in the hex mode, the last encoded row, which startPage clears.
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

public class ZplCpclDriver extends PrintJob2
{
   /**
    * Indexed by a nibble value from 0 to 15.
    */
   private static final byte[] hexDigits =
   {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
   };
   /**
    * Run counts 1 to 19: G is 1, and each later letter is one more.
    */
   private static final byte[] upperCodes =
   {
      'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U',
      'V', 'W', 'X', 'Y', 'Z'
   };
   /**
    * Multiples of 20, from g for 20 up to z for 400; combined with upperCodes, a run of 45 becomes
    * h then K.
    */
   private static final byte[] lowerCodes =
   {
      'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u',
      'v', 'w', 'x', 'y', 'z'
   };
   /**
    * Fixed at construction; both the constructor and every renderer method branch on it.
    */
   private final boolean zplMode;

   public ZplCpclDriver(PrinterDriver printerDriver, String title, String deviceIdentifier,
                        PrinterSettings settings, PrintingPreferences optionActions,
                        BluetoothTransportBase bluetoothTransport)
   {
      super(printerDriver, title, deviceIdentifier, settings, optionActions, bluetoothTransport);

      // These are case-sensitive substring tests; if both inch markers appear, no block below adds
      // any size.
      zplMode = title.contains("zpl");
      boolean only2in = title.contains("_2inch");
      boolean only3in = title.contains("_3inch");
      // Margins are applied equally to opposite edges; the hex mode uses none.
      int topBound = 12;
      int leftBound = 6;
      if (zplMode)
      {
         topBound = 0;
         leftBound = 0;
      }

      OptionGroup paper = new OptionGroup("paper", true);
      // The 2x3in and 3x2in entries get true only when the title restricts to their width; 4x2in,
      // added only without a restriction, always gets true.
      if (!only3in)
      {
         // "48|640" means 48 bytes, or 384 dots, per row and a 640-row label.
         paper.addValue(new PaperSize("2x3in", 144, 216,
                                      new Rect(leftBound, topBound, 144 - leftBound, 216 - topBound),
                                      "48|640"),
                        only2in);
      }

      if (!only2in)
      {
         paper.addValue(new PaperSize("3x2in", 216, 144,
                                      new Rect(leftBound, topBound, 216 - leftBound, 144 - topBound),
                                      "72|424"),
                        only3in);
         paper.appendValue(new PaperSize("3x4in", 216, 288,
                                         new Rect(leftBound, topBound, 216 - leftBound, 288 - topBound),
                                         "72|832"));
         paper.appendValue(new PaperSize("3x10in", 216, 720,
                                         new Rect(leftBound, topBound, 216 - leftBound, 720 - topBound),
                                         "72|2080"));
         paper.appendValue(new PaperSize("3x11in", 216, 792,
                                         new Rect(leftBound, topBound, 216 - leftBound, 792 - topBound),
                                         "72|2288"));
      }

      if (!only2in && !only3in)
      {
         paper.addValue(new PaperSize("4x2in", 288, 144,
                                      new Rect(leftBound, topBound, 288 - leftBound, 144 - topBound),
                                      "104|424"),
                        true);
         paper.appendValue(new PaperSize("4x3in", 288, 216,
                                         new Rect(leftBound, topBound, 288 - leftBound, 216 - topBound),
                                         "104|640"));
         paper.appendValue(new PaperSize("4x4in", 288, 288,
                                         new Rect(leftBound, topBound, 288 - leftBound, 288 - topBound),
                                         "104|832"));
         paper.appendValue(new PaperSize("4x6in", 288, 432,
                                         new Rect(leftBound, topBound, 288 - leftBound, 432 - topBound),
                                         "104|1248"));
         paper.appendValue(new PaperSize("4x8in", 288, 576,
                                         new Rect(leftBound, topBound, 288 - leftBound, 576 - topBound),
                                         "104|1664"));
         paper.appendValue(new PaperSize("4x9in", 288, 648,
                                         new Rect(leftBound, topBound, 288 - leftBound, 648 - topBound),
                                         "104|1872"));
         paper.appendValue(new PaperSize("4x12in", 288, 864,
                                         new Rect(leftBound, topBound, 288 - leftBound, 864 - topBound),
                                         "104|2496"));
      }

      addOptionGroup(paper);

      OptionGroup printoutMode = new OptionGroup("printoutmode", false);
      // The third argument is 200 outside the hex mode, matching the 200 200 in the label header
      // that startPage writes.
      printoutMode.addValue(new Resolution("normal", 203, zplMode ? 203 : 200),
                            true);
      addOptionGroup(printoutMode);
   }

   @Override
   protected PageRenderer createRenderer(final PageGeometry geometry, final OutputStream out,
                                         final InputStream in)
      throws IOException
   {
      // The first part is bytes per row and the optional second part is the label length in rows;
      // a non-integer part throws NumberFormatException.
      final String[] params = getSettings().getPaper().custom.split("\\|");
      final int bytesPerRow = Integer.parseInt(params[0]);
      // Without a second part the label is 30 rows longer than the image: 600 rows give 630.
      int tmpLabelLength = geometry.imageHeight + 30;
      if (params.length > 1)
      {
         tmpLabelLength = Integer.parseInt(params[1]);
      }
      final int labelLength = tmpLabelLength;
      // Holds 128 pixel rows plus one error row; fits only while bitmaps are no wider than
      // geometry.imageWidth.
      final int[] scanLine = new int[geometry.imageWidth * 129];

      if (zplMode)
      {
         // Sent once per renderer, before any page, in the hex mode only.
         out.write(0x10);
         out.write("CT~~CD,~CC^~CT~\r\n".getBytes());
         out.flush();
      }

      return new PageRenderer()
      {
         // The previous nibble row of this page, or null at page start; read only in the hex mode.
         private byte[] lastRow;

         @Override
         public void startPage(int pageNumber, boolean even) throws IOException
         {
            if (zplMode)
            {
               // The page is stored as graphic 000.GRF, with bytesPerRow bytes declared for each
               // row sent, including the blank rows beginSheet adds up to labelLength. The data
               // follow as hex text, one character per four dots.
               out.write(("~DG000.GRF," + bytesPerRow * Math.max(geometry.imageHeight, labelLength) + "," + bytesPerRow + ",\r\n").getBytes());
               // Example: 104 bytes per row and a 1248-row label over a 1200-row image declare
               // 129792 bytes; the encoded rows follow the header's trailing comma.
               out.flush();
            }
            else
            {
               // The block height is the image plus 60 rows, which are the blank rows beginSheet
               // sends before PRINT.
               out.write(("! 0 200 200 " + (geometry.imageHeight + 60) + " 1\r\n").getBytes());
               out.write("NO-PACE\r\n".getBytes());
               // The image header counts those 60 rows too, so the page's bands must supply
               // exactly imageHeight rows of bytesPerRow bytes.
               out.write(("CG " + bytesPerRow + " " + (geometry.imageHeight + 60) + " 0 0 " ).getBytes());
            }
            // With no previous row, the first row of each page is always encoded in full, never as
            // ':'.
            lastRow = null;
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
               if (zplMode)
               {
                  int rowStart = 0;
                  for (int row = 0; row < rows; row++)
                  {
                     // leftPos reads this row's error at x - 1; errorPos, rightPos and rval hold
                     // the previous row's errors at x, x + 1 and x - 1.
                     int leftPos = pos - 1;
                     int rightPos = pos + 1;
                     // One hex digit (four dots) per byte.
                     byte[] line = new byte[bytesPerRow * 2];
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
                        // Weights 7, 1, 5 and 3 over 16. Example: a mid-grey pixel at luma 128000
                        // with no error stays white and leaves -127000, so the next mid-grey pixel
                        // gets value 72438 and prints black.
                        int value = luma + error / 16;
                        if (value < 0)
                        {
                           value = 0;
                        }
                        if (value > 255000)
                        {
                           value = 255000;
                        }
                        if (value < 128000)
                        {
                           // Entries are nibbles with the leftmost dot at bit value 8: x = 5 adds
                           // 4 to entry 1.
                           line[x / 4] |= 1 << 3 - x % 4;
                        }
                        else
                        {
                           // A white pixel leaves zero or negative error; a black one keeps its
                           // value.
                           value -= 255000;
                        }
                        // Saved before overwriting as the upper-left term for x + 1.
                        rval[0] = scanLine[errorPos];
                        scanLine[errorPos] = value;
                        leftPos++;
                        errorPos++;
                        rightPos++;
                     }

                     // lastRow survives between drawBand calls, so a row can repeat the last row
                     // of the previous band.
                     boolean same = false;
                     if (lastRow != null)
                     {
                        same = true;
                        for (int pos3 = 0; pos3 < line.length; pos3++)
                        {
                           if (line[pos3] != lastRow[pos3])
                           {
                              same = false;
                              break;
                           }
                        }
                     }
                     if (!same)
                     {
                        // Write simple RLE rule.
                        int pos3 = 1;
                        // pos4 marks the start of a run and pos3 scans past equal entries; a run
                        // is written once it ends. Example: F F F 0 0 0 0 0 gives I, F and a
                        // comma, and an all-zero row gives a lone comma.
                        int pos4 = 0;
                        while (true)
                        {
                           if (pos3 < line.length && line[pos3] == line[pos4])
                           {
                              pos3++;
                              continue;
                           }
                           // Only a zero run that reaches the end of the row becomes a comma;
                           // inner zero runs are written with counts.
                           if (pos3 == line.length && line[pos4] == 0)
                           {
                              // The rest of the row is blank.
                              out.write(',');
                           }
                           else
                           {
                              // A run of 1 writes only the digit. A run is at most 2 * bytesPerRow
                              // entries, so lowerCodes stays in range while bytesPerRow is 209 or
                              // less; the sizes listed use at most 104.
                              int run = pos3 - pos4;
                              if (run > 1)
                              {
                                 // Write the repeat count: lowercase letters count twenties, uppercase ones the rest.
                                 int rval2 = run / 20;
                                 int rval3 = run % 20;
                                 if (rval2 > 0)
                                    out.write(lowerCodes[rval2 - 1]);
                                 if (rval3 > 0)
                                    out.write(upperCodes[rval3 - 1]);
                              }
                              // Write the RLE byte.
                              out.write(hexDigits[line[pos4]]);
                           }
                           // Stops only after the last run is written; otherwise the next run
                           // starts at the first differing entry.
                           if (pos3 >= line.length)
                           {
                              break;
                           }
                           pos4 = pos3;
                           pos3++;
                        }
                     }
                     else
                     {
                        // Row is same as last row: write simple reuse rule.
                        out.write(':');
                     }
                     // Each row gets a new array, so keeping the reference is enough for the next
                     // comparison.
                     lastRow = line;
                     rowStart += w;
                  }
               }
               else
               {
                  int rowStart = 0;
                  for (int row = 0; row < rows; row++)
                  {
                     int leftPos = pos - 1;
                     int rightPos = pos + 1;
                     // Binary rows, eight dots per byte, with no compression.
                     byte[] line = new byte[bytesPerRow];
                     int errorPos = pos;
                     for (int x = 0; x < w && x < bytesPerRow * 8; x++)
                     {
                        int pixel = scanLine[rowStart + x];
                        int luma = (pixel & 0xff) * 114 + (pixel >> 8 & 0xff) * 587 + (pixel >> 16 & 0xff) * 299;
                        int error = rval[0] + scanLine[errorPos] * 5;
                        if (x + 1 < w)
                        {
                           error += scanLine[rightPos] * 3;
                        }
                        if (x - 1 >= 0)
                        {
                           error += scanLine[leftPos] * 7;
                        }
                        int value = luma + error / 16;
                        if (value < 0)
                        {
                           value = 0;
                        }
                        if (value > 255000)
                        {
                           value = 255000;
                        }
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
                     // Written straight after the CG header from startPage.
                     out.write(line);
                     rowStart += w;
                  }
               }
               y += rows;
            }
            while (y < h);
         }

         @Override
         public void beginSheet(int pageNumber) throws IOException
         {
            if (zplMode)
            {
               // Pads the graphic to its declared rows: a 1248-row label over a 1200-row image
               // needs 48, sent as one comma and 47 repeats. Nothing is added if the image is at
               // least as tall as the label.
               int emptyLines = labelLength - geometry.imageHeight;
               if (emptyLines > 0)
               {
                  out.write(',');
                  for (int i = 0; i < emptyLines - 1; i++)
                  {
                     out.write(':');
                  }
               }
               // Ends the graphic's data before the format that recalls it.
               out.flush();
               out.write("^XA\r\n".getBytes());

               // Printer Configuration
               out.write("^MNW\r\n".getBytes());    // Web sensor
               // The label length and width reuse the values the graphic was declared and drawn
               // with.
               out.write(("^LL" + labelLength + "\r\n").getBytes());
               out.write(("^PW" + geometry.imageWidth + "\r\n").getBytes());
               // Prints the label inverted, turned 180 degrees.
               out.write("^POI\r\n".getBytes());

               // Recall the stored graphic
               out.write(("^FT0," + labelLength + "\r\n").getBytes());
               // Recalls the graphic that startPage downloaded, at magnification 1 in both
               // directions.
               out.write("^XG000.GRF,1,1^FS\r\n".getBytes());

               // Print Quantity
               out.write("^PQ1,0,1,Y\r\n".getBytes());

               // END
               out.write("^XZ\r\n".getBytes());

               // Delete the stored graphic
               out.write("^XA\r\n".getBytes());
               // The graphic is deleted after each print, so each page downloads it again in
               // startPage.
               out.write("^ID000.GRF\r\n".getBytes());
               out.write("^FS\r\n".getBytes());
               out.write("^XZ\r\n".getBytes());
            }
            else
            {
               // Sixty zero rows fill the extra rows that both startPage headers declared; the
               // CRLF then ends the binary data.
               byte[] whiteLine = new byte[bytesPerRow];
               for (int i = 0; i < 60; i++)
               {
                  out.write(whiteLine);
               }
               out.write("\r\n".getBytes());
               out.write("PRINT\r\n".getBytes());
            }
            // Final flush for both modes.
            out.flush();
         }

         @Override
         public void finish()
         {
         }

      };
   }
}
