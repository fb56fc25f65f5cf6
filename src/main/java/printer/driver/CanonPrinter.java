/*
 * Drives a printer that takes XML command documents over the Bluetooth transport. The constructor
 * registers paper, print-mode and duplex options. createRenderer turns the chosen options into a
 * StartJob command and one or more SetConfiguration commands, then returns a renderer. The
 * renderer sends each band as a JPEG, preceded by a SendData command that gives its byte count,
 * and finish closes the job with EndJob. Every command carries the same job ID, so they only work
 * in that order, from one createRenderer call through its renderer's finish.
 */
package printer.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.print.model.FlagOption;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.printer.driver.PrinterDriver;
import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.transfer.BluetoothTransportBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Subclass of PrintJob2 whose only overridden step is createRenderer; all options it offers are
 * set up once in the constructor.
 */
public class CanonPrinter
        extends PrintJob2
{
    /**
     * Directory for the temporary JPEG that each band is written to. It is read from the context's
     * external cache directory when the job is built, so the context itself is not kept.
     */
    private final File cacheDir;

    public CanonPrinter(PrinterDriver driver, String serial, String model, PrinterSettings typeSettings, PrintingPreferences prefs,
                        BluetoothTransportBase transport, Context context)
    {
        super(driver, serial, model, typeSettings, prefs, transport);
        // Clears the inherited retryOnLowMemory flag for this printer.
        retryOnLowMemory = false;

        cacheDir = context.getExternalCacheDir();

        // Paper sizes are in points, 72 per inch, and each Rect keeps a 9-point margin on every
        // side: the 612 by 792 Letter sheet prints in 9..603 by 9..783, an area of 594 by 774
        // points.
        OptionGroup paperOptions = new OptionGroup("paper", true);
        paperOptions.appendValue(new PaperSize("photo", 288, 432, new Rect(9, 9, 279, 423), ""));
        paperOptions.appendValue(new PaperSize("", 252, 360, new Rect(9, 9, 243, 351), ""));
        paperOptions.appendValue(new PaperSize("", 360, 504, new Rect(9, 9, 351, 495), ""));
        paperOptions.appendValue(new PaperSize("letter", 612, 792, new Rect(9, 9, 603, 783), ""));
        // The A4-sized entry (595 by 842 points) is added through addValue with true, unlike the
        // other sizes in this group, which use appendValue.
        paperOptions.addValue(new PaperSize("", 595, 842, new Rect(9, 9, 586, 833), ""), true);
        addOptionGroup(paperOptions);

        // Print modes pair an ID with a resolution in dots per inch; createRenderer checks the IDs
        // "normal.gray" and "photo" again to choose monochrome output and photo paper settings.
        OptionGroup printoutOptions = new OptionGroup("printoutmode", false);
        printoutOptions.addValue(new Resolution("normal", 300, 300), true);
        printoutOptions.appendValue(new Resolution("normal.gray", 300, 300));
        printoutOptions.appendValue(new Resolution("photo", 600, 600));
        addOptionGroup(printoutOptions);

        // Only the ID "None" is tested later, so createRenderer sends the same duplex commands for
        // both duplex choices.
        OptionGroup duplexOptions = new OptionGroup("duplexmode", false);
        duplexOptions.addValue(new FlagOption("None"), true);
        duplexOptions.appendValue(new FlagOption("DuplexNoTumble", true));
        duplexOptions.appendValue(new FlagOption("DuplexTumble"));
        addOptionGroup(duplexOptions);
    }

    /**
     * Sends the whole job setup before returning, so when the caller gets the renderer the printer
     * has already received StartJob and every SetConfiguration command. With gray and duplex both
     * chosen there are six configuration commands: the base one, two duplex ones, one monochrome
     * one and two that combine monochrome with duplex.
     */
    @Override
    protected PageRenderer createRenderer(PageGeometry geometry, final OutputStream out, InputStream in)
            throws IOException
    {
        // Reads the selected IDs from the settings: the paper ID decides the papersize element,
        // and the print-mode ID decides the paper type, the borderless setting and the color mode.
        String paper = getSettings().getOptionGroup("paper").getValue().getId();
        String printout = getSettings().getOptionGroup("printoutmode").getValue().getId();
        final boolean bPhoto = "photo".equals(printout);

        String papersize = "";
        // Maps known paper IDs to the name that goes into the papersize element; an ID without a
        // case keeps the initial value.
        switch (paper)
        {
            case "letter": papersize = ""; break;
            case "": papersize = "custom_canon_89x127mm"; break;
            case "photo": papersize = ""; break;
        }

        // Photo mode asks for photographic paper and writes an empty borderless element; every
        // other mode asks for stationery with borderless printing OFF.
        String papertype = bPhoto ? "photographic" : "stationery";
        String borderless = bPhoto ? "" : "OFF";

        // Any duplex choice other than "None", tumble or not, sets this flag.
        boolean duplex = !"None".equals(getSettings().getOptionGroup("duplexmode").getValue().getId());

        // Each command is a complete XML document, written in pieces and flushed at its end, so
        // the printer receives whole commands one at a time. StartJob opens job 00000001, and
        // every later command repeats that ID.
        out.write(("<?xml version=\"1.0\" encoding=\"utf-8\" ?>").getBytes());
        out.write(("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">").getBytes());
        out.write(("<ivec:contents>").getBytes());
        out.write(("<ivec:operation>StartJob</ivec:operation>").getBytes());
        out.write(("<ivec:param_set servicetype=\"print\">").getBytes());
        out.write(("<ivec:jobID>00000001</ivec:jobID>").getBytes());
        out.write(("<ivec:bidi>0</ivec:bidi>").getBytes());
        out.write(("</ivec:param_set>").getBytes());
        out.write(("</ivec:contents>").getBytes());
        out.write(("</cmd>").getBytes());
        out.flush();

        // Base configuration sent for every job: paper size, paper type and borderless setting,
        // with no duplex or color-mode element.
        out.write(("<?xml version=\"1.0\" encoding=\"utf-8\" ?>").getBytes());
        out.write(("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">").getBytes());
        out.write(("<ivec:contents>").getBytes());
        out.write(("<ivec:operation>SetConfiguration</ivec:operation>").getBytes());
        out.write(("<ivec:param_set servicetype=\"print\">").getBytes());
        out.write(("<ivec:jobID>00000001</ivec:jobID>").getBytes());
        out.write((String.format("<ivec:papersize>%s</ivec:papersize>", papersize)).getBytes());
        out.write((String.format("<ivec:papertype>%s</ivec:papertype>", papertype)).getBytes());
        out.write((String.format("<ivec:borderlessprint>%s</ivec:borderlessprint>", borderless)).getBytes());
        out.write(("</ivec:param_set>").getBytes());
        out.write(("</ivec:contents>").getBytes());
        out.write(("</cmd>").getBytes());
        out.flush();

        // Duplex adds two more configuration commands. Both repeat the base settings with
        // duplexprint ON, and the second also sets stapleside to shortside.
        if (duplex)
        {
            out.write(("<?xml version=\"1.0\" encoding=\"utf-8\" ?>").getBytes());
            out.write(("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">").getBytes());
            out.write(("<ivec:contents>").getBytes());
            out.write(("<ivec:operation>SetConfiguration</ivec:operation>").getBytes());
            out.write(("<ivec:param_set servicetype=\"print\">").getBytes());
            out.write(("<ivec:jobID>00000001</ivec:jobID>").getBytes());
            out.write((String.format("<ivec:papersize>%s</ivec:papersize>", papersize)).getBytes());
            out.write((String.format("<ivec:papertype>%s</ivec:papertype>", papertype)).getBytes());
            out.write((String.format("<ivec:borderlessprint>%s</ivec:borderlessprint>", borderless)).getBytes());
            out.write(("<ivec:duplexprint>ON</ivec:duplexprint>").getBytes());
            out.write(("</ivec:param_set>").getBytes());
            out.write(("</ivec:contents>").getBytes());
            out.write(("</cmd>").getBytes());
            out.flush();

            out.write(("<?xml version=\"1.0\" encoding=\"utf-8\" ?>").getBytes());
            out.write(("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">").getBytes());
            out.write(("<ivec:contents>").getBytes());
            out.write(("<ivec:operation>SetConfiguration</ivec:operation>").getBytes());
            out.write(("<ivec:param_set servicetype=\"print\">").getBytes());
            out.write(("<ivec:jobID>00000001</ivec:jobID>").getBytes());
            out.write((String.format("<ivec:papersize>%s</ivec:papersize>", papersize)).getBytes());
            out.write((String.format("<ivec:papertype>%s</ivec:papertype>", papertype)).getBytes());
            out.write((String.format("<ivec:borderlessprint>%s</ivec:borderlessprint>", borderless)).getBytes());
            out.write(("<ivec:duplexprint>ON</ivec:duplexprint>").getBytes());
            out.write(("<ivec:stapleside>shortside</ivec:stapleside>").getBytes());
            out.write(("</ivec:param_set>").getBytes());
            out.write(("</ivec:contents>").getBytes());
            out.write(("</cmd>").getBytes());
            out.flush();
        }

        // Gray mode adds a configuration that repeats the base settings with printcolormode set to
        // monochrome.
        if (printout.equals("normal.gray"))
        {
            out.write(("<?xml version=\"1.0\" encoding=\"utf-8\" ?>").getBytes());
            out.write(("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">").getBytes());
            out.write(("<ivec:contents>").getBytes());
            out.write(("<ivec:operation>SetConfiguration</ivec:operation>").getBytes());
            out.write(("<ivec:param_set servicetype=\"print\">").getBytes());
            out.write(("<ivec:jobID>00000001</ivec:jobID>").getBytes());
            out.write((String.format("<ivec:papersize>%s</ivec:papersize>", papersize)).getBytes());
            out.write((String.format("<ivec:papertype>%s</ivec:papertype>", papertype)).getBytes());
            out.write((String.format("<ivec:borderlessprint>%s</ivec:borderlessprint>", borderless)).getBytes());
            out.write(("<ivec:printcolormode>monochrome</ivec:printcolormode>").getBytes());
            out.write(("</ivec:param_set>").getBytes());
            out.write(("</ivec:contents>").getBytes());
            out.write(("</cmd>").getBytes());
            out.flush();

            // With gray and duplex together, the two duplex commands are sent again with
            // monochrome included, so the last configuration the printer receives carries all the
            // settings at once.
            if (duplex)
            {
                out.write(("<?xml version=\"1.0\" encoding=\"utf-8\" ?>").getBytes());
                out.write(("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">").getBytes());
                out.write(("<ivec:contents>").getBytes());
                out.write(("<ivec:operation>SetConfiguration</ivec:operation>").getBytes());
                out.write(("<ivec:param_set servicetype=\"print\">").getBytes());
                out.write(("<ivec:jobID>00000001</ivec:jobID>").getBytes());
                out.write((String.format("<ivec:papersize>%s</ivec:papersize>", papersize)).getBytes());
                out.write((String.format("<ivec:papertype>%s</ivec:papertype>", papertype)).getBytes());
                out.write((String.format("<ivec:borderlessprint>%s</ivec:borderlessprint>", borderless)).getBytes());
                out.write(("<ivec:printcolormode>monochrome</ivec:printcolormode>").getBytes());
                out.write(("<ivec:duplexprint>ON</ivec:duplexprint>").getBytes());
                out.write(("</ivec:param_set>").getBytes());
                out.write(("</ivec:contents>").getBytes());
                out.write(("</cmd>").getBytes());
                out.flush();

                out.write(("<?xml version=\"1.0\" encoding=\"utf-8\" ?>").getBytes());
                out.write(("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">").getBytes());
                out.write(("<ivec:contents>").getBytes());
                out.write(("<ivec:operation>SetConfiguration</ivec:operation>").getBytes());
                out.write(("<ivec:param_set servicetype=\"print\">").getBytes());
                out.write(("<ivec:jobID>00000001</ivec:jobID>").getBytes());
                out.write((String.format("<ivec:papersize>%s</ivec:papersize>", papersize)).getBytes());
                out.write((String.format("<ivec:papertype>%s</ivec:papertype>", papertype)).getBytes());
                out.write((String.format("<ivec:borderlessprint>%s</ivec:borderlessprint>", borderless)).getBytes());
                out.write(("<ivec:printcolormode>monochrome</ivec:printcolormode>").getBytes());
                out.write(("<ivec:duplexprint>ON</ivec:duplexprint>").getBytes());
                out.write(("<ivec:stapleside>shortside</ivec:stapleside>").getBytes());
                out.write(("</ivec:param_set>").getBytes());
                out.write(("</ivec:contents>").getBytes());
                out.write(("</cmd>").getBytes());
                out.flush();
            }
        }

        // The renderer writes to the same stream used above. beginSheet and startPage send
        // nothing, so between the setup commands and EndJob the printer sees only band data.
        return new PageRenderer()
        {
            @Override
            public void beginSheet(int mediaSize)
                    throws IOException
            {
            }

            @Override
            public void startPage(int index, boolean reverse)
                    throws IOException
            {
            }

            // Sends one band as its own JPEG. The band position (top, bottom) is not transmitted,
            // so the printer receives each band as a separate image in call order.
            @Override
            public void drawBand(int top, int bottom, Bitmap bmp)
                    throws IOException
            {
                // The band is compressed to a file first because the SendData command must state
                // the byte count before the data. Because the file name is fixed, calls to
                // drawBand must not overlap.
                File f = new File(cacheDir, "printservice.tmp");
                FileOutputStream fos = new FileOutputStream(f);
                // JPEG quality 95 on the 0 to 100 scale that Bitmap.compress takes.
                bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                fos.close();

                out.write(("<?xml version=\"1.0\" encoding=\"utf-8\" ?>").getBytes());
                out.write(("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">").getBytes());
                out.write(("<ivec:contents>").getBytes());
                out.write(("<ivec:operation>SendData</ivec:operation>").getBytes());
                out.write(("<ivec:param_set servicetype=\"print\">").getBytes());
                out.write(("<ivec:jobID>00000001</ivec:jobID>").getBytes());
                out.write(("<ivec:format>JPEG</ivec:format>").getBytes());
                // The datasize value is the file length, which equals the number of bytes the copy
                // loop below sends.
                out.write(("<ivec:datasize>" + f.length() + "</ivec:datasize>").getBytes());
                out.write(("</ivec:param_set>").getBytes());
                out.write(("</ivec:contents>").getBytes());
                out.write(("</cmd>").getBytes());
                out.flush();

                // Copies the file to the stream in 64 KiB reads, right after the SendData command.
                // For example, a 150,000-byte JPEG goes out as 65,536, 65,536 and 18,928 bytes.
                FileInputStream fis = new FileInputStream(f);
                byte[] buf = new byte[64 * 1024];
                int len;
                while ((len = fis.read(buf)) != -1)
                {
                    out.write(buf, 0, len);
                }
                fis.close();
                out.flush();

                // Removes the temporary file once it has been sent; the next band writes a new
                // file under the same name.
                f.delete();
            }

            // Closes the job opened by StartJob, using the same job ID. It only writes EndJob and
            // does not close the stream.
            @Override
            public void finish()
                    throws IOException
            {
                out.write(("<?xml version=\"1.0\" encoding=\"utf-8\" ?>").getBytes());
                out.write(("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">").getBytes());
                out.write(("<ivec:contents>").getBytes());
                out.write(("<ivec:operation>EndJob</ivec:operation>").getBytes());
                out.write(("<ivec:param_set servicetype=\"print\">").getBytes());
                out.write(("<ivec:jobID>00000001</ivec:jobID>").getBytes());
                out.write(("</ivec:param_set>").getBytes());
                out.write(("</ivec:contents>").getBytes());
                out.write(("</cmd>").getBytes());
                out.flush();
            }
        };
    }
}
