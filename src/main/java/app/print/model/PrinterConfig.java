/*
 * Holds a printer's option groups keyed by id in insertion order and picks the paper and print
 * mode to use. selectBestPaper walks a fixed sequence of rules over the "paper" group and hands
 * each candidate to applyChoice. applyChoice selects the candidate and may switch the
 * "printoutmode" group to a photo or high-quality mode. pendingChoice is the state shared between
 * calls: it remembers the print mode in force before such a switch, so a later non-photo choice
 * can restore it. The getters read the current paper and resolution from those two groups.
 */
package app.print.model;

import android.graphics.Rect;

import app.log.AnalyticsTracker;
import app.print.ContentType;
import app.print.DriverOption;
import app.print.DriverOptionValue;
import app.print.PrinterCapabilities;
import app.print.PrinterSettings;
import app.print.PrintingPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class PrinterConfig implements PrinterCapabilities {
    private final PrinterSettings deviceInfo;
    private final PrintingPreferences printerInfo;
    private final Map<String, DriverOption> optionGroups = new LinkedHashMap<>();
    private ContentType sizeMode = ContentType.DEFAULT;
    private DriverOptionValue pendingChoice = null;

    /**
     * Matches ids containing 4, x and 6 in that order, in any case, such as 4x6.
     */
    private static final Pattern photoSizePattern = Pattern.compile("(?i)(.*)4(.*)x(.*)6(.*)");
    /**
     * Must match the whole id and is case-sensitive, so "high" matches but "High" does not.
     */
    private static final Pattern bestQualityPattern = Pattern.compile("(.*)(best|veryhigh|high)(.*)");
    /**
     * Compared with Locale.equals, so only these exact locales count; a default locale with extra
     * parts does not match.
     */
    private static final List<Locale> paperLocales = Arrays.asList(Locale.US, Locale.CANADA, Locale.CANADA_FRENCH);

    public PrinterConfig(PrinterSettings deviceInfo, PrintingPreferences printerInfo) {
        this.deviceInfo = deviceInfo;
        this.printerInfo = printerInfo;
    }

    /**
     * Returns false only when an exception escapes, such as a target that is not a PaperSize; the
     * error is logged.
     */
    private boolean applyChoice(OptionGroup group, DriverOptionValue target, boolean preferPhoto) {
        try {
            group.select(target, false);
            ((PaperSize) target).selected = true;
            OptionGroup printoutGroup = (OptionGroup) optionGroups.get("printoutmode");
            if (printoutGroup != null) {
                DriverOptionValue resolutionSelection = null;
                if (preferPhoto) {
                    // Values are scanned in sorted id order, so the alphabetically first id
                    // containing "photo" wins, with the quality pattern as the second try.
                    for (DriverOptionValue option : printoutGroup.getValuesList()) {
                        if (option.getId().toLowerCase().contains("photo")) {
                            resolutionSelection = option;
                            break;
                        }
                    }
                    if (resolutionSelection == null) {
                        for (DriverOptionValue option : printoutGroup.getValuesList()) {
                            if (bestQualityPattern.matcher(option.getId()).matches()) {
                                resolutionSelection = option;
                                break;
                            }
                        }
                    }
                }
                // Saves the mode in force before the first photo switch; later switches keep that
                // first saved mode.
                if (resolutionSelection != null && pendingChoice == null) {
                    pendingChoice = printoutGroup.getValue();
                }
                // When no photo mode is wanted or found, falls back to the saved mode, which
                // restores it.
                if (resolutionSelection == null) {
                    resolutionSelection = pendingChoice;
                }
                if (resolutionSelection != null) {
                    try {
                        printoutGroup.select(resolutionSelection, false);
                    } catch (Exception e) {
                        AnalyticsTracker.logError(e);
                    }
                }
                // Once the saved mode is back in use it is forgotten; this also clears it when the
                // current mode was itself the photo pick.
                if (resolutionSelection == pendingChoice) {
                    pendingChoice = null;
                }
            }
            return true;
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
            return false;
        }
    }

    /**
     * Requires a "paper" group and does nothing once a paper was chosen explicitly. Rules are
     * tried in order, and each returns on the first successful applyChoice: the printer's
     * preferred paper, then a size matching the requested dimensions for files, then a photo size
     * for images on a remote device, then letter instead of an A4 default in US and Canadian
     * locales, and finally the group default.
     */
    public void selectBestPaper(int reqWidth, int reqHeight) {
        OptionGroup group = (OptionGroup) optionGroups.get("paper");
        // Clearing every flag first restores plain id order and drops the previous pick's
        // priority.
        for (DriverOptionValue entry : group.getValuesList()) {
            ((PaperSize) entry).selected = false;
        }
        if (!group.isExplicit()) {
            String defaultChoice = printerInfo.defaultPaper.getValue();
            if (!defaultChoice.equalsIgnoreCase("None")) {
                for (DriverOptionValue option : group.getValuesList()) {
                    // The 4"x6" preference also accepts any id that matches the photo pattern.
                    if (option.getId().equalsIgnoreCase(defaultChoice) || (defaultChoice.equals("4\"x6\" (10x15 cm)") && photoSizePattern.matcher(option.getId()).matches())) {
                        if (applyChoice(group, option, false)) {
                            return;
                        }
                    }
                }
            }
            if (sizeMode == ContentType.FILES && reqWidth > 0 && reqHeight > 0) {
                // Both flags use the same width-greater-than-height test, so this only compares
                // orientation; when orientations differ, the request's sides are swapped.
                boolean reqPortrait = reqWidth > reqHeight;
                DriverOptionValue fallback = null;
                for (DriverOptionValue option : group.getValuesList()) {
                    PaperSize ps = (PaperSize) option;
                    boolean psPortrait = ps.width > ps.height;
                    float refWidth = reqWidth;
                    float refHeight = reqHeight;
                    if (reqPortrait != psPortrait) {
                        refWidth = reqHeight;
                        refHeight = reqWidth;
                    }
                    // Paper sides are scaled by 100/72, rounded and must fall within 1 of the
                    // request. A4 at 595x841 gives 826x1168, which matches a request of either
                    // 826x1168 or 1168x826.
                    if (Math.abs(Math.round(ps.width * 100.0f / 72.0f) - refWidth) <= 1.0f
                            && Math.abs(Math.round(ps.height * 100.0f / 72.0f) - refHeight) <= 1.0f) {
                        // A4 or letter wins at once; otherwise the first match is kept as the
                        // fallback.
                        if ((option.getId().equalsIgnoreCase("a4") || option.getId().equalsIgnoreCase("letter"))
                                && applyChoice(group, option, false)) {
                            return;
                        }
                        if (fallback == null) {
                            fallback = option;
                        }
                    }
                }
                if (fallback != null && applyChoice(group, fallback, false)) {
                    return;
                }
            }
            if (sizeMode == ContentType.IMAGES && deviceInfo.isRemote()) {
                for (DriverOptionValue option : group.getValuesList()) {
                    if (photoSizePattern.matcher(option.getId()).matches() && applyChoice(group, option, true)) {
                        return;
                    }
                }
            }
            if (deviceInfo.isAutoSelect() && group.getDefaultValue().getId().equalsIgnoreCase("a4") && paperLocales.contains(Locale.getDefault())) {
                for (DriverOptionValue option : group.getValuesList()) {
                    if (option.getId().equalsIgnoreCase("letter") && applyChoice(group, option, false)) {
                        return;
                    }
                }
            }
            applyChoice(group, group.getDefaultValue(), false);
        }
    }

    @Override
    public int getHResolution() {
        DriverOption group = optionGroups.get("printoutmode");
        // Without a printoutmode group, both resolutions default to 100.
        return group == null ? 100 : ((Resolution) group.getValue()).hResolution;
    }

    @Override
    public Rect getImageArea() {
        PaperSize paper = getPaper();
        // Returns a new Rect, so changes to it leave the stored area alone.
        return new Rect(paper.imageArea.left, paper.imageArea.top, paper.imageArea.right, paper.imageArea.bottom);
    }

    @Override
    public int getVResolution() {
        DriverOption group = optionGroups.get("printoutmode");
        return group == null ? 100 : ((Resolution) group.getValue()).vResolution;
    }

    public void addOptionGroup(OptionGroup optionGroup) {
        // A group added again under the same id replaces the old one but keeps its original
        // position in the map.
        optionGroups.put(optionGroup.getId(), optionGroup);
    }

    public OptionGroup getOptionGroup(String key) {
        return (OptionGroup) optionGroups.get(key);
    }

    public List<DriverOption> getOptionGroups() {
        // Returns a new list, ordered as the groups were first added.
        return new ArrayList<>(optionGroups.values());
    }

    public PaperSize getPaper() {
        return (PaperSize) optionGroups.get("paper").getValue();
    }

    public Resolution getPrintoutMode() {
        return (Resolution) optionGroups.get("printoutmode").getValue();
    }

    public ContentType getSizeMode() {
        return sizeMode;
    }

    @Override
    public int getPaperHeight() {
        return getPaper().height;
    }

    @Override
    public int getPaperWidth() {
        return getPaper().width;
    }

    public void setSizeMode(ContentType sizeMode) {
        this.sizeMode = sizeMode;
    }
}
