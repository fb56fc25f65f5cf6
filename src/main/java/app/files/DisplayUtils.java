/*
 * Reads screen dimensions from the window manager's default display and sizes a ListView to fit
 * all of its rows. screenSize uses isLargeScreen to choose between the visible and the full
 * display height, then derives a width/height pair from the orientation. isKindleFire is a
 * standalone check on the device's build manufacturer and model strings.
 */
package app.files;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DisplayUtils {

	/**
	 * Reports the width of the application display area from the default display's metrics, in
	 * pixels, for whatever orientation is current.
	 */
	public static int screenWidth(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		return metrics.widthPixels;
	}

	// On large screens the full (real) display height is used; the difference to the
	// visible height is subtracted from the width in portrait.
	public static int[] screenSize(Activity activity) {
		int widthPixels;
		int heightPixels;
		int visibleHeightPixels;
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		// Starts from the visible height, which excludes system decorations such as the navigation
		// bar.
		heightPixels = metrics.heightPixels;

		if (isLargeScreen(activity)) {
			// getRealMetrics overwrites the shared metrics object, so the visible height has to be
			// read again afterwards.
			display.getRealMetrics(metrics);
			heightPixels = metrics.heightPixels;
		}

		// Refills metrics with visible values so that visibleHeightPixels and widthPixels are not
		// taken from the real-size read above.
		display.getMetrics(metrics);
		visibleHeightPixels = metrics.heightPixels;
		widthPixels = metrics.widthPixels;

        // Landscape (visible height below width), e.g. width 1920, visible 1080, real 1200 on a
        // large screen, returns {1080, 1200}. Portrait, e.g. width 1200, visible 1800, real 1920,
        // returns {1200 - 120, 1200} = {1080, 1200}; on a small screen the height difference is 0,
        // giving {1200, 1200}.
        if (visibleHeightPixels < widthPixels) {
            return new int[]{visibleHeightPixels, heightPixels};
        } else {
            return new int[]{widthPixels - (heightPixels - visibleHeightPixels), widthPixels};
        }
    }

	/**
	 * Makes the list tall enough to show every row without scrolling. It needs the list's layout
	 * params to exist and should run once the list has a width, because rows are measured against
	 * that width.
	 */
	public static void fitListViewHeight(ListView listView) {
        final ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        final int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            // Passing null as the convert view makes the adapter build a fresh row view for each
            // position.
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows plus the dividers between them, e.g. three rows of 100px with a 2px divider give
        // 300 + 2 * 2 = 304.
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

	public static boolean isKindleFire() {
        // The manufacturer is compared ignoring case, but the "KF" model prefix is matched
        // case-sensitively.
        return "amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER)
                && android.os.Build.MODEL.startsWith("KF");
    }

	public static boolean isLargeScreen(Context context) {
		// Masks the size bits out of screenLayout, so both the large and xlarge size classes count
		// as large.
		return ((context.getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}
}
