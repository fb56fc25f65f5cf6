/*
 * Describes a printer's paper, quality, colour and duplex options from capability tokens in its
 * ID, and encodes rendered pages as a compressed raster byte stream. The constructor builds the
 * option groups. onBeforePrint reads the chosen values back to set media on an IPP transport.
 * createRenderer writes a file header and returns a renderer: startPage writes a 32-byte page
 * header and drawBand encodes each bitmap band row by row. Quality maps to 3, 4 or 5 the same way
 * in both places, and the transport type decides whether finish writes a trailing escape sequence.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.print.model.FlagOption;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.print.model.TextOption;
import app.printer.driver.PrinterDriver;
import app.transfer.BluetoothTransportBase;
import app.transfer.IppTransport;
import app.transfer.SocketTransferTask;
import app.transfer.UsbPrinterTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class PwgRasterWriter extends PrintJob2 {
  /**
   * Whether a PJL reset is written when the job finishes
   */
  private boolean mUsePjl;

  /**
   * @param driver      Driver using this implementation
   * @param id          Printer ID
   * @param name        Printer name
   * @param settings    Printer settings
   * @param preferences Printing preferences
   * @param task        Transfer task
   */
  public PwgRasterWriter(PrinterDriver driver, String id, String name, PrinterSettings settings, PrintingPreferences preferences, BluetoothTransportBase task) {
    super(driver, id, name, settings, preferences, task);

    // Only USB and socket transports get the trailing sequence; setDocument recomputes this when
    // the transport changes.
    mUsePjl = (task instanceof UsbPrinterTransport || task instanceof SocketTransferTask);

    // Capabilities are read from the part of the printer ID after the last '|':
    //     PQ3    - draft quality
    //     PQ5    - high quality
    //     W8     - grayscale
    //     SRGB24 - color
    //     DM1    - duplex
    //     DM3    - duplex, long and short edge available
    int i;
    // With no '|' in the ID, lastIndexOf gives -1, so the whole ID is scanned for tokens.
    String atts = id.substring(id.lastIndexOf("|") + 1);

    // Letter and A4 are always available
    OptionGroup paperOptions = new OptionGroup("paper", true);
    paperOptions.appendValue(new PaperSize("letter", 612, 792, new Rect(0, 0, 612, 792), "na_letter_8.5x11in"));
    paperOptions.addValue(new PaperSize("a4", 595, 842, new Rect(0, 0, 595, 842), "iso_a4_210x297mm"), true);

    // L and photo are unconditionally available
    paperOptions.appendValue(new PaperSize("l", 252, 360, new Rect(0, 0, 252, 360), "oe_photo-l_3.5x5in"));
    paperOptions.appendValue(new PaperSize("photo", 288, 432, new Rect(0, 0, 288, 432), "na_index-4x6_4x6in"));
    addOptionGroup(paperOptions);

    // Quality options
    boolean draft = false, high = false;

    // For atts "W8,PQ3-4-5,DM1" the text between "PQ" and the next comma is "3-4-5", which enables
    // both draft and high; without a comma the rest of the string is used.
    if ((i = atts.indexOf("PQ")) >= 0) {
      int j = atts.indexOf(",", i);
      String a = j < 0 ? atts.substring(i + 2) : atts.substring(i + 2, j);

      draft = a.contains("3");
      high = a.contains("5");
    }

    OptionGroup qualityOptions = new OptionGroup("printoutmode", false);

    if (draft) {
      qualityOptions.appendValue(new Resolution("draft", 150, 150));
    }

    // Normal at 300 dpi is always offered, with draft and high added around it only when
    // advertised.
    qualityOptions.addValue(new Resolution("normal", 300, 300), true);

    if (high) {
      qualityOptions.appendValue(new Resolution("high", 600, 600));
    }

    addOptionGroup(qualityOptions);

    // Color options
    boolean gray = atts.contains("W8"), color = atts.contains("SRGB24"), addedColorMode = gray || color;

    if (addedColorMode) {
      OptionGroup colorOptions = new OptionGroup("color_mode", false);

      if (gray) {
        colorOptions.addValue(new TextOption("gray", ""), true);
      }

      if (color) {
        colorOptions.addValue(new TextOption("color", ""), true);
      }

      addOptionGroup(colorOptions);
    }

    // Duplex options
    if (atts.contains("DM1") || atts.contains("DM3")) {
      OptionGroup duplexOptions = new OptionGroup("duplexmode", false);
      duplexOptions.addValue(new FlagOption("None"), true);
      // Both tumble options are appended in every duplex group, each given whether "DM3" appears
      // in the capabilities.
      duplexOptions.appendValue(new FlagOption("DuplexNoTumble", atts.contains("DM3")));
      duplexOptions.appendValue(new FlagOption("DuplexTumble", atts.contains("DM3")));

      addOptionGroup(duplexOptions);
    }
  }

  /**
   * @see printer.driver.PrintJob2#onDocumentStart(app.transfer.BluetoothTransportBase)
   */
  @Override protected void onDocumentStart(BluetoothTransportBase task) {
    // Clears IPP options when a document starts, so media set by onBeforePrint for an earlier
    // document does not carry over.
    if (task instanceof IppTransport) {
      ((IppTransport)task).clearOptions();
    }
  }

  /**
   * @see printer.driver.PrintJob2#onBeforePrint(app.transfer.BluetoothTransportBase)
   */
  @Override protected void onBeforePrint(BluetoothTransportBase task) {
    if (task instanceof IppTransport) {
      PaperSize data = (PaperSize)getSettings().getOptionGroup("paper").getValue();

      String paper = data.custom;
      // Converts points (1/72 inch) to hundredths of a millimetre: letter width 612 * 2540 / 72 =
      // 21590, and A4 width 595 gives 20990 after integer division.
      int w = data.width * 2540 / 72;
      int h = data.height * 2540 / 72;
      OptionGroup duplexMode = getSettings().getOptionGroup("duplexmode");
      // Stays null when there is no duplex group or "None" is chosen.
      String sides = null;

      String r = duplexMode != null ? duplexMode.getValue().getId() : "";

      if (r.equals("DuplexNoTumble")) {
        sides = "two-sided-long-edge";
      }

      if (r.equals("DuplexTumble")) {
        sides = "two-sided-short-edge";
      }

      r = getSettings().getOptionGroup("printoutmode").getValue().getId();

      // An unknown quality ID falls through the switch and keeps 4.
      int quality = 4; // default is normal quality
      switch (r) {
        case "normal" : quality = 4; break;
        case "draft"  : quality = 3; break;
        case "high"   : quality = 5; break;
      }

      OptionGroup colorMode = getSettings().getOptionGroup("color_mode");
      // Without a colour group the ID is "", so the job prints in colour.
      boolean gray = (colorMode != null ? colorMode.getValue().getId() : "").equals("gray");

      ((IppTransport)task).setMedia(paper, w, h, sides, quality, gray);
    }
  }

  @Override
  public void setDocument(BluetoothTransportBase transport) {
    super.setDocument(transport);

    // The transport can be replaced after construction, so the flag is derived again from the new
    // one.
    mUsePjl = (transport instanceof UsbPrinterTransport || transport instanceof SocketTransferTask);
  }

  /**
   * @see printer.driver.PrintJob2#createRenderer(printer.driver.PrintJob2.PageGeometry, java.io.OutputStream, java.io.InputStream)
   */
  @Override protected PageRenderer createRenderer(final PageGeometry geometry, final OutputStream out, InputStream in) throws IOException {
    String r = getSettings().getOptionGroup("printoutmode").getValue().getId();
    int quality = 4; // default is normal quality

    switch (r) {
      case "normal" : quality = 4; break;
      case "draft"  : quality = 3; break;
      case "high"   : quality = 5; break;
    }

    OptionGroup colorMode = getSettings().getOptionGroup("color_mode");
    final boolean gray = (colorMode != null ? colorMode.getValue().getId() : "").equals("gray");
    // Copied into a final local so the anonymous renderer can read it.
    final int qualitySf = quality;

    // Write file header
    byte[] buffer = new byte[]{0x55, 0x4e, 0x49, 0x52, 0x41, 0x53, 0x54, 0x00,
                               (byte)((geometry.pageCount >> 24) & 0xff),
                               (byte)((geometry.pageCount >> 16) & 0xff),
                               (byte)((geometry.pageCount >> 8) & 0xff),
                               (byte)(geometry.pageCount & 0xff)};

    // The header is eight fixed bytes followed by the page count as a big-endian 32-bit integer,
    // and it is written before any page.
    out.write(buffer);
    out.flush();

    // Return page renderer
    return new PageRenderer() {
      /**
       * @see printer.driver.PrintJob2.PageRenderer#beginSheet(int)
       */
      @Override public void beginSheet(int page) {}

      /**
       * @see printer.driver.PrintJob2.PageRenderer#startPage(int, boolean)
       */
      @Override public void startPage(int page, boolean copy) throws IOException {
        // Write page header
        OutputStream stream = out;
        byte[] buffer = new byte[32];

        // 0x08 for gray and 0x18 for colour, matching the one or three bytes written per pixel in
        // drawBand.
        buffer[0] = (byte)(gray ? 0x08 : 0x18);
        buffer[1] = (byte)(gray ? 0x00 : 0x01);
        buffer[2] = 0x00;
        // Quality value 3, 4 or 5 from the printoutmode selection.
        buffer[3] = (byte)qualitySf;
        buffer[4] = 0x00; buffer[5] = 0x00; buffer[6] = 0x00; buffer[7] = 0x01;
        buffer[8] = 0x00; buffer[9] = 0x00; buffer[10] = 0x00; buffer[11] = 0x00;

        // Image width
        buffer[12] = (byte)((geometry.imageWidth >> 24) & 0xff);
        buffer[13] = (byte)((geometry.imageWidth >> 16) & 0xff);
        buffer[14] = (byte)((geometry.imageWidth >> 8) & 0xff);
        buffer[15] = (byte)(geometry.imageWidth & 0xff);

        // Image height
        buffer[16] = (byte)((geometry.imageHeight >> 24) & 0xff);
        buffer[17] = (byte)((geometry.imageHeight >> 16) & 0xff);
        buffer[18] = (byte)((geometry.imageHeight >> 8) & 0xff);
        buffer[19] = (byte)(geometry.imageHeight & 0xff);

        // Resolution
        buffer[20] = (byte)((geometry.horizontalResolution >> 24) & 0xff);
        buffer[21] = (byte)((geometry.horizontalResolution >> 16) & 0xff);
        buffer[22] = (byte)((geometry.horizontalResolution >> 8) & 0xff);
        buffer[23] = (byte)(geometry.horizontalResolution & 0xff);

        buffer[24] = 0x00; buffer[25] = 0x00; buffer[26] = 0x00; buffer[27] = 0x00;
        buffer[28] = 0x00; buffer[29] = 0x00; buffer[30] = 0x00; buffer[31] = 0x00;

        // The same header is written for every page; page and copy are not used.
        stream.write(buffer);
        out.flush();
      }

      /**
       * @see printer.driver.PrintJob2.PageRenderer#drawBand(int, int, android.graphics.Bitmap)
       */
      @Override public void drawBand(int x, int y, Bitmap band) throws IOException {
        int width = band.getWidth();
        int height = band.getHeight();
        int rowbytes = band.getRowBytes();
        // The loops below assume four bytes per pixel and read only the first three as colour.
        byte[] data = new byte[band.getByteCount()];

        band.copyPixelsToBuffer(ByteBuffer.wrap(data));

        // Loop lines
        for (int line = 0; line < height; ++line) {
          // Count how many times the following lines repeat this one
          int repeats = 0;

          // Counts up to 127 following rows identical to the current one, so the count fits the
          // single byte written next.
          while (line + 1 < height && repeats < 127) {
            // Compare lines
            boolean isSame = true;
            int src = rowbytes * line;
            int dst = rowbytes * (line + 1);

            for (int i = 0; i < rowbytes; ++i) {
              if (data[src++] != data[dst++]) {
                isSame = false;

                break;
              }
            }

            if (!isSame) {
              break;
            }

            // If we get here the next line is the same as this one
            ++repeats;
            // Advancing line consumes the repeated row; for rows 0 to 2 identical, repeats is 2,
            // line ends at 2, and row 2's pixels are encoded once.
            ++line;
          }

          // Writes the repeat count as one byte before the row's pixel data.
          out.write(repeats);

          int start = line * rowbytes;
          int pos, len;

          for (pos = 0; pos < width; ) {
            // Find out how long we have a match
            int ptr = start;

            len = 0;
            // Extends a run while each pixel's four bytes equal the previous pixel's; len is
            // always at least 1 and ptr ends one pixel past the run.
            do {
              ++len;
              ++pos;
              ptr += 4;
            } while (pos < width && (data[ptr + 0] == data[ptr - 4] && data[ptr + 1] == data[ptr - 3] && data[ptr + 2] == data[ptr - 2] && data[ptr + 3] == data[ptr - 1]));

            // Could be different/same mixture
            boolean isSame = true;

            // A lone pixel with more to follow starts a literal run that continues while
            // neighbouring pixels differ.
            if (len == 1 && pos < width) {
              do {
                ++len;
                ++pos;
                ptr += 4;
              } while (pos < width && (data[ptr + 0] != data[ptr - 4] && data[ptr + 1] != data[ptr - 3] && data[ptr + 2] != data[ptr - 2] && data[ptr + 3] != data[ptr - 1]));

              isSame = false;
            }

            if (isSame) {
              // Rest of the line is white
              if (pos == width && (data[start + 0] & 0xff) == 0xff && (data[start + 1] & 0xff) == 0xff && (data[start + 2] & 0xff) == 0xff) {
                out.write(0x80);
                break;
              }

              // Same
              if (gray) {
                // The weights 306 + 601 + 117 sum to 1024, so the shift by 10 gives a weighted
                // average; white stays 255.
                data[start] = (byte)(((data[start + 0] & 0xff) * 306 + (data[start + 1] & 0xff) * 601 + (data[start + 2] & 0xff) * 117) >> 10);
              }

              // Runs longer than 128 are split: len 300 writes 0x7f twice for two 128-pixel
              // blocks, then 43 for the remaining 44 pixels, each code followed by the pixel.
              for (int i = 0, mx = len / 128; i < mx; ++i) {
                out.write(0x7f);
                out.write(data, start, gray ? 1 : 3);
              }

              if (len % 128 > 0) {
                out.write(len % 128 - 1);
                out.write(data, start, gray ? 1 : 3);
              }
            }
            else {
              // Differences: pack the pixels in place
              int j = start;

              // Packing in place works because j never passes i: each 4-byte pixel shrinks to 1 or
              // 3 bytes at the front of the run.
              for (int i = start; i < ptr; i += 4) {
                if (gray) {
                  data[j++] = (byte)(((data[i + 0] & 0xff) * 306 + (data[i + 1] & 0xff) * 601 + (data[i + 2] & 0xff) * 117) >> 10);
                }
                else {
                  data[j++] = data[i + 0];
                  data[j++] = data[i + 1];
                  data[j++] = data[i + 2];
                }
              }

              for (int i = 0, mx = len / 128; i < mx; ++i) {
                out.write(0x81);
                // Each full block of 128 literal pixels is written as 0x81 followed by the packed
                // pixels.
                out.write(data, start + (gray ? 1 : 3) * i * 128, 128 * (gray ? 1 : 3));
              }

              if (len % 128 > 0) {
                len %= 128;

                if (len == 1) {
                  out.write(0x00);
                }
                else {
                  // write(int) keeps the low 8 bits, so a remainder of 5 pixels writes -4, which
                  // is 0xFC.
                  out.write(-(len - 1));
                }

                // Writes the last len packed pixels, which end at j; for len 130 that is one 0x81
                // block, then code -1 and the final two pixels.
                out.write(data, j - (gray ? 1 : 3) * len, len * (gray ? 1 : 3));
              }
            }

            // The next segment begins at the first pixel this one did not consume.
            start = ptr;
          }
        }
      }

      /**
       * @see printer.driver.PrintJob2.PageRenderer#finish()
       */
      @Override public void finish() throws IOException {
        // Writes ESC followed by the PJL reset text at the end of the job, only for USB and socket
        // transports.
        if (mUsePjl) {
          out.write(0x1b);
          out.write("%-12345X".getBytes());
        }
      }
    };
  }
}
