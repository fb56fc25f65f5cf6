/*
 * Drives a printer that takes a PJL job header followed by PCL-style escape sequences and GDI
 * raster blocks. The constructor registers paper, print-mode and duplex options. createRenderer
 * builds an ordered-dither threshold matrix, writes the job header and returns a renderer. Because
 * startPage allocates the 64 KiB buffer and the stream drawBand encodes into, startPage must run
 * before any drawBand. drawBand dithers each chunk of up to 128 rows into 1-bit lines, encodes
 * them through RasterEncoder into that buffer, and sends the buffer behind a 16-byte header;
 * finish closes the job.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.cups.RasterFile;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.print.model.FlagOption;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.printer.details.RasterEncoder;
import app.printer.driver.PrinterDriver;
import app.transfer.BluetoothTransportBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PclDriver2 extends PrintJob2 {

  public PclDriver2(final PrinterDriver driver, final String printerModel, final String printerId,
      final PrinterSettings configs, final PrintingPreferences settings,
      BluetoothTransportBase transport) {
    super(driver, printerModel, printerId, configs, settings, transport);

    OptionGroup og;
    // Each Rect leaves 13 units at the left and right and 12 at the top and bottom, as in 612-599
    // = 13 and 792-780 = 12 for letter.
    og = new OptionGroup("paper", true);
    // Letter
    og.appendValue(new PaperSize("letter", 612, 792, new Rect(13, 12, 599, 780), ""));
    // A4
    og.addValue(new PaperSize("a4", 595, 842, new Rect(13, 12, 582, 830), ""), true);
    addOptionGroup(og);

    og = new OptionGroup("printoutmode", false);
    og.addValue(new Resolution("normal", 600, 600), true);
    og.appendValue(new Resolution("draft", 300, 300));
    addOptionGroup(og);

    og = new OptionGroup("duplexmode", false);
    og.addValue(new FlagOption("None"), true);
    og.appendValue(new FlagOption("DuplexNoTumble"));
    og.appendValue(new FlagOption("DuplexTumble"));
    addOptionGroup(og);
  }

  @Override
  protected PageRenderer createRenderer(final PageGeometry geometry, final OutputStream out,
      final InputStream in) throws IOException {

    final int[] pixels = new int[geometry.imageWidth * 129];

    // Bytes per raster line, with the width rounded up to whole bytes: 4961 pixels need 621 bytes.
    final int bytes = (geometry.imageWidth + 7) / 8;
    final boolean a4Paper = getSettings().getPaper().getId().equals("a4");
    final boolean quality2 = getSettings().getOptionGroup("printoutmode").getValue().getId()
        .equals("draft");
    String duplexMode = getSettings().getOptionGroup("duplexmode").getValue().getId();
    boolean duplexNoTumble = duplexMode.equals("DuplexNoTumble");
    boolean duplexTumble = duplexMode.equals("DuplexTumble");
    // Draft uses a 6x6 matrix built from the 3x template, and other modes an 8x8 matrix built from
    // the 4x template; offset is the template's side and n1 the matrix cell count.
    final int ordMatrixSize = quality2 ? 6 : 8;
    int effMatrixSize;
    int[][] matrix = new int[ordMatrixSize][ordMatrixSize];
    int[][] curMatrix = quality2 ? RasterFile.cluster_template_3x : RasterFile.cluster_template_4x;
    int n1 = ordMatrixSize * ordMatrixSize;
    int offset = ordMatrixSize / 2;
    // threshold matrix built from the cluster template and its mirrored complement
    for (int i = 0; i < offset; i++) {
      for (int j = 0; j < offset; j++) {
        int level = 2 * curMatrix[i][j] + 1;
        // Thresholds fall from 254 as the level rises. With size 8, n1 is 64, so template value 0
        // gives level 1 and a threshold of 254 - 255/65 = 251. The opposite quadrant uses the next
        // level, and the other two use the mirrored template entry shifted past twice the template
        // size.
        matrix[i][j] = 254 - (level * 255) / (1 + n1);

        matrix[i + offset][j + offset] = 254 - ((level + 1) * 255) / (1 + n1);

        // The transposed, mirrored template entry is inverted against offset*offset-1 and lifted
        // by 2*offset*offset; with size 8, an entry of 15 gives 2*0+1+32 = 33 and a threshold of
        // 254-8415/65 = 125.
        int mirrored = 2 * (offset * offset - 1 - curMatrix[offset - 1 - j][offset - 1 - i]) + 1 + offset * offset * 2;
        matrix[i + offset][j] = 254 - (mirrored * 255) / (1 + n1);

        matrix[i][j + offset] = 254 - ((mirrored + 1) * 255) / (1 + n1);
      }
    }
    effMatrixSize = ordMatrixSize;

    // The header starts with ESC and the PJL universal exit sequence. It sets economy mode on only
    // for draft, turns duplex on with long- or short-edge binding from the duplex option, and then
    // switches the language to GDI.
    out.write(0x1b);
    out.write("%-12345X@PJL JOB NAME=\"Android\"\r\n".getBytes());
    if (quality2) {
      out.write("@PJL SET ECONOMODE=ON\r\n".getBytes());
    } else {
      out.write("@PJL SET ECONOMODE=OFF\r\n".getBytes());
    }
    if (duplexNoTumble) {
      out.write("@PJL SET DUPLEX=ON\r\n".getBytes());
      out.write("@PJL SET BINDING=LONGEDGE\r\n".getBytes());
    } else if (duplexTumble) {
      out.write("@PJL SET DUPLEX=ON\r\n".getBytes());
      out.write("@PJL SET BINDING=SHORTEDGE\r\n".getBytes());
    } else {
      out.write("@PJL SET DUPLEX=OFF\r\n".getBytes());
    }
    out.write("@PJL ENTER LANGUAGE=GDI\r\n".getBytes());
    out.flush();

    return new PageRenderer() {

      private byte[] buffer;
      private int[] bufferPos;
      private OutputStream bufferStream;

      @Override
      public void beginSheet(int page) throws IOException {
        out.write(0x1b);
        out.write("&&1R".getBytes());
        out.flush();
      }

      @Override
      public void finish() throws IOException {
        // Ends the job with a universal exit, the PJL end-of-job line carrying the same job name,
        // and a final universal exit.
        out.write(0x1b);
        out.write("%-12345X".getBytes());
        out.write("@PJL EOJ NAME=\"Android\"\r\n".getBytes());
        out.write(0x1b);
        out.write("%-12345X".getBytes());
        out.flush();
      }

      @Override
      public void startPage(int page, boolean firstBand) throws IOException {
        // Page setup sends both resolutions, code 26 for A4 and 2 otherwise, the raster height,
        // and a width of bytes*8 dots. It then sends two offset values that are doubled unless the
        // horizontal resolution is 300.
        String o1 = "&&0S";
        out.write(0x1b);
        out.write(o1.getBytes());

        out.write(0x1b);
        out.write(("&r" + geometry.horizontalResolution + "W").getBytes());
        out.write(0x1b);
        out.write(("&r" + geometry.verticalResolution + "L").getBytes());
        out.write(0x1b);
        out.write("&&0Y".getBytes());
        out.write(0x1b);
        if (a4Paper) {
          out.write("&l26A".getBytes());
        } else {
          out.write("&l2A".getBytes());
        }
        out.write(0x1b);
        out.write("&l2H".getBytes());

        out.write(0x1b);
        out.write("&&11W".getBytes());
        out.write(0x1b);
        out.write(("*r" + geometry.imageHeight + "T").getBytes());
        out.write(0x1b);
        out.write(("*r" + (bytes * 8) + "S").getBytes());
        out.write(0x1b);
        if (a4Paper) {
          out.write(("&a" + ((geometry.horizontalResolution == 300) ? 48 : 96) + "L").getBytes());
        } else {
          out.write(("&a" + ((geometry.horizontalResolution == 300) ? 51 : 102) + "L").getBytes());
        }
        out.write(0x1b);
        out.write(("&l" + ((geometry.horizontalResolution == 300) ? 50 : 100) + "E").getBytes());
        out.write(0x1b);
        out.write("&&0T".getBytes());

        out.flush();

        // A new buffer and stream are made for each page, and drawBand writes only through them.
        buffer = new byte[65536];
        // One-element holder for the fill level, shared by the stream and drawBand; drawBand reads
        // it for the block length and resets it after sending.
        bufferPos = new int[1];
        bufferStream = new OutputStream() {
          @Override
          public synchronized void write(byte[] data) throws IOException {
            write(data, 0, data.length);
          }

          @Override
          public synchronized void write(byte[] data, int offset, int count) throws IOException {
            // Rejects any write that would run past the 65536-byte buffer, so a chunk's encoded
            // data has to fit in it.
            if (((bufferPos[0] + count) > buffer.length) || (bufferPos[0] > 0x0FFFF)) {
              throw new IOException("Encoding error");
            }
            System.arraycopy(data, offset, buffer, bufferPos[0], count);
            bufferPos[0] += count;
          }

          @Override
          public synchronized void write(int oneByte) throws IOException {
            if (((bufferPos[0] + 1) > buffer.length) || (bufferPos[0] > 0x0FFFF)) {
              throw new IOException("Encoding error");
            }
            buffer[bufferPos[0]++] = (byte) oneByte;
          }

          @Override
          public synchronized void close() {
          }

          @Override
          public synchronized void flush() {
          }
        };
      }

      @Override
      public void drawBand(int page, int startRow, Bitmap bitmap) throws IOException {

        final int imageWidth = bitmap.getWidth();
        final int imageHeight = bitmap.getHeight();
        int ypos = 0;
        do {
          int lines = 128;
          if (ypos + lines > imageHeight) {
            lines = imageHeight - ypos;
          }
          // The reference line starts at all zeros for each chunk, so a chunk's first line is
          // encoded against a blank line.
          byte[] previousLine = new byte[bytes];
          RasterEncoder encoder = new RasterEncoder(bytes * 8L, lines, false, true, bufferStream);
          bitmap.getPixels(pixels, 0, imageWidth, 0, ypos, imageWidth, lines);
          for (int y = 0, rowOffset = 0; y < lines; y++, rowOffset += imageWidth) {
            byte[] line = new byte[bytes];
            // The matrix row follows the absolute page row startRow+ypos+y, so the pattern stays
            // continuous across chunks and bands; page row 130 uses row 2 of an 8x8 matrix.
            int[] curRow = matrix[(startRow + ypos + y) % effMatrixSize];
            int currentByte = 0;
            int empty = 0;
            int bytePos = 0;
            int currentBit = 0x0080;
            // Columns past bytes*8 are not packed even when the bitmap is wider than the page
            // geometry.
            for (int x = 0; x < imageWidth && x < 8 * bytes; x++) {
              int pixel = pixels[rowOffset + x];
              // Pure white leaves its bits zero without consulting the matrix, and pure black
              // always sets its bit.
              if (pixel == 0xFFFFFFFF) {
                // a white run stores the pending byte once
                if (empty == 0) {
                  line[bytePos++] = (byte) currentByte;
                  empty = 1;
                }
              } else {
                if (empty != 0) {
                  // resume at the byte holding this pixel
                  currentBit = 0x0080 >> (x % 8);
                  bytePos = x / 8;
                  // Reloading line[bytePos] keeps bits set before a white run that began mid-byte;
                  // with black at x=0..2, white at 3..4 and black again at 5, work resumes in byte
                  // 0 (0xE0) at bit 0x04.
                  currentByte = line[bytePos];
                  empty = 0;
                }

                if (pixel == 0xFF000000) {
                  currentByte |= currentBit;
                } else {
                  // Gray lies in 0..255 because the weights 117, 601 and 306 sum to 1024. The dot
                  // is set when the darkness 255-gray exceeds the threshold, so against 251 gray 0
                  // prints (255) and gray 10 does not (245).
                  int gray = ((pixel & 0xFF) * 117 + ((pixel >> 8) & 0xFF) * 601
                      + ((pixel >> 16) & 0xFF) * 306) >> 10;
                  if (255 - gray > curRow[x % effMatrixSize]) {
                    currentByte |= currentBit;
                  }
                }
                currentBit >>= 1;
                if (currentBit == 0) {
                  line[bytePos++] = (byte) currentByte;
                  currentByte = 0;
                  currentBit = 0x0080;
                }
              }
            }
            // Stores a trailing partial byte; after a white run the pending byte was already
            // stored.
            if (empty == 0 && currentBit != 0x0080) {
              line[bytePos] = (byte) currentByte;
            }
            encoder.encodeLine(line, previousLine);
            previousLine = line;
          }

          ypos += lines;

          // Each chunk goes out as ESC *b0W, a 16-byte header, then the encoded bytes.
          out.write(0x1b);
          out.write(("*b0W").getBytes());
          // Header fields: the data length low byte first (1000 bytes give 0xE8, 0x03), a last
          // flag when startRow+ypos reaches the page height, and a first flag only for the page's
          // first chunk, tested as ypos == lines because ypos has already advanced. Then come the
          // constant 11 and the chunk's row count, low byte first.
          out.write(new byte[]{
              (byte) (bufferPos[0] & 0x00FF),
              (byte) ((bufferPos[0] >> 8) & 0x00FF),
              0,
              0,
              (byte) (((startRow + ypos) == geometry.imageHeight) ? 1 : 0),
              0,
              (byte) ((startRow == 0) && (ypos == lines) ? 1 : 0),
              0,
              11,
              0,
              (byte) (lines & 0x00FF),
              (byte) ((lines >> 8) & 0x00FF),
              (byte) 0,
              (byte) 0,
              (byte) 0,
              (byte) 0});
          out.write(buffer, 0, bufferPos[0]);
          out.flush();
          // Emptying the buffer lets the next chunk start at position 0.
          bufferPos[0] = 0;
        } while (ypos < imageHeight);
      }
    };
  }
}
