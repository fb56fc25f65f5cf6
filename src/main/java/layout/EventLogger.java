package layout;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Layout manager for MMS content: init picks the paper layout of the current screen orientation,
 * type 10 (portrait) or 11 (landscape).
 */
public class EventLogger {

    private static LayoutDimensions dimensions;

    public static void init(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        dimensions = new PaperLayoutDimensions(orientation == Configuration.ORIENTATION_LANDSCAPE ? 11 : 10);
    }

    public static LayoutDimensions getDimensions() {
        return dimensions;
    }
}
