/*
 * Turns a layout's grid into per-page geometry. ImagesLayout.createJob supplies the margins, cell
 * sizes and content sizes in paper units together with the printout resolution. For each page
 * number, getPage picks the slice of images, decides whether the page is turned, and converts
 * origins, cell pitch and content box to points on the chosen axes. It then works out the
 * alignment offsets and hands everything to a new ImagePage, which does the drawing. The stored
 * values never change, but automatic orientation decodes image bounds again on each getPage call.
 */
package app.print2;

import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;

import app.log.AnalyticsTracker;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.print.PrintJobFactory;
import app.print.UnitConverter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class ImagePages implements PrintJobFactory.PageSource {
    final int columns;
    final int contentHeight;
    final int contentWidth;
    final int imagesPerPage;
    /**
     * True when the layout's cells are taller than wide; getPage combines it with the orientation
     * option to decide each page's turn.
     */
    final boolean rotated;
    final int pageWidth;
    final int rows;
    final int pageCount;
    /**
     * Content-area edges in paper units; right is kept so that a turned page can measure its y
     * origin from the paper's right edge.
     */
    final int left;
    final int cellHeight;
    final int cellWidth;
    final int top;
    final int right;
    final Resolution resolution;
    final PaperSize paper;
    final Paint paint;
    final ImagesLayout layout;

    ImagePages(
            int pageCount,
            int imagesPerPage,
            ImagesLayout layout,
            boolean rotated,
            Resolution resolution,
            int top,
            PaperSize paper,
            int right,
            int cellHeight,
            int cellWidth,
            int contentHeight,
            int contentWidth,
            int rows,
            int columns,
            int left,
            int pageWidth,
            Paint paint
    ) {
        this.pageCount = pageCount;
        this.imagesPerPage = imagesPerPage;
        this.layout = layout;
        this.rotated = rotated;
        this.resolution = resolution;
        this.top = top;
        this.paper = paper;
        this.right = right;
        this.cellHeight = cellHeight;
        this.cellWidth = cellWidth;
        this.contentHeight = contentHeight;
        this.contentWidth = contentWidth;
        this.rows = rows;
        this.columns = columns;
        this.left = left;
        this.pageWidth = pageWidth;
        this.paint = paint;
    }

    @Override
    public void close() {
    }

    @Override
    public PrintJobFactory.Page getPage(int pageNumber) {
        // Images are dealt out in list order; endIndex is capped at the list size, so 7 images at
        // 4 per page give page 1 the range 4..7.
        final int startIndex = pageNumber * imagesPerPage;
        final int endIndex = Math.min(startIndex + imagesPerPage, layout.getImageUris().size());
        final int originX, originY, strideX, strideY;
        final int horizontalOffset, verticalOffset;
        final int contentWidthInPoints;
        final int contentHeightInPoints;
        final int pageRows, pageColumns;
        final int resolutionX, resolutionY;
        final boolean rotated;
        switch (layout.getOrientation().getValue()) {
            case "orientation_portrait":
                // Portrait inverts the layout's flag and landscape keeps it as is.
                rotated = !this.rotated;
                break;
            case "orientation_landscape":
                rotated = this.rotated;
                break;
            case "orientation_auto":
                // turn the page when most of its images disagree with the layout's orientation
                int majority = 0;
                // Counts portrait images (height greater than width) from their decoded bounds. An
                // image that fails to open is logged and counted as not portrait. The bounds
                // options object belongs to the layout and is reused, so its out fields hold the
                // most recent decode.
                for (int i = startIndex; i < endIndex; i++) {
                    final Uri uri = layout.getImageUris().get(i);
                    try (InputStream input = ImagesLayout.getResolver(layout).openInputStream(uri)) {
                        BitmapFactory.decodeStream(input, null, ImagesLayout.getBoundsOptions(layout));
                        final int orientation = (ImagesLayout.getBoundsOptions(layout).outHeight > ImagesLayout.getBoundsOptions(layout).outWidth) ? 1 : 0;
                        majority += orientation;
                    } catch (FileNotFoundException e) {
                        AnalyticsTracker.logError(e);
                    } catch (IOException e) {
                        AnalyticsTracker.logError(e);
                    } catch (IllegalStateException e) {
                        AnalyticsTracker.logError(e);
                    }
                }
                // Doubling compares the portrait count with half the page's images, with ties
                // counting as portrait. Example: 2 portrait out of 3 gives 4 >= 3, so a page whose
                // layout flag is false is turned.
                majority *= 2;
                rotated = (this.rotated != (majority >= endIndex - startIndex));
                break;
            default:
                // Any other orientation value leaves the page unturned.
                rotated = false;
                break;
        }
        // When rotated, the axes swap. The cell height becomes the x stride, the columns become
        // rows, and the y origin is measured from the right edge. Paper-vertical measures use
        // vResolution and paper-horizontal measures use hResolution.
        if (rotated) {
            originX = UnitConverter.toPoints(top, resolution.vResolution);
            originY = UnitConverter.toPoints(paper.width - this.right, resolution.hResolution);
            strideX = UnitConverter.toPoints(this.cellHeight, resolution.vResolution);
            strideY = UnitConverter.toPoints(cellWidth, resolution.hResolution);
            contentWidthInPoints = UnitConverter.toPoints(this.contentHeight, resolution.vResolution);
            contentHeightInPoints = UnitConverter.toPoints(this.contentWidth, resolution.hResolution);
            // Swapping the counts keeps ImagePage's row-by-row index walking the turned grid in
            // the right order.
            pageRows = this.columns;
            pageColumns = this.rows;
            resolutionX = resolution.vResolution;
            resolutionY = resolution.hResolution;
        } else {
            originX = UnitConverter.toPoints(left, resolution.hResolution);
            originY = UnitConverter.toPoints(top, resolution.vResolution);
            strideX = UnitConverter.toPoints(cellWidth, resolution.hResolution);
            strideY = UnitConverter.toPoints(this.cellHeight, resolution.vResolution);
            contentWidthInPoints = UnitConverter.toPoints(this.contentWidth, resolution.hResolution);
            contentHeightInPoints = UnitConverter.toPoints(contentHeight, resolution.vResolution);
            pageRows = this.rows;
            pageColumns = this.columns;
            resolutionX = resolution.hResolution;
            resolutionY = resolution.vResolution;
        }
        // The offsets place the content box inside each cell pitch: strideX 300 with content width
        // 240 gives 60 for right and 30 for center. The same options later align the scaled image
        // within that box in ImagePage.
        switch (layout.getHorizontalAlign().getValue()) {
            case "horizontal_align_right":
                horizontalOffset = strideX - contentWidthInPoints;
                break;
            case "horizontal_align_center":
                horizontalOffset = (strideX - contentWidthInPoints) / 2;
                break;
            case "horizontal_align_left":
            default:
                horizontalOffset = 0;
                break;
        }
        switch (layout.getVerticalAlign().getValue()) {
            case "vertical_align_center":
                verticalOffset = (strideY - contentHeightInPoints) / 2;
                break;
            case "vertical_align_bottom":
                verticalOffset = strideY - contentHeightInPoints;
                break;
            case "vertical_align_top":
            default:
                verticalOffset = 0;
                break;
        }
        // The resolutions are passed per axis of the page as drawn, so ImagePage scales along the
        // turned axes.
        return new ImagePage(
                rotated,
                pageWidth,
                pageRows,
                pageColumns,
                startIndex,
                endIndex,
                originX,
                strideX,
                horizontalOffset,
                originY,
                strideY,
                verticalOffset,
                contentWidthInPoints,
                contentHeightInPoints,
                layout,
                resolutionX,
                resolutionY,
                paint
        );
    }

    @Override
    public int getPageCount() {
        // Fixed when the job is created from the image count at that time.
        return pageCount;
    }
}
