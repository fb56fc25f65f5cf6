/*
 * Holds the chosen images and the nine print options that shape their layout, and builds a page
 * source from a paper size and resolution. createJob resolves the margin, grid size and content
 * size through PaperOption's lookup. It then derives cell sizes, the turn flag and the page count,
 * and passes them with this object to ImagePages. The pages read option values, the image list,
 * the content resolver and the bitmap options back through the getters and static accessors.
 * Alignment, orientation, content size and scale type are read again while pages render, so
 * changing them after createJob affects pages drawn later.
 */
package app.print2;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.print.PrintJobFactory;
import app.print.UnitConverter;
import kotlin.Pair;

import java.util.List;

/**
 * Print layout that places images in a grid of cells on each page.
 */
public final class ImagesLayout extends PaperOptions {
    /**
     * The caller's list itself, cast without copying; page slices read it directly, so later
     * changes to it shift which images land on each page.
     */
    private final List<Uri> imageUris;
    private final ContentResolver resolver;
    /**
     * Shared across all pages: ImagePages reads outWidth and outHeight from boundsOptions after
     * decoding, and ImagePage decodes the drawn bitmaps with decodeOptions.
     */
    private final BitmapFactory.Options boundsOptions;
    private final BitmapFactory.Options decodeOptions;
    private final PaperOption itemsPerPage;
    private final PaperOption margin;
    private final PaperOption orientation;
    private final PaperOption contentSize;
    private final PaperOption scaleType;
    private final PaperOption horizontalAlign;
    private final PaperOption verticalAlign;
    private final PaperOption colorMode;
    private final PaperOption contentArea;
    private final List<PaperOption> layoutOptions;

    public ImagesLayout(Context context, List<? extends Uri> imageUris) {
        super();
        this.imageUris = (List<Uri>) imageUris;
        this.resolver = context.getContentResolver();
        this.boundsOptions = helpers.createBoundsOptions();
        this.decodeOptions = helpers.createDecodeOptions();
        // Each option takes its allowed values and a default. The value strings are matched
        // literally by the switch statements in ImagePage and ImagePages, so renaming a value
        // breaks those matches and silently falls to their defaults or to no case.
        this.itemsPerPage = new PaperOption("items_per_page", new String[]{
                "items_per_page_1", "items_per_page_2", "items_per_page_4",
                "items_per_page_6", "items_per_page_9", "items_per_page_16"
        }, "items_per_page_1");
        this.contentSize = new PaperOption("content_size", new String[]{
                "content_size_original", "content_size_fit", "content_size_3_5",
                "content_size_4_6", "content_size_5_7", "content_size_8_10",
                "content_size_8_12", "content_size_11_14"
        }, "content_size_4_6");
        this.orientation = new PaperOption("orientation", new String[]{
                "orientation_auto", "orientation_portrait", "orientation_landscape"
        }, "orientation_auto");
        this.margin = new PaperOption("margin", new String[]{
                "margin_zero", "margin_quarter", "margin_third", "margin_half"
        }, "margin_zero");
        this.scaleType = new PaperOption("scale_type", new String[]{
                "scale_type_crop", "scale_type_inside"
        }, "scale_type_crop");
        this.horizontalAlign = new PaperOption("horizontal_align", new String[]{
                "horizontal_align_left", "horizontal_align_center", "horizontal_align_right"
        }, "horizontal_align_left");
        this.verticalAlign = new PaperOption("vertical_align", new String[]{
                "vertical_align_top", "vertical_align_center", "vertical_align_bottom"
        }, "vertical_align_top");
        this.colorMode = new PaperOption("color_mode", new String[]{
                "color_mode_color", "color_mode_grayscale"
        }, "color_mode_color");
        this.contentArea = new PaperOption("content_area", new String[]{
                "content_area_paper_fully", "content_area_paper_content_area"
        }, "content_area_paper_fully");
        // getOptions reports the options in this order.
        this.layoutOptions = ArraysKt.toList(new PaperOption[]{
                itemsPerPage, contentSize, orientation, margin, scaleType,
                horizontalAlign, verticalAlign, colorMode, contentArea
        });
    }

    public final PaperOption getContentSize() {
        return contentSize;
    }

    public final PaperOption getHorizontalAlign() {
        return horizontalAlign;
    }

    public final List<Uri> getImageUris() {
        return imageUris;
    }

    public final PaperOption getItemsPerPage() {
        return itemsPerPage;
    }

    public final PaperOption getMargin() {
        return margin;
    }

    public final PaperOption getOrientation() {
        return orientation;
    }

    public final PaperOption getScaleType() {
        return scaleType;
    }

    public final PaperOption getVerticalAlign() {
        return verticalAlign;
    }

    @Override
    public String getName() {
        return "images";
    }

    @Override
    public List<PaperOption> getOptions() {
        return layoutOptions;
    }

    @Override
    public PrintJobFactory.PageSource createJob(PaperSize paper, Resolution printoutMode) {
        // Page width in points at the horizontal resolution, used later by ImagePage to mirror
        // coordinates on turned pages.
        final int pageWidth = UnitConverter.toPoints(paper.width, printoutMode.hResolution);
        final Paint paint = helpers.createPaint();
        // Grayscale sets saturation to zero on the one paint shared by every page, so every image
        // in the job is desaturated.
        if (Intrinsics.areEqual(colorMode.getValue(), "color_mode_grayscale")) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        PaperOption.PaperOptionLookup lookup = PaperOption.lookup;
        int margin = lookup.resolveMarginSize(this.margin.getValue());
        final int left, top, right, bottom;
        // The content area is either the paper's image area or the whole sheet, each inset by the
        // margin on all four sides; an unrecognised value leaves a zero-sized area.
        if (Intrinsics.areEqual(contentArea.getValue(), "content_area_paper_content_area")) {
            left = paper.imageArea.left + margin;
            top = paper.imageArea.top + margin;
            right = paper.imageArea.right - margin;
            bottom = paper.imageArea.bottom - margin;
        } else if (Intrinsics.areEqual(contentArea.getValue(), "content_area_paper_fully")) {
            left = 0 + margin;
            top = 0 + margin;
            right = paper.width - margin;
            bottom = paper.height - margin;
        } else {
            left = top = right = bottom = 0;
        }
        Pair<Integer, Integer> perPage = lookup.resolveItemsPerPage(itemsPerPage.getValue(), paper.portrait);
        int columns = perPage.getFirst();
        int rows = perPage.getSecond();
        // Integer division leaves (right - left) mod columns units unused at the right edge.
        int cellWidth = (right - left) / columns;
        int cellHeight = (bottom - top) / rows;
        // Cells taller than wide mark the layout as turned, and the same flag is passed to the
        // content size lookup.
        boolean rotated = cellHeight > cellWidth;
        Pair<Integer, Integer> contentSize = lookup.resolveContentSize(this.contentSize.getValue(), rotated, cellWidth, cellHeight);
        int contentWidth = contentSize.getFirst();
        int contentHeight = contentSize.getSecond();
        int imagesPerPage = columns * rows;
        // Ceiling division: 7 images at 4 per page give (7 + 3) / 4 = 2 pages, and an empty list
        // gives 0.
        int pageCount = (imageUris.size() + imagesPerPage - 1) / imagesPerPage;
        return new ImagePages(
                pageCount, imagesPerPage, this, rotated, printoutMode, top, paper,
                right, cellHeight, cellWidth, contentHeight, contentWidth, rows,
                columns, left, pageWidth, paint
        );
    }

    /**
     * These static accessors are how ImagePage and ImagePages reach the layout's private resolver
     * and decode options.
     */
    public static final ContentResolver getResolver(ImagesLayout layout) {
        return layout.resolver;
    }

    public static final BitmapFactory.Options getDecodeOptions(ImagesLayout layout) {
        return layout.decodeOptions;
    }

    public static final BitmapFactory.Options getBoundsOptions(ImagesLayout layout) {
        return layout.boundsOptions;
    }

}
