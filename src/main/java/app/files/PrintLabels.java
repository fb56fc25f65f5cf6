/*
 * Turns print driver option ids, page-layout setting ids and printer records into user-facing
 * strings and icons. Most label methods switch on an option's string id, return a localized string
 * resource for known ids, and otherwise fall back to a text field carried by the option or to the
 * raw id. optionDisplayName picks one of the typed label methods from the option's runtime class.
 * optionIcon and printerIcon use 0 from their private resource lookups to mean "no icon" and
 * return null in that case.
 */
package app.files;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.torrofen.printhand.huawei.R;

import app.print.DriverOption;
import app.print.DriverOptionValue;
import app.print.PrinterDriver;
import app.print2.PaperOptions;
import app.print.model.BinaryPayload;
import app.print.model.FlagOption;
import app.print.model.LabelOption;
import app.print.model.PaperSize;
import app.print.model.PlainOption;
import app.print.model.ExtendedOption;
import app.print.model.Resolution;
import app.print.model.TextOption;
import app.print.model.TrayOption;
import androidx.appcompat.content.res.AppCompatResources;

import java.util.Objects;

public class PrintLabels {

    /**
     * Known paper ids map to localized names; "photo" and "photo4x6" share one label. Unknown ids
     * show the option's own name, or the id when that name is null or empty. A null id throws
     * NullPointerException, because a String switch does that.
     */
    private static String paperSizeLabel(Context context, PaperSize option) {
        switch (option.getId()) {
            case "a4":
                return getString(context, R.string.a4);
            case "a5":
                return getString(context, R.string.a5);
            case "a6":
                return getString(context, R.string.a6);
            case "a7":
                return getString(context, R.string.a7);
            case "b4":
                return getString(context, R.string.b4);
            case "b5":
                return getString(context, R.string.b5);
            case "letter":
                return getString(context, R.string.letter);
            case "folio":
                return getString(context, R.string.folio);
            case "legal":
                return getString(context, R.string.legal);
            case "ledger":
                return getString(context, R.string.ledger);
            case "a3":
                return getString(context, R.string.a3);
            case "a4_roll":
                return getString(context, R.string.a4_roll);
            case "letter_roll":
                return getString(context, R.string.letter_roll);
            case "legal_roll":
                return getString(context, R.string.legal_roll);
            case "a4_cs":
                return getString(context, R.string.a4_cut_sheet);
            case "letter_cs":
                return getString(context, R.string.letter_cut_sheet);
            case "legal_cs":
                return getString(context, R.string.legal_cut_sheet);
            case "a4_proll":
                return getString(context, R.string.a4_perforated_roll);
            case "letter_proll":
                return getString(context, R.string.letter_perforated_roll);
            case "legal_proll":
                return getString(context, R.string.legal_perforated_roll);
            case "custom_roll_2in":
                return getString(context, R.string.custom_roll_2_inch);
            case "custom_roll_3in":
                return getString(context, R.string.custom_roll_3_inch);
            case "custom_roll_4in":
                return getString(context, R.string.custom_roll_4_inch);
            case "custom_roll_letter":
                return getString(context, R.string.custom_roll_letter);
            case "rd4x1":
                return getString(context, R.string.rd4x1_inch);
            case "rd4x2":
                return getString(context, R.string.rd4x2_inch);
            case "rd4x3":
                return getString(context, R.string.rd4x3_inch);
            case "rd4x4":
                return getString(context, R.string.rd4x4_inch);
            case "rd4x6":
                return getString(context, R.string.rd4x6_inch);
            case "rd4x9":
                return getString(context, R.string.rd4x9_inch);
            case "rd4x12":
                return getString(context, R.string.rd4x12_inch);
            case "l":
                return getString(context, R.string.l_3_5x5_inch);
            case "photo":
                return getString(context, R.string.photo_4x6_inch);
            case "photo4x6":
                return getString(context, R.string.photo_4x6_inch);
            case "photo5x7":
                return getString(context, R.string.photo_5x7_inch);
            case "L23x23":
                return getString(context, R.string._0_9x0_9_inch_23x23mm);
            case "L52x29":
                return getString(context, R.string._2x1_1_inch_52x29mm);
            case "L38x90":
                return getString(context, R.string._1_4x3_5_inch_38x90mm);
            case "L62x29":
                return getString(context, R.string._2_4x1_1_inch_62x29mm);
            case "L62x203":
                return getString(context, R.string._2_4x8_inch_62x203mm);
            case "L62x178":
                return getString(context, R.string._2_4x7_inch_62x178mm);
            case "L62x100":
                return getString(context, R.string._2_4x3_9_inch_62x100mm);
            case "L39x48":
                return getString(context, R.string._1_5x1_8_inch_39x48mm);
            case "L29x90":
                return getString(context, R.string._1_1x3_5_inch_29x90mm);
            case "2x2in":
                return getString(context, R.string._2x2_inch_58x60mm);
            case "3x2in":
                return getString(context, R.string._3x2_inch_80x50mm);
            case "4x2in":
                return getString(context, R.string._4x2_inch_100_50mm);
            case "2x3in":
                return getString(context, R.string._2x3_inch_58x80mm);
            case "3x3in":
                return getString(context, R.string._3x3_inch_80x80mm);
            case "4x3in":
                return getString(context, R.string._4x3_inch_100_75mm);
            case "2x4in":
                return getString(context, R.string._2x4_inch_58x100mm);
            case "3x4in":
                return getString(context, R.string._3x4_inch_80x100mm);
            case "4x4in":
                return getString(context, R.string._4x4_inch_100_100mm);
            case "2x5in":
                return getString(context, R.string._2x5_inch_58x125mm);
            case "3x5in":
                return getString(context, R.string._3x5_inch_80x125mm);
            case "5x7in":
                return getString(context, R.string._5x7_inch_125x180mm);
            case "2x7in":
                return getString(context, R.string._2x7_inch_58x180mm);
            case "3x6in":
                return getString(context, R.string._3x6_inch_80x150mm);
            case "3x7in":
                return getString(context, R.string._3x7_inch_80x180mm);
            case "2x9in":
                return getString(context, R.string._2x9_inch_58x228mm);
            case "3x9in":
                return getString(context, R.string._3x9_inch_80x228mm);
            case "4x9in":
                return getString(context, R.string._4x9_inch_100x255mm);
            case "2x11in":
                return getString(context, R.string._2x11_inch_58x280mm);
            case "2x22in":
                return getString(context, R.string._2x22_inch_58x560mm);
            case "3x10in":
                return getString(context, R.string._3x10_inch_80x254mm);
            case "3x11in":
                return getString(context, R.string._3x11_inch_80x280mm);
            case "3x12in":
                return getString(context, R.string._3x12_inch_80x300mm);
            case "3x24in":
                return getString(context, R.string._3x24_inch_80_600mm);
            case "4x6in":
                return getString(context, R.string._4x6_inch_100x150mm);
            case "4x8in":
                return getString(context, R.string._4x8_inch_100_200mm);
            case "4x12in":
                return getString(context, R.string._4x12_inch_100_300mm);
            case "8x10in":
                return getString(context, R.string._8x10_inch_200x250mm);
        }

        // Fallback, e.g. id "custom7" with name "My label" shows "My label", and with an empty
        // name shows "custom7".
        return TextUtils.isEmpty(option.name) ? option.getId() : option.name;
    }

    /**
     * Only "gray" and "color" are localized; any other id shows customValue when it is non-empty.
     */
    public static String colorModeLabel(Context context, TextOption option) {
        switch (option.getId()) {
            case "gray":
                return getString(context, R.string.grayscale);
            case "color":
                return getString(context, R.string.color);
        }

        return TextUtils.isEmpty(option.customValue) ? option.getId() : option.customValue;
    }

    /**
     * "None" and "DuplexOff" both read as off. Unrecognized ids fall back to the option's note,
     * then to the id.
     */
    public static String duplexLabel(Context context, FlagOption option) {
        String duplex = option.getId();

        switch (duplex) {
            case "None":
            case "DuplexOff":
                return getString(context, R.string.off);
            case "DuplexNoTumble":
                return getString(context, R.string.long_edge_standard);
            case "DuplexTumble":
                return getString(context, R.string.short_edge_flip);
            case "DuplexOn":
                return getString(context, R.string.on);
        }

        return TextUtils.isEmpty(option.note) ? option.getId() : option.note;
    }

    /**
     * Throws NullPointerException on a null id before labeling, so the returned label is never
     * null. The description wins over the id whenever it is non-empty.
     */
    public static String namedOptionLabel(Context context, LabelOption option) {
        Objects.requireNonNull(option.getId());
        return TextUtils.isEmpty(option.description) ? option.getId() : option.description;
    }

    /**
     * Names the page-layout settings of a PaperOptions option. It returns the raw id for any
     * setting not listed, so a new setting shows up untranslated rather than failing.
     */
    public static String settingLabel(Context context, PaperOptions.PaperOption option) {
        switch (option.getId()) {
            case "orientation":
                return getString(context, R.string.page_orientation);
            case "content_size":
                return getString(context, R.string.picture_size);
            case "content_area":
                return getString(context, R.string.printable_area);
            case "items_per_page":
                return getString(context, R.string.pictures_per_page);
            case "columns":
                return getString(context, R.string.columns);
            case "font_size":
                return getString(context, R.string.font_size);
            case "vertical_align":
                return context.getString(R.string.vertical_align);
            case "horizontal_align":
                return getString(context, R.string.horizontal_align);
            case "margin":
                return getString(context, R.string.page_margins);
            case "scale_type":
                return getString(context, R.string.scale);
            case "color_mode":
                return getString(context, R.string.color);
        }
        return option.getId();
    }

    /**
     * Takes a raw value id rather than an option object. Counts and physical sizes come back as
     * fixed literal text, not localized resources, while words such as auto, center and color are
     * shared resources reused by several ids. An unknown id is returned unchanged.
     */
    public static String valueLabel(Context context, String valueId) {
        switch (valueId) {
            case "orientation_auto":
                return getString(context, R.string.auto);
            case "orientation_portrait":
                return getString(context, R.string.portrait);
            case "orientation_landscape":
                return getString(context, R.string.landscape);

            case "content_area_paper_fully":
                return getString(context, R.string.fit_to_paper_size);
            case "content_area_paper_content_area":
                return getString(context, R.string.fit_to_printers_printable_area);

            case "content_size_auto":
                return getString(context, R.string.auto);
            case "content_size_fit":
                return getString(context, R.string.fit_to_page);
            case "content_size_original":
                return getString(context, R.string.original_size);
            case "content_size_3_5":
                return "3½\"×5\" (9×13 cm)";
            case "content_size_4_6":
                return "4\"×6\" (10×15 cm)";
            case "content_size_5_7":
                return "5\"×7\" (13×18 cm)";
            case "content_size_8_10":
                return "8\"×10\" (20×25 cm)";
            case "content_size_8_12":
                return "8\"×12\" (20×30 cm)";
            case "content_size_11_14":
                return "11\"×14\" (28×36 cm)";

            case "items_per_page_1":
                return "1";
            case "items_per_page_2":
                return "2";
            case "items_per_page_4":
                return "4";
            case "items_per_page_6":
                return "6";
            case "items_per_page_9":
                return "9";
            case "items_per_page_16":
                return "16";

            case "columns_1":
                return "1";
            case "columns_2":
                return "2";
            case "columns_3":
                return "3";
            case "columns_4":
                return "4";
            case "columns_5":
                return "5";

            case "font_size_small":
                return getString(context, R.string.small);
            case "font_size_normal":
                return getString(context, R.string.normal);
            case "font_size_large":
                return getString(context, R.string.large);

            case "vertical_align_top":
                return getString(context, R.string.top);
            case "vertical_align_center":
                return getString(context, R.string.center);
            case "vertical_align_bottom":
                return getString(context, R.string.bottom);

            case "horizontal_align_left":
                return getString(context, R.string.left);
            case "horizontal_align_center":
                return getString(context, R.string.center);
            case "horizontal_align_right":
                return getString(context, R.string.right);

            case "margin_zero":
                return getString(context, R.string.no_margins);
            case "margin_quarter":
                // Margin literals put both the inch and the centimeter value in one string, using
                // a comma as the decimal separator whatever the locale.
                return "¼\" (0,65 cm)";
            case "margin_third":
                return "⅓\" (0,85 cm)";
            case "margin_half":
                return "½\" (1,3 cm)";

            case "scale_type_inside":
                return getString(context, R.string.inside);
            case "scale_type_crop":
                return getString(context, R.string.crop);

            case "color_mode_color":
                return getString(context, R.string.color);
            case "color_mode_grayscale":
                return getString(context, R.string.grayscale);

        }

        return valueId;
    }

    /**
     * Builds "owner, description" from the trimmed owner and description, with the comma only when
     * both are non-empty. E.g. owner " Office " and description "Model X" give "Office, Model X";
     * null owner alone gives just "Model X". The result can be an empty string when both are
     * missing and the type is not 11.
     */
    public static String printerDisplayName(Context context, PrinterDriver printer) {
        String printerName = "";

        if (printer.getOwner() != null) {
            printerName = printer.getOwner().trim();
        }

        String printerModel = "";

        if (printer.getDescription() != null) {
            printerModel = printer.getDescription().trim();
        }

        // type 11 is the virtual "print to file" printer
        if (printerModel.length() == 0 && printer.getType() == 11) {
            printerModel = context.getString(R.string.virtual_print_to_local_file);
        }

        String printerNameWithModel;

        if (printerName.length() > 0 && printerModel.length() > 0) {
            printerNameWithModel = printerName + ", " + printerModel;
        } else {
            printerNameWithModel = printerName + printerModel;
        }
        return printerNameWithModel;
    }

    /**
     * Unlike printerDisplayName, type 11 always overrides the stored name here. Otherwise a null
     * or empty name becomes the fixed English "Unknown Printer", which is not a resource.
     */
    public static String printerName(Context context, PrinterDriver printer) {
        String printerName;

        if (printer.getType() == 11) {
            printerName = context.getString(R.string.print_to_file);
        } else {
            printerName = (TextUtils.isEmpty(printer.getName()) ? "Unknown Printer" : printer.getName());
        }

        return printerName;
    }

    /**
     * Returns null for option ids that have no icon in optionIconRes, so callers must handle a
     * missing drawable.
     */
    public static Drawable optionIcon(Context context, DriverOption option) {
        int iconId = optionIconRes(option);

        if (iconId > 0) {
            return AppCompatResources.getDrawable(context, iconId);
        }

        return null;
    }

    /**
     * Names driver option categories; ids outside the list, including scan-related ones not
     * covered, are shown as their raw id.
     */
    public static String optionName(Context context, DriverOption option) {
        switch (option.getId()) {
            case "tray":
                return getString(context, R.string.tray);
            case "paper":
                return getString(context, R.string.paper);
            case "papertype":
                return getString(context, R.string.paper_type);
            case "color_mode":
                return getString(context, R.string.color_mode);
            case "printoutmode":
                return getString(context, R.string.printout_mode);
            case "duplexmode":
                return getString(context, R.string.duplex_mode);
            case "save_as":
                return context.getString(R.string.save_as_);
            case "resolution":
                return getString(context, R.string.resolution);
            case "secure_print":
                return context.getString(R.string.secure_print);
            case "mode":
                return getString(context, R.string.scan_mode);
            case "depth":
                return getString(context, R.string.bit_depth);
        }

        return option.getId();
    }

    /**
     * Dispatches on the option's runtime class in a fixed order, so an object matching more than
     * one listed type uses the first matching branch. Any other DriverOptionValue shows its raw
     * id.
     */
    public static String optionDisplayName(Context context, DriverOptionValue option) {
        if (option instanceof Resolution) {
            return qualityLabel(context, (Resolution) option);
        } else if (option instanceof PaperSize) {
            return paperSizeWithAutoPrefix(context, (PaperSize) option);
        } else if (option instanceof FlagOption) {
            return duplexLabel(context, (FlagOption) option);
        } else if (option instanceof TrayOption) {
            return trayLabel(context, (TrayOption) option);
        } else if (option instanceof TextOption) {
            return colorModeLabel(context, (TextOption) option);
        } else if (option instanceof LabelOption) {
            return namedOptionLabel(context, (LabelOption) option);
        } else if (option instanceof PlainOption) {
            return formatLabel(context, (PlainOption) option);
        } else if (option instanceof ExtendedOption) {
            return enabledLabel(context, (ExtendedOption) option);
        } else if (option instanceof BinaryPayload) {
            return colorTypeLabel(context, (BinaryPayload) option);
        }

        return option.getId();
    }

    /**
     * Same null-on-zero convention as optionIcon, with the resource chosen from the printer's
     * numeric type.
     */
    public static Drawable printerIcon(Context context, PrinterDriver printer) {
        int iconId = printerIconRes(printer);

        if (iconId > 0) {
            return AppCompatResources.getDrawable(context, iconId);
        }

        return null;
    }

    /**
     * Quality ids ending in ".gray" or ".MONO" map to the grayscale variant of the same level.
     * Unknown ids show the option's mode text if non-empty, else the id.
     */
    public static String qualityLabel(Context context, Resolution option) {
        switch (option.getId()) {
            case "default":
                return getString(context, R.string._default);
            case "color":
                return getString(context, R.string.color);
            case "gray":
                return getString(context, R.string.grayscale);
            case "PLAIN_NORMAL":
                return getString(context, R.string.standard);
            case "PLAIN_NORMAL.MONO":
                return getString(context, R.string.standard_grayscale);
            case "draft":
                return getString(context, R.string.draft);
            case "draft.gray":
                return getString(context, R.string.draft_grayscale);
            case "fast":
                return getString(context, R.string.fast);
            case "fast.gray":
                return getString(context, R.string.fast_grayscale);
            case "normal":
                return getString(context, R.string.normal);
            case "normal.gray":
                return getString(context, R.string.normal_grayscale);
            case "high":
                return getString(context, R.string.high_quality);
            case "high.gray":
                return getString(context, R.string.high_quality_grayscale);
            case "best":
                return getString(context, R.string.best);
            case "best.gray":
                return getString(context, R.string.best_grayscale);
            case "photo":
                return getString(context, R.string.photo_photo_paper);
        }

        return TextUtils.isEmpty(option.mode) ? option.getId() : option.mode;
    }

    public static String formatLabel(Context context, PlainOption option) {
        switch (option.getId()) {
            case "pdf":
                return context.getString(R.string.pdf_file);
            case "archive":
                return context.getString(R.string.images_archive);
        }

        return option.getId();
    }

    /**
     * Matches are case-sensitive, so "Gray" is handled here while the lowercase "gray" is handled
     * by other label methods.
     */
    public static String colorTypeLabel(Context context, BinaryPayload option) {
        switch (option.getId()) {
            case "Gray":
                return getString(context, R.string.gray);
            case "Lineart":
                return getString(context, R.string.lineart);
            case "Color":
                return getString(context, R.string.color);
        }

        return option.getId();
    }

    public static String enabledLabel(Context context, ExtendedOption option) {
        switch (option.getId()) {
            case "enabled":
                return context.getString(R.string.enabled);
            case "disabled":
                return context.getString(R.string.disabled);
        }

        return option.getId();
    }

    /**
     * Maps printer type codes to drawable resources. Several codes share the wifi icon, and 0 is
     * returned for any unlisted type to signal no icon.
     */
    private static int printerIconRes(PrinterDriver printer) {
        switch (printer.getType()) {
            case 5:
                return R.drawable.ic_printhand_client_24;
            case 8:
                return R.drawable.ic_printhand_remote_24;
            case 0:
            case 6:
                return R.drawable.ic_wifi_24;
            case 12:
                return R.drawable.ic_wifi_direct_24;
            case 4:
                return R.drawable.ic_usb_24;
            case 3:
                return R.drawable.ic_windows_24;
            case 11:
                return R.drawable.ic_print_to_file_24;
            case 9:
            case 10:
                return R.drawable.ic_wifi_24;
            case 1:
                return R.drawable.ic_bluetooth_24;
        }

        return 0;
    }

    /**
     * Only seven option ids have icons. Any other id, including resolution and save_as, yields 0,
     * and optionIcon turns that into null.
     */
    private static int optionIconRes(DriverOption option) {
        switch (option.getId()) {
            case "color_mode":
                return R.drawable.ic_color_24;
            case "tray":
                return R.drawable.ic_tray_24;
            case "secure_print":
                return R.drawable.ic_security_24;
            case "paper":
                return R.drawable.ic_paper_size_24;
            case "papertype":
                return R.drawable.ic_paper_type_24;
            case "duplexmode":
                return R.drawable.ic_duplex_24;
            case "printoutmode":
                return R.drawable.ic_printout_24;
        }

        return 0;
    }

    /**
     * Thin wrapper over Context.getString so that the label tables read uniformly; some methods
     * call context.getString directly with the same effect.
     */
    private static String getString(Context context, int id) {
        return context.getString(id);
    }

    /**
     * Recognizes manual, default and first-tray ids. Other trays show their trayName when
     * non-empty, otherwise the id.
     */
    public static String trayLabel(Context context, TrayOption option) {
        switch (option.getId()) {
            case "manual":
                return getString(context, R.string.manual);
            case "default":
                return getString(context, R.string.default_tray);
            case "tray1":
                return getString(context, R.string.tray_1);
        }

        return TextUtils.isEmpty(option.trayName) ? option.getId() : option.trayName;
    }

    /**
     * Prepends the auto_prefix resource when the option's selected flag is set, e.g. a selected
     * "a4" yields the prefix followed directly by the A4 label, with no separator added in code.
     */
    public static String paperSizeWithAutoPrefix(Context context, PaperSize option) {
        return (option.selected ? getString(context, R.string.auto_prefix) : "") +
                paperSizeLabel(context, option);
    }

}
