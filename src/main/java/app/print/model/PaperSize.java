/*
 * Paper size option whose width, height and printable area are held in the units fromXml produces,
 * with a selected flag that makes it sort ahead of the others. fromXml reads a paper element's
 * attributes, scales them, flips the area's vertical axis and returns null for zero-sized paper.
 */
package app.print.model;

import android.graphics.Rect;

import app.print.DriverOptionValue;

import org.w3c.dom.Element;

public class PaperSize extends Option {
    public boolean selected = false;
    public int width;
    public int height;
    public boolean portrait;
    public Rect imageArea;
    public final String custom;
    public String name = "";

    public PaperSize(String id, int width, int height, Rect imageArea, String isCustom) {
        super(id);
        this.width = width;
        this.height = height;
        this.portrait = height > width;
        this.imageArea = imageArea;
        this.custom = isCustom;
    }

    public static PaperSize fromXml(Element element) {
        String formatEntry = element.getAttribute("format");
        int resolutionDpi = 254;
        // Scales by 72/254 with truncating integer division: a width of 2100 gives 151200/254 =
        // 595.
        int width = (Integer.parseInt(element.getAttribute("width")) * 72) / resolutionDpi;
        int height = (Integer.parseInt(element.getAttribute("height")) * 72) / resolutionDpi;

        String areaXRaw = element.getAttribute("area-x");
        String areaYRaw = element.getAttribute("area-y");
        String areaWidthRaw = element.getAttribute("area-width");
        String areaHeightRaw = element.getAttribute("area-height");

        // getAttribute returns an empty string for a missing attribute, so the area defaults to
        // the origin and the full paper size.
        int areaX = (areaXRaw == null || areaXRaw.length() == 0) ? 0 : (Integer.parseInt(areaXRaw) * 72) / resolutionDpi;
        int areaY = (areaYRaw == null || areaYRaw.length() == 0) ? 0 : (Integer.parseInt(areaYRaw) * 72) / resolutionDpi;
        int areaWidth = (areaWidthRaw == null || areaWidthRaw.length() == 0) ? width : (Integer.parseInt(areaWidthRaw) * 72) / resolutionDpi;
        int areaHeight = (areaHeightRaw == null || areaHeightRaw.length() == 0) ? height : (Integer.parseInt(areaHeightRaw) * 72) / resolutionDpi;

        // The vertical axis is flipped: with height 841, area-y 10 and area height 800, top is 31
        // and bottom is 831.
        Rect imageArea = new Rect(areaX, height - (areaHeight + areaY), areaX + areaWidth, height - areaY);

        boolean isCustom = "true".equals(element.getAttribute("custom"));
        if ("256".equals(formatEntry)) {
            isCustom = true;
        }

        String nameAttribute = element.getAttribute("name");
        // Raw values below 4 scale to 0, which yields null.
        return (width == 0 || height == 0) ? null
                : new PaperSize(formatEntry, width, height, imageArea, String.valueOf(isCustom)).setName(nameAttribute);
    }

    @Override
    public int compareTo(DriverOptionValue other) {
        // Selected sizes sort before unselected ones, and ties fall back to id order; other must
        // be a PaperSize or the cast fails.
        if (selected && ((PaperSize) other).selected) return 0;
        if (selected) return -1;
        if (((PaperSize) other).selected) return 1;
        return super.compareTo(other);
    }

    public PaperSize setName(String name) {
        this.name = name;
        return this;
    }
}
