/*
 * Wraps one recorded page Picture as a print page; renderRegion rasterizes a requested rectangle
 * of it into a new ARGB_8888 bitmap, turning the drawing a quarter turn when landscape is set.
 */
package app.print2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;

import app.print.PrintJobFactory;

public final class PageImage implements PrintJobFactory.Page {

    final boolean landscape;

    final int pageHeightPx;

    final Picture picture;

    PageImage(boolean landscape, int pageHeightPx, Picture picture) {
        this.landscape = landscape;
        this.pageHeightPx = pageHeightPx;
        this.picture = picture;
    }

    @Override
    public boolean isDone() {
        return landscape;
    }

    @Override
    public Bitmap renderRegion(int left, int top, int right, int bottom) {
        Bitmap bitmap = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.rotate(landscape ? 90.0f : 0.0f);
        canvas.translate(0.0f, landscape ? -bitmap.getWidth() : 0.0f);
        canvas.drawColor(-1);
        // Shifts the region's corner to the bitmap origin; in landscape, after the rotation above,
        // bitmap row is picture x minus top and bitmap column is pageHeightPx minus left minus
        // picture y.
        canvas.translate(-(landscape ? top : left), -(landscape ? pageHeightPx - right : top));
        canvas.drawPicture(picture);
        return bitmap;
    }

    @Override
    public void close() {
    }
}
