/*
 * Holds a set of paper options and adjusts their selected values to fit a given paper.
 * applyOptions passes getOptions() to the shared helper. The helper shrinks the paper size by the
 * printable area, the margins and the items-per-page grid, then replaces a selected margin or
 * content size that no longer fits. The options are changed in place, and the returned list of
 * unfitting ids is dropped. The helper also builds bitmap decode options and paint settings.
 * PaperOption pairs an option id with its allowed values and mutable selection, and its lookup
 * turns value ids into point sizes and grid counts.
 */
package app.print2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import app.print.model.PaperSize;
import app.print.PrintJobFactory;

import java.util.ArrayList;
import java.util.List;

public abstract class PaperOptions implements PrintJobFactory {

    public abstract List<PaperOption> getOptions();

    public final void applyOptions(PaperSize paper) {
        helpers.findUnsatisfiedOptions(paper, getOptions());
    }

    /**
     * Shared stateless helper; its private constructor keeps other classes from making more.
     */
    public static final PaperOptionsHelper helpers = new PaperOptionsHelper();

    public static final class PaperOptionsHelper {

        private PaperOptionsHelper() {
        }

        /**
         * Works out the space left for one item after the content area, margins and items per page
         * are applied. It collects the margin and content size ids that don't fit into a single
         * list. A selected value that doesn't fit is replaced by the first fitting one, in the
         * order given by ArraysKt.reversedArray (last allowed first); if none fits, the value is kept.
         */
        public final List<String> findUnsatisfiedOptions(PaperSize paper, List<PaperOption> options) {
            // Collects both unfitting margin ids and unfitting content size ids, so the later
            // contains checks for either kind look in this same list.
            List<String> unsatisfied = new ArrayList<>();

            // Find option types
            PaperOption margins = null;
            PaperOption itemsPerPage = null;
            PaperOption contentArea = null;
            PaperOption contentSize = null;

            // Options are matched by id. Unknown ids are ignored, and for a repeated id the last
            // one seen is kept. Any of the four may be absent, and its step below is then skipped.
            for (PaperOption option : options) {
                switch (option.getId()) {
                    case "margin":
                        margins = option;
                        break;

                    case "items_per_page":
                        itemsPerPage = option;
                        break;

                    case "content_area":
                        contentArea = option;
                        break;

                    case "content_size":
                        contentSize = option;
                        break;
                }
            }

            // Start with full size
            int width = paper.width;
            // Later steps only shrink these values: they subtract a margin that is never negative
            // and divide by grid counts.
            int height = paper.height;

            // If content area is printable area, shrink initial size to printable area
            if (contentArea != null && "content_area_paper_content_area".equals(contentArea.getValue())) {
                // Only this one content area value switches to the paper's printable image area;
                // any other value keeps the full paper size.
                width = paper.imageArea.width();
                height = paper.imageArea.height();
            }

            // Reduce size by margins
            if (margins != null) {
                // Ensure margins fit
                for (String marginId : margins.getAllowedValues()) {
                    // Margin sizes are per side, so both sides are counted. For example,
                    // margin_half gives 36 * 2 = 72, and an area 60 wide marks it unsatisfied.
                    // Unknown ids resolve to 0 and fit unless the size is negative.
                    int margin = PaperOption.lookup.resolveMarginSize(marginId) * 2;
                    if (width < margin || height < margin) {
                        unsatisfied.add(marginId);
                    }
                }

                // Replace selected margin if unsatisfied
                if (unsatisfied.contains(margins.getValue())) {
                    // Runs only when the current selection does not fit. With allowed values
                    // ordered smallest to largest, the scan tries the largest first, so the
                    // largest margin that still fits is chosen.
                    for (String marginId : (String[]) ArraysKt.reversedArray(margins.getAllowedValues())) {
                        if (!unsatisfied.contains(marginId)) {
                            margins.setValue(marginId);
                            break;
                        }
                    }
                }

                // Reduce size by final margin
                int margin = PaperOption.lookup.resolveMarginSize(margins.getValue()) * 2;
                // Uses the selection after any replacement; for example, 612 by 792 with
                // margin_half becomes 540 by 720.
                width -= margin;
                height -= margin;
            }

            // Reduce size by items per page
            if (itemsPerPage != null) {
                // The grid depends on paper orientation, not on the size left. An id the lookup
                // does not list gives 0 across and down, and the divisions below then throw
                // ArithmeticException.
                Pair<Integer, Integer> itemsAcross = PaperOption.lookup.resolveItemsPerPage(itemsPerPage.getValue(), paper.portrait);
                int itemsPerPageX = itemsAcross.getFirst();
                int itemsPerPageY = itemsAcross.getSecond();
                // Integer division drops the remainder: 540 by 720 split 2 across and 3 down gives
                // cells of 270 by 240.
                width /= itemsPerPageX;
                height /= itemsPerPageY;
            }

            // Accept a content size if it fits in preview area
            if (contentSize != null) {
                for (String sizeId : contentSize.getAllowedValues()) {
                    // Orientation for the size lookup comes from the cell, not the paper: a 270 by
                    // 240 cell is not portrait, so landscape dimensions are used.
                    boolean fillPortrait = width < height;
                    Pair<Integer, Integer> contentSizeV = PaperOption.lookup.resolveContentSize(sizeId, fillPortrait, width, height);
                    int sizeWidth = contentSizeV.getFirst();
                    int sizeHeight = contentSizeV.getSecond();
                    // For example, content_size_4_6 in landscape is 432 by 288, too big for a 270
                    // by 240 cell, so it is marked unsatisfied. Fit and original resolve to the
                    // cell itself and always pass.
                    if (width < sizeWidth || height < sizeHeight) {
                        unsatisfied.add(sizeId);
                    }
                }

                // If unsatisfied, replace the content size with one that will fit
                if (unsatisfied.contains(contentSize.getValue())) {
                    for (String sizeId : (String[]) ArraysKt.reversedArray(contentSize.getAllowedValues())) {
                        if (!unsatisfied.contains(sizeId)) {
                            contentSize.setValue(sizeId);
                            break;
                        }
                    }
                }
            }

            // The options passed in have already been updated; the list only reports which allowed
            // values do not fit.
            return unsatisfied;
        }

        public final BitmapFactory.Options createBoundsOptions() {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decoding with these options reads only the image dimensions into outWidth and
            // outHeight and returns no bitmap.
            opts.inJustDecodeBounds = true;
            return opts;
        }

        public final BitmapFactory.Options createDecodeOptions() {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Gives full-resolution, 32-bit ARGB, mutable bitmaps, so decoded images can be drawn
            // on and are not scaled down while decoding.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inDither = false;
            opts.inMutable = true;
            opts.inSampleSize = 1;
            return opts;
        }

        public final Paint createPaint() {
            Paint paint = new Paint();
            // Antialiasing and dithering are off, while bitmap filtering is on for scaled bitmaps
            // and text uses linear and subpixel layout.
            paint.setAntiAlias(false);
            paint.setLinearText(true);
            paint.setSubpixelText(true);
            paint.setFilterBitmap(true);
            paint.setDither(false);
            return paint;
        }

    }

    public static final class PaperOption {

        /**
         * Shared stateless lookup the helper uses to turn value ids into numbers.
         */
        public static final PaperOptionLookup lookup = new PaperOptionLookup();

        private final String[] allowedValues;
        private final String id;
        /**
         * The only mutable field; the helper rewrites it when the current selection does not fit.
         */
        private String value;

        /**
         * The allowed values array is stored as given, and its order decides which replacement the
         * helper picks.
         */
        public PaperOption(String id, String[] allowedValues, String value) {
            this.id = id;
            this.allowedValues = allowedValues;
            this.value = value;
        }

        public final String[] getAllowedValues() {
            return allowedValues;
        }

        public final String getId() {
            return id;
        }

        public final String getValue() {
            return value;
        }

        public final void setValue(String value) {
            this.value = value;
        }

        public static final class PaperOptionLookup {

            private PaperOptionLookup() {

            }

            /**
             * Per-side margin in points at 72 per inch: 18 is a quarter inch, 24 a third and 36 a
             * half. Any other id, like margin_zero, gives 0.
             */
            public final int resolveMarginSize(String marginValue) {
                switch (marginValue) {
                    case "margin_zero":
                        return 0;
                    case "margin_quarter":
                        return 18;
                    case "margin_third":
                        return 24;
                    case "margin_half":
                        return 36;
                    default:
                        return 0;
                }
            }

            /**
             * Resolve items across, down.
             */
            public final Pair<Integer, Integer> resolveItemsPerPage(String itemsPerPageValue, boolean paperOrientationPortrait) {
                // Both stay 0 for an id not matched below.
                int w = 0;
                int h = 0;

                // Resolve
                switch (itemsPerPageValue) {
                    case "items_per_page_1":
                        w = 1;
                        h = 1;
                        break;

                    case "items_per_page_2":
                        // Two and six items follow the paper orientation, so portrait paper stacks
                        // them vertically; the square grids ignore it.
                        if (paperOrientationPortrait) {
                            w = 1;
                            h = 2;
                        } else {
                            w = 2;
                            h = 1;
                        }
                        break;

                    case "items_per_page_4":
                        w = 2;
                        h = 2;
                        break;

                    case "items_per_page_6":
                        if (paperOrientationPortrait) {
                            w = 2;
                            h = 3;
                        } else {
                            w = 3;
                            h = 2;
                        }
                        break;

                    case "items_per_page_9":
                        w = 3;
                        h = 3;
                        break;

                    case "items_per_page_16":
                        w = 4;
                        h = 4;
                        break;
                }

                return new Pair<>(w, h);
            }

            /**
             * Resolve content size to points.
             */
            public final Pair<Integer, Integer> resolveContentSize(String contentSizeValue, boolean paperOrientationPortrait, int aspectWidth, int aspectHeight) {
                // An unmatched id gives 0 by 0, which passes the fit test whenever the cell size
                // is not negative.
                int w = 0;
                int h = 0;

                // Resolve
                switch (contentSizeValue) {
                    // Original and fit both take the passed size, so they always match the space
                    // they are checked against.
                    case "content_size_original":
                        w = aspectWidth;
                        h = aspectHeight;
                        break;

                    case "content_size_fit":
                        w = aspectWidth;
                        h = aspectHeight;
                        break;

                    // 3.5 x 5
                    case "content_size_3_5":
                        if (paperOrientationPortrait) {
                            // Sizes are inches times 72. Here 7 * 72 / 2 is 504 / 2 = 252 points,
                            // exactly 3.5 inches, because the product is taken before the
                            // division.
                            w = 7 * 72 / 2;
                            h = 5 * 72;
                        } else {
                            w = 5 * 72;
                            h = 7 * 72 / 2;
                        }
                        break;

                    // 4 x 6
                    case "content_size_4_6":
                        if (paperOrientationPortrait) {
                            w = 4 * 72;
                            h = 6 * 72;
                        } else {
                            w = 6 * 72;
                            h = 4 * 72;
                        }
                        break;

                    // 5 x 7
                    case "content_size_5_7":
                        if (paperOrientationPortrait) {
                            w = 5 * 72;
                            h = 7 * 72;
                        } else {
                            w = 7 * 72;
                            h = 5 * 72;
                        }
                        break;

                    // 8 x 10
                    case "content_size_8_10":
                        if (paperOrientationPortrait) {
                            w = 8 * 72;
                            h = 10 * 72;
                        } else {
                            w = 10 * 72;
                            h = 8 * 72;
                        }
                        break;

                    // 8 x 12
                    case "content_size_8_12":
                        if (paperOrientationPortrait) {
                            w = 8 * 72;
                            h = 12 * 72;
                        } else {
                            w = 12 * 72;
                            h = 8 * 72;
                        }
                        break;

                    // 10 x 14
                    case "content_size_11_14":
                        // This id resolves to 720 by 1008 points, 10 by 14 inches, in portrait,
                        // with the two swapped in landscape.
                        if (paperOrientationPortrait) {
                            w = 10 * 72;
                            h = 14 * 72;
                        } else {
                            w = 14 * 72;
                            h = 10 * 72;
                        }
                        break;
                }

                return new Pair<>(w, h);
            }

        }
    }

}
