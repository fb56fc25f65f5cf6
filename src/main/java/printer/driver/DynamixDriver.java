/*
 * Sets up a print job that feeds a native raster filter for one printer model. The constructor
 * reads the model's record and option tables from a bundled asset and turns them into paper, paper
 * type, tray, print mode, color and duplex option groups. createRenderer later joins the chosen
 * options into one option string and starts the model's shared library as a process with that
 * string and a PPD path. It then writes a raster file header to the process's stdin and returns a
 * renderer that streams page headers and pixel stripes into it. The passthrough flag comes from
 * the transport type and is handed to the process's output pipe.
 */
package printer.driver;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torrofen.drv.DrvProcess;
import com.torrofen.drv.DrvRuntime;
import com.torrofen.printservice.cups.RasterFile;

import app.log.AnalyticsTracker;
import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.print.model.FlagOption;
import app.print.model.LabelOption;
import app.print.model.Option;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.print.model.TextOption;
import app.print.model.TrayOption;
import app.printer.driver.PrinterDriver;
import app.transfer.ActiveState;
import app.transfer.BluetoothTransportBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.Vector;

public class DynamixDriver extends PrintJob2 {

    /**
     * printer_path must hold at least one '|'. The text before the first one names the model and
     * its asset, and the text after the last one is a record line number. Any parse failure is
     * logged, not thrown, so the job can end up with fewer option groups than the tables describe.
     */
    public DynamixDriver(PrinterDriver driver, String printer_path, String printer_name, PrinterSettings settings, PrintingPreferences preferences, BluetoothTransportBase transport, Context context) {
        super(driver, printer_path, printer_name, settings, preferences, transport);

        // The cache dir becomes TMPDIR for the process, the files dir holds the model's library
        // and the external files dir holds its PPD.
        cacheDir = context.getExternalCacheDir();
        filesDir = context.getFilesDir();
        externalDir = context.getExternalFilesDir(null);
        
        // Passthrough is chosen from the transport type here and again in setDocument, and is read
        // only when createRenderer pipes the process output.
        if (transport instanceof ActiveState) {
            passthrough = true;
        }

        // For a path 'drv_x|...|7' the prefix is 'drv_x', the asset is drv_x.dat and record is 7.
        modelPrefix = printer_path.substring(0, printer_path.indexOf("|"));
        int record = Integer.parseInt(printer_path.substring(printer_path.lastIndexOf("|")+1));

        String ppdFileName = null;
        LineNumberReader lr = null;

        try {
            AssetManager assetManager = context.getAssets();
            InputStream stream = assetManager.open(modelPrefix+".dat");
            InputStreamReader instreamreader = new InputStreamReader(stream);
            lr = new LineNumberReader(instreamreader, 8*1024);

            String line = null;
            // LineNumberReader counts the lines already read, so the loop stops with line holding
            // the record-th line counted from 1: record 7 leaves the seventh line. Running out of
            // lines leaves line null, and the split below then throws into the catch.
            while (lr.getLineNumber() != record) {
                line = lr.readLine();
                if (line == null) break;
            }
            // Limiting the split to nine fields keeps any further '|' inside the last field.
            // Fields 1 to 6 list the entries offered for each option kind, and field 8 is the PPD
            // base name. An empty name stays empty rather than becoming '.gz'.
            String[] params = line.split("\\|", 9);
            ppdFileName = params[8] + (params[8].length() > 0 ? ".gz" : "");

            // Skips the rest of the record block up to the first empty line. The line after it
            // lists the option keywords, used below as options[0] to options[5] for paper, paper
            // type, tray, print mode, color mode and duplex.
            while (line.length() > 0) {
                line = lr.readLine();
            }
            String[] options = lr.readLine().split("\\|");

            // One line after the keyword line is read and discarded before the tables start.
            lr.readLine();

            // Six tables follow in a fixed order, each ended by an empty line or end of file.
            // Entries are referred to by their zero-based position within their own table.
            Vector<String> records_paper = new Vector<String>();
            while (true) {
                line = lr.readLine();
                if (line == null || line.length() <= 0)
                    break;
                records_paper.add(line);
            }

            Vector<String> records_papertype = new Vector<String>();
            while (true) {
                line = lr.readLine();
                if (line == null || line.length() <= 0)
                    break;
                records_papertype.add(line);
            }

            Vector<String> records_tray = new Vector<String>();
            while (true) {
                line = lr.readLine();
                if (line == null || line.length() <= 0)
                    break;
                records_tray.add(line);
            }

            Vector<String> records_printoutmode = new Vector<String>();
            while (true) {
                line = lr.readLine();
                if (line == null || line.length() <= 0)
                    break;
                records_printoutmode.add(line);
            }

            Vector<String> records_colormode = new Vector<String>();
            while (true) {
                line = lr.readLine();
                if (line == null || line.length() <= 0)
                    break;
                records_colormode.add(line);
            }

            Vector<String> records_duplexmode = new Vector<String>();
            while (true) {
                line = lr.readLine();
                if (line == null || line.length() <= 0)
                    break;
                records_duplexmode.add(line);
            }

            // The finally block closes the reader again, and a second close on a closed reader has
            // no effect.
            lr.close();

            // Each option field has the form 'ranges;default'. Without a ';' the paper group is
            // not built at all, while the other groups are built but stay empty and are not added.
            int pos = params[1].indexOf(";");
            if (pos != -1) {
                OptionGroup gr = new OptionGroup("paper", true);

                // The default counts over the expanded list, not over record numbers: for
                // '0-2,5;3' the entries are records 0, 1, 2 and 5, and index 3 picks record 5.
                int val = Integer.parseInt(params[1].substring(pos+1));
                params[1] = params[1].substring(0, pos);

                int index = 0;
                // An empty range list yields no tokens, since splitting an empty string would give
                // one empty token that parseInt rejects.
                String[] tokens = (params[1].length() == 0 ? new String[0] : params[1].split(","));
                for (int ix = 0; ix < tokens.length; ix++) {
                    // A token without '-' is a single record used as both start and end, while
                    // '4-6' covers records 4, 5 and 6 inclusive.
                    int idx = tokens[ix].indexOf("-");
                    int start = Integer.parseInt(idx < 0 ? tokens[ix] : tokens[ix].substring(0, idx));
                    int finish = Integer.parseInt(idx < 0 ? tokens[ix] : tokens[ix].substring(idx + 1));
                    while (start <= finish) {
                        String[] parts = records_paper.get(start).split("\\|");
                        float paper_width;
                        float paper_height;
                        {
                            // Paper records hold id, display name, 'width height' and a
                            // four-number clip box, each list split on single spaces.
                            String[] ds = parts[2].split(" ");
                            paper_width = Float.parseFloat(ds[0]);
                            paper_height = Float.parseFloat(ds[1]);
                        }
                        RectF clip;
                        {
                            String[] ds = parts[3].split(" ");
                            clip = new RectF(Float.parseFloat(ds[0]), Float.parseFloat(ds[1]), Float.parseFloat(ds[2]), Float.parseFloat(ds[3]));
                        }

                        Rect margins;
                        {
                            // The clip's vertical values are flipped against the paper height to
                            // get top-down margins. With height 842 and clip '12 20 580 830', the
                            // rect becomes left 12, top 842-830=12, right 580, bottom 842-20=822.
                            int dstleft = Math.round(clip.left);
                            int dsttop = Math.round(paper_height - clip.bottom);
                            int dstright = Math.round(clip.right);
                            int dstbottom = Math.round(paper_height - clip.top);
                            margins = new Rect(dstleft, dsttop, dstright, dstbottom);
                        }

                        Option option = new PaperSize(
                                parts[0],
                                Math.round(paper_width),
                                Math.round(paper_height),
                                margins,
                                options[0] + "=" + parts[0]
                        ).setName(parts[1]);

                        // An entry whose id is 'a4' in any letter case is always flagged as
                        // default. The entry at index val is flagged only if no default has been
                        // recorded yet.
                        gr.addValue(option, option.getId().equalsIgnoreCase("a4") || val == index && gr.getDefaultValue() == null);
                        index++;
                        start++;
                    }
                }

                // The paper group is registered only when at least one size was read.
                if (gr.getValuesList().size() > 0) {
                    addOptionGroup(gr);
                }
            }
            {
                // The remaining groups flag only the entry at index val, so a val past the last
                // entry flags none.
                OptionGroup gr = new OptionGroup("papertype", false);
                pos = params[2].indexOf(";");
                if (pos != -1) {
                    int val = Integer.parseInt(params[2].substring(pos+1));
                    params[2] = params[2].substring(0, pos);

                    int index = 0;
                    String[] tokens = (params[2].length() == 0 ? new String[0] : params[2].split(","));
                    for (int ix = 0; ix < tokens.length; ix++) {
                        int idx = tokens[ix].indexOf("-");
                        int start = Integer.parseInt(idx < 0 ? tokens[ix] : tokens[ix].substring(0, idx));
                        int finish = Integer.parseInt(idx < 0 ? tokens[ix] : tokens[ix].substring(idx + 1));
                        while (start <= finish) {
                            // Paper type records are id and description, and each option also gets
                            // the keyword-equals-id string from the keyword line.
                            String[] parts = records_papertype.get(start).split("\\|");
                            LabelOption option = new LabelOption(
                                    parts[0],
                                    options[1] + "=" + parts[0]
                            ).setDescription(parts[1]);
                            gr.addValue(option, val == index);
                            index++;
                            start++;
                        }
                    }
                }
                if (gr.getValuesList().size() > 0) {
                    addOptionGroup(gr);
                }
            }
            {
                OptionGroup gr = new OptionGroup("tray", false);
                pos = params[3].indexOf(";");
                if (pos != -1) {
                    int val = Integer.parseInt(params[3].substring(pos+1));
                    params[3] = params[3].substring(0, pos);

                    int index = 0;
                    String[] tokens = (params[3].length() == 0 ? new String[0] : params[3].split(","));
                    for (int ix = 0; ix < tokens.length; ix++) {
                        int idx = tokens[ix].indexOf("-");
                        int start = Integer.parseInt(idx < 0 ? tokens[ix] : tokens[ix].substring(0, idx));
                        int finish = Integer.parseInt(idx < 0 ? tokens[ix] : tokens[ix].substring(idx + 1));
                        while (start <= finish) {
                            // Tray records are id and tray name.
                            String[] parts = records_tray.get(start).split("\\|");
                            TrayOption option = new TrayOption(
                                    parts[0],
                                    options[2] + "=" + parts[0]
                            ).setTrayName(parts[1]);
                            gr.addValue(option, val == index);
                            index++;
                            start++;
                        }
                    }
                }
                if (gr.getValuesList().size() > 0) {
                    addOptionGroup(gr);
                }
            }
            {
                OptionGroup gr = new OptionGroup("printoutmode", false);
                pos = params[4].indexOf(";");
                if (pos != -1) {
                    int val = Integer.parseInt(params[4].substring(pos+1));
                    params[4] = params[4].substring(0, pos);

                    int index = 0;
                    String[] tokens = (params[4].length() == 0 ? new String[0] : params[4].split(","));
                    for (int ix = 0; ix < tokens.length; ix++) {
                        int idx = tokens[ix].indexOf("-");
                        int start = Integer.parseInt(idx < 0 ? tokens[ix] : tokens[ix].substring(0, idx));
                        int finish = Integer.parseInt(idx < 0 ? tokens[ix] : tokens[ix].substring(idx + 1));
                        while (start <= finish) {
                            String[] parts = records_printoutmode.get(start).split("\\|");
                            // An empty resolution falls back to 300x300. Taking the first and last
                            // parts of the 'x' split means a single number such as '600' gives 600
                            // by 600.
                            if (parts[2].length() == 0) {
                                parts[2] = "300x300";
                            }
                            String[] ds = parts[2].split("x");
                            int hres = Integer.parseInt(ds[0]);
                            int vres = Integer.parseInt(ds[ds.length-1]);

                            Resolution option = new Resolution(
                                    parts[0],
                                    hres,
                                    vres,
                                    options[3] + "=" + parts[0]
                            ).setMode(parts[1]);
                            gr.addValue(option, val == index);
                            index++;
                            start++;
                        }
                    }
                }
                if (gr.getValuesList().size() > 0) {
                    addOptionGroup(gr);
                }
            }
            {
                OptionGroup gr = new OptionGroup("color_mode", false);
                pos = params[5].indexOf(";");
                if (pos != -1) {
                    int val = Integer.parseInt(params[5].substring(pos+1));
                    params[5] = params[5].substring(0, pos);

                    int index = 0;
                    String[] tokens = (params[5].length() == 0 ? new String[0] : params[5].split(","));
                    for (int ix = 0; ix < tokens.length; ix++) {
                        int idx = tokens[ix].indexOf("-");
                        int start = Integer.parseInt(idx < 0 ? tokens[ix] : tokens[ix].substring(0, idx));
                        int finish = Integer.parseInt(idx < 0 ? tokens[ix] : tokens[ix].substring(idx + 1));
                        while (start <= finish) {
                            // Color mode records pair an id with a value stored as the option's
                            // custom value.
                            String[] parts = records_colormode.get(start).split("\\|");
                            TextOption option = new TextOption(
                                    parts[0],
                                    options[4] + "=" + parts[0]
                            ).setCustomValue(parts[1]);
                            gr.addValue(option, val == index);
                            index++;
                            start++;
                        }
                    }
                }
                if (gr.getValuesList().size() > 0) {
                    addOptionGroup(gr);
                }
            }
            {
                OptionGroup gr = new OptionGroup("duplexmode", false);
                pos = params[6].indexOf(";");
                if (pos != -1) {
                    int val = Integer.parseInt(params[6].substring(pos+1));
                    params[6] = params[6].substring(0, pos);

                    int index = 0;
                    String[] tokens = (params[6].length() == 0 ? new String[0] : params[6].split(","));
                    for (int ix = 0; ix < tokens.length; ix++) {
                        int idx = tokens[ix].indexOf("-");
                        int start = Integer.parseInt(idx < 0 ? tokens[ix] : tokens[ix].substring(0, idx));
                        int finish = Integer.parseInt(idx < 0 ? tokens[ix] : tokens[ix].substring(idx + 1));
                        while (start <= finish) {
                            String[] ds = records_duplexmode.get(start).split("\\|");
                            // The flag is true only when a third field exists and equals 'Rotated'
                            // exactly, so records with two fields get false.
                            boolean tag = ds.length > 2 && "Rotated".equals(ds[2]);
                            FlagOption option = new FlagOption(
                                    ds[0],
                                    tag,
                                    options[5] + "=" + ds[0]
                            ).setNote(ds[1]);
                            gr.addValue(option, val == index);
                            index++;
                            start++;
                        }
                    }
                }
                if (gr.getValuesList().size() > 0) {
                    addOptionGroup(gr);
                }
            }
        } catch (Exception ex) {
            AnalyticsTracker.logError(ex);
        } finally {
            if (lr != null) {
                try {
                    lr.close();
                } catch (IOException ignored) {
                }
            }
        }

        // The field is assigned after the try so that the final field is set on every path. It is
        // null if the failure came before the record line was parsed.
        this.ppdFileName = ppdFileName;
    }

    private final File cacheDir;
    private final File filesDir;
    private final File externalDir;
    /**
     * This field is not final because setDocument replaces it when a new transport is set.
     */
    private boolean passthrough;
    private final String modelPrefix;
    private final String ppdFileName;

    @Override
    public void setDocument(BluetoothTransportBase document) {
        super.setDocument(document);
        // Whatever value this holds when createRenderer runs is the one passed to the output pipe.
        passthrough = document instanceof ActiveState;
    }

    @Override
    protected PageRenderer createRenderer(PageGeometry geometry, OutputStream out, InputStream inputStream) throws IOException {

        // Each optional group is looked up by the name the constructor registered it under. A
        // missing group leaves its value null, and that value is then left out of the option
        // string. The casts rely on the groups holding the option types created in the
        // constructor.
        PaperSize paper = getSettings().getPaper();
        OptionGroup group;
        Resolution printoutMode = null;
        group = getSettings().getOptionGroup("printoutmode");
        if (group != null) {
            printoutMode = (Resolution) group.getValue();
        }
        TrayOption tray = null;
        group = getSettings().getOptionGroup("tray");
        if (group != null) {
            tray = (TrayOption) group.getValue();
        }
        FlagOption duplex = null;
        group = getSettings().getOptionGroup("duplexmode");
        if (group != null) {
            duplex = (FlagOption) group.getValue();
        }
        TextOption colorMode = null;
        group = getSettings().getOptionGroup("color_mode");
        if (group != null) {
            colorMode = (TextOption) group.getValue();
        }
        LabelOption paperType = null;
        group = getSettings().getOptionGroup("papertype");
        if (group != null) {
            paperType = (LabelOption) group.getValue();
        }

        // The paper's custom string comes first, and each other value follows after a space. trim
        // drops stray edge spaces, so a paper string 'A' with only a duplex tag 'B' gives 'A B'.
        String printOptions = paper.custom;
        if (printoutMode != null && printoutMode.profile != null) {
            printOptions += " " + printoutMode.profile;
        }
        if (duplex != null && duplex.tag != null) {
            printOptions  += " " + duplex.tag;
        }
        if (tray != null && tray.bin != null) {
            printOptions  += " " + tray.bin;
        }
        if (colorMode != null && colorMode.value != null) {
            printOptions += " " + colorMode.value;
        }
        if (paperType != null && paperType.label != null) {
            printOptions += " " + paperType.label;
        }

        printOptions = printOptions.trim();

        String sep = File.separator;
        // For prefix 'drv_x' the library is filesDir/drv_x/libx.so and the PPD is
        // externalDir/drv_x/ppd/ plus the PPD file name.
        final File drv = new File(filesDir, modelPrefix+sep+modelPrefix.replace("drv_", "lib")+".so");
        final File ppd = new File(externalDir, modelPrefix+sep+"ppd"+sep+ppdFileName);

        // The arguments follow the CUPS filter order of job id, user, title, copies and options,
        // with no file name, so input comes through stdin. The PPD variable points the filter at
        // the model's PPD, and TMPDIR at the app cache.
        final DrvProcess process = DrvRuntime.exec(
                new String[] {
                        drv.getAbsolutePath(),
                        "1",
                        "android",
                        "document",
                        "1",
                        printOptions
                },
                new String[] {
                        "ANDROID_ROOT=/system",
                        "ANDROID_DATA=/data",
                        "TMPDIR=" + cacheDir.getAbsolutePath(),
                        "PPD=" + ppd.getAbsolutePath()
                });
        // The process output is copied to out, together with the current passthrough flag.
        process.pipeOutput(out, false, passthrough);

        final OutputStream stdin = process.getStdin();

        // The file header must be written once, before any page header or stripe, and the same
        // RasterFile writes all three.
        final RasterFile proto = new RasterFile(ppd, printOptions);
        try {
            proto.writeFileHeader(stdin);
        } catch (Exception ex) {
            // The error text is read before stdin is closed and the process destroyed, so the
            // thrown IOException carries whatever the process reported.
            String errorText = process.getErrorText();
            try {
                stdin.close();
            } catch (IOException ignored) {
            }
            process.destroy();
            throw new IOException(errorText, ex);
        }

        return new PageRenderer() {
            @Override
            public void drawBand(int page, int sheet, Bitmap image) throws IOException {
                // The band is copied into packed ARGB ints, one per pixel and row by row with the
                // bitmap width as stride. It is then written as a stripe of image-height rows for
                // this sheet.
                int[] pixels = new int[image.getWidth() * image.getHeight()];
                image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                try {
                    proto.writePageStripe(stdin, pixels, sheet, image.getHeight(), 1);
                } catch (Exception ex) {
                    throw new IOException(process.getErrorText(), ex);
                }
            }

            // Nothing is sent per sheet; the page headers carry the layout.
            @Override
            public void beginSheet(int sheet) {
            }

            @Override
            public void startPage(int page, boolean last_page) throws IOException {
                try {
                    // Each page gets its own header sized from the page geometry, and the stripes
                    // that follow belong to that page.
                    proto.writePageHeader(stdin, geometry.imageWidth*1, geometry.imageHeight*1);
                } catch (Exception ex) {
                    throw new IOException(process.getErrorText(), ex);
                }
            }

            @Override
            public void finish() throws IOException {
                // Closing stdin ends the input so that the process can finish. Only then does this
                // wait for exit and for the piped output to drain. A recorded error is raised
                // after the process is destroyed.
                stdin.close();
                process.waitForExit();
                process.waitForOutput();

                process.destroy();
                if (process.getError() != null) {
                    throw new IOException(process.getError());
                }
            }
        };
    }
}
