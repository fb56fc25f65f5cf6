/*
 * Renders one printed page of images laid out in a grid. ImagePages.getPage builds each instance
 * with geometry already converted to points and already swapped for turned pages. renderRegion is
 * then called for rectangular strips of the page. For each strip it walks the page's slice of the
 * image list and skips cells outside the strip. It decodes each remaining image, scales and aligns
 * it inside its content box, and draws only the part that falls inside both the strip and the
 * cell. The layout object is shared across pages, and its option values are read on every render.
 */
package app.print2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import app.log.AnalyticsTracker;
import app.print.PrintJobFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class ImagePage implements PrintJobFactory.Page {
    /**
     * When true, the page is drawn a quarter turn clockwise, and each requested region is first
     * mapped back into the unturned grid's coordinates.
     */
    final boolean rotated;
    /**
     * Page width in points, used only to mirror a region's x range into the unturned grid's y
     * range.
     */
    final int pageWidth;
    final int rows;
    final int cols;
    /**
     * Half-open range of indices into the layout's image list for this page; a short last page
     * leaves the cells past endIndex blank.
     */
    final int startIndex;
    final int endIndex;
    /**
     * Grid geometry in unturned coordinates: cell (row, col) starts at originX + col * strideX and
     * originY + row * strideY, its content box is shifted by hOffset and vOffset, and the box is
     * cellWidth by cellHeight.
     */
    final int originX;
    final int strideX;
    final int hOffset;
    final int originY;
    final int strideY;
    final int vOffset;
    final int cellWidth;
    final int cellHeight;
    final ImagesLayout layout;
    /**
     * Resolutions along this page's own x and y axes, already swapped by getPage for turned pages;
     * they set the original-size scale and keep the aspect ratio when the two differ.
     */
    final int resolutionX;
    final int resolutionY;
    /**
     * One paint for every drawBitmap call; it may carry the grayscale filter set in createJob.
     */
    final Paint paint;

    ImagePage(
            boolean rotated,
            int pageWidth,
            int rows,
            int cols,
            int startIndex,
            int endIndex,
            int originX,
            int strideX,
            int hOffset,
            int originY,
            int strideY,
            int vOffset,
            int cellWidth,
            int cellHeight,
            ImagesLayout layout,
            int resolutionX,
            int resolutionY,
            Paint paint
    ) {
        this.rotated = rotated;
        this.pageWidth = pageWidth;
        this.rows = rows;
        this.cols = cols;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.originX = originX;
        this.strideX = strideX;
        this.hOffset = hOffset;
        this.originY = originY;
        this.strideY = strideY;
        this.vOffset = vOffset;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.layout = layout;
        this.resolutionX = resolutionX;
        this.resolutionY = resolutionY;
        this.paint = paint;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isDone() {
        return rotated;
    }

    @Override
    public Bitmap renderRegion(int left, int top, int right, int bottom) {
        // The bitmap is exactly the requested region, and drawing is done relative to its top-left
        // corner, so any area without an image stays white.
        Bitmap bitmap = Bitmap.createBitmap(
                right - left,
                bottom - top,
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        int top2, left2;
        if (rotated) {
            // rotated right; map the requested region into unrotated page coordinates
            canvas.rotate(90.0f);
            // A positive canvas rotation is clockwise; the translate pulls the result back into
            // view, so unturned x grows downward and unturned y grows leftward across the strip.
            canvas.translate(0, -bitmap.getWidth());
            // temp saves pageWidth - left before right and bottom are overwritten. Example with
            // pageWidth 612 and region left 100, right 300, top 0, bottom 50: the unturned window
            // becomes x 0..50 (left2..right) and y 312..512 (top2..bottom), so page x maps to
            // unturned y = pageWidth - x.
            int temp = pageWidth - left;
            top2 = pageWidth - right;
            right = bottom;
            bottom = temp;
            left2 = top;
        } else {
            top2 = top;
            left2 = left;
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Cells are filled row by row, so the image index advances along a row first.
                final int index = startIndex + row * cols + col;
                // Cells past the page's slice, as on a short last page, are neither decoded nor
                // drawn.
                if (index < endIndex) {

                    // bounds of the content box inside the cell
                    int cellLeft = originX + col * strideX + hOffset;
                    int cellTop = originY + row * strideY + vOffset;
                    int cellRight = cellLeft + cellWidth;
                    int cellBottom = cellTop + cellHeight;

                    // Skips content boxes wholly outside the window; the comparisons are strict,
                    // so a box that only touches an edge is still decoded and then clipped to
                    // nothing.
                    if (cellTop > bottom || cellBottom < top2
                            || cellLeft > right || cellRight < left2
                    ) {
                        continue;
                    }

                    Bitmap src;
                    // The image is reopened and decoded for every region that overlaps it. If
                    // opening or decoding fails, the error is logged and the cell stays white.
                    try (InputStream input = ImagesLayout.getResolver(layout).openInputStream(
                            layout.getImageUris().get(index)
                    )) {
                        final Bitmap temp = BitmapFactory.decodeStream(
                                input,
                                null,
                                ImagesLayout.getDecodeOptions(layout)
                        );
                        if (temp != null) {
                            // With automatic orientation, the image is turned a quarter turn when
                            // its shape disagrees with the cell pitch. For example, a 4000x3000
                            // photo in cells with strideX 300 and strideY 400 is rotated 90
                            // degrees; other orientation values draw it unturned.
                            boolean imageIsPortrait = temp.getHeight() > temp.getWidth();
                            boolean pageIsPortrait = strideY > strideX;
                            float rotation = 0;
                            switch (layout.getOrientation().getValue()) {
                                case "orientation_auto":
                                    if (imageIsPortrait != pageIsPortrait) {
                                        rotation = 90f;
                                    }
                                    break;
                            }
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotation);
                            src = Bitmap.createBitmap(
                                    temp,
                                    0, 0,
                                    temp.getWidth(),
                                    temp.getHeight(),
                                    matrix,
                                    true
                            );
                        } else {
                            src = null;
                        }
                    } catch (FileNotFoundException e) {
                        AnalyticsTracker.logError(e);
                        src = null;
                    } catch (IOException e) {
                        AnalyticsTracker.logError(e);
                        src = null;
                    } catch (IllegalStateException e) {
                        AnalyticsTracker.logError(e);
                        src = null;
                    }

                    if (src != null) {
                        double scaleX = 0, scaleY = 0;
                        switch (layout.getContentSize().getValue()) {
                            case "content_size_original":
                                // Original size: each source pixel spans resolution/96 units on
                                // each axis, for example 3.125 at 300.
                                scaleX = resolutionX / 96.0;
                                scaleY = resolutionY / 96.0;
                                break;
                            default:
                                // relativeWidth fits the image's width to the box, and
                                // scaleXFromHeight is the vertical scale that keeps its aspect
                                // ratio at that width when the x and y resolutions differ.
                                // relativeHeight and scaleYFromWidth are the same pair for fitting
                                // the height.
                                double relativeWidth = (cellRight - cellLeft) / (double) src.getWidth();
                                double scaleXFromHeight = resolutionY * relativeWidth / (double) resolutionX;
                                double relativeHeight = (cellBottom - cellTop) / (double) src.getHeight();
                                double scaleYFromWidth = resolutionX * relativeHeight / (double) resolutionY;

                                switch (layout.getScaleType().getValue()) {
                                    // Inside takes the smaller horizontal scale so the whole image
                                    // fits; crop takes the larger so the box is filled. Example:
                                    // box 600x400, image 300x300, equal resolutions, so
                                    // relativeWidth is 2 and relativeHeight is 1.33. Inside gives
                                    // 1.33 on both axes (400x400), and crop gives 2 (600x600).
                                    case "scale_type_inside":
                                        boolean chooseX = relativeWidth < scaleYFromWidth;
                                        scaleX = chooseX ? relativeWidth : scaleYFromWidth;
                                        scaleY = chooseX ? scaleXFromHeight : relativeHeight;
                                        break;
                                    case "scale_type_crop":
                                        boolean chooseX2 = relativeWidth > scaleYFromWidth;
                                        scaleX = chooseX2 ? relativeWidth : scaleYFromWidth;
                                        scaleY = chooseX2 ? scaleXFromHeight : relativeHeight;
                                        break;
                                }
                                break;
                        }
                        // Space left in the box after scaling. It is negative when cropping: 400 -
                        // 600 = -200 vertically in the crop example.
                        int horizontalBorder = (cellRight - cellLeft) - (int) (src.getWidth() * scaleX);
                        int verticalBorder = (cellBottom - cellTop) - (int) (src.getHeight() * scaleY);

                        // Alignment places the scaled image's bounds inside the box; a negative
                        // border pushes them past the cell, so a centered crop gives top = cellTop
                        // - 100 and bottom = cellBottom + 100.
                        int imageBoundsLeft = 0, imageBoundsTop = 0, imageBoundsRight = 0, imageBoundsBottom = 0;
                        switch (layout.getHorizontalAlign().getValue()) {
                            case "horizontal_align_left":
                                imageBoundsLeft = cellLeft;
                                imageBoundsRight = cellRight - horizontalBorder;
                                break;
                            case "horizontal_align_center":
                                imageBoundsLeft = cellLeft + horizontalBorder / 2;
                                imageBoundsRight = cellRight - horizontalBorder / 2;
                                break;
                            case "horizontal_align_right":
                                imageBoundsLeft = cellLeft + horizontalBorder;
                                imageBoundsRight = cellRight;
                                break;
                        }
                        switch (layout.getVerticalAlign().getValue()) {
                            case "vertical_align_top":
                                imageBoundsTop = cellTop;
                                imageBoundsBottom = cellBottom - verticalBorder;
                                break;
                            case "vertical_align_center":
                                imageBoundsTop = cellTop + verticalBorder / 2;
                                imageBoundsBottom = cellBottom - verticalBorder / 2;
                                break;
                            case "vertical_align_bottom":
                                imageBoundsTop = cellTop + verticalBorder;
                                imageBoundsBottom = cellBottom;
                                break;
                        }

                        // The drawn area is the intersection of the window, the scaled image and
                        // the cell, so cropped overflow never spills into neighbouring cells or
                        // outside the strip.
                        int renderLeft = Math.max(left2, Math.max(imageBoundsLeft, cellLeft));
                        int renderTop = Math.max(top2, Math.max(imageBoundsTop, cellTop));
                        int renderRight = Math.min(right, Math.min(imageBoundsRight, cellRight));
                        int renderBottom = Math.min(bottom, Math.min(imageBoundsBottom, cellBottom));

                        // The source rectangle maps the drawn area back to image pixels by
                        // removing the image offset and dividing by the scale; in the centered
                        // crop example, rows (0 + 100) / 2 = 50 to (400 + 100) / 2 = 250 of the
                        // 300-row image are drawn. The destination is shifted by left2 and top2
                        // into the bitmap's local coordinates.
                        canvas.drawBitmap(
                                src,
                                new Rect(
                                        (int) (((renderLeft - imageBoundsLeft) / scaleX)),
                                        (int) (((renderTop - imageBoundsTop) / scaleY)),
                                        (int) (((renderRight - imageBoundsLeft) / scaleX)),
                                        (int) (((renderBottom - imageBoundsTop) / scaleY))
                                ),
                                new Rect(
                                        renderLeft - left2,
                                        renderTop - top2,
                                        renderRight - left2,
                                        renderBottom - top2
                                ),
                                paint
                        );
                    }
                }
            }
        }
        // A new bitmap is allocated on every call and is not kept by this page.
        return bitmap;
    }
}
