/*
 * Exposes page geometry: horizontal and vertical resolution, paper width and height, and a Rect
 * for the image area.
 */
package app.print;

import android.graphics.Rect;

public interface PrinterCapabilities {
    int getHResolution();

    Rect getImageArea();

    int getPaperHeight();

    int getPaperWidth();

    int getVResolution();
}
