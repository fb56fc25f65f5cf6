/*
 * Renders one printed sheet that carries several source pages shrunk into a grid of slots.
 * renderRegion works out which source page falls in each slot and intersects each slot with the
 * requested rectangle. It maps that part back to source coordinates by dividing by the scale, asks
 * the source page to render just that part, and draws the result onto a white bitmap. All geometry
 * is fixed at construction by ScaledPages, and the shared source is only read here, so closing
 * this page does nothing.
 */
package app.print2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import app.print.PrintJobFactory.Page;
import app.print.PrintJobFactory.PageSource;

public final class ScaledPage implements Page {
  
  final int rows;
  final int columns;
  final int index;
  final boolean done;
  final PageSource source;
  final int slotWidth;
  final int offsetX;
  final int slotHeight;
  final int offsetY;
  final int regionWidth;
  final int regionHeight;
  final int srcX;
  final float scale;
  final int srcY;
  final Paint paint;
  
  ScaledPage(int rows, int columns, int index, boolean done, PageSource source, int slotWidth, int offsetX, int slotHeight, int offsetY, int regionWidth, int regionHeight, int srcX, float scale, int srcY, Paint paint) {
    this.rows = rows;
    this.columns = columns;
    this.index = index;
    this.done = done;
    this.source = source;
    this.slotWidth = slotWidth;
    this.offsetX = offsetX;
    this.slotHeight = slotHeight;
    this.offsetY = offsetY;
    this.regionWidth = regionWidth;
    this.regionHeight = regionHeight;
    this.srcX = srcX;
    this.scale = scale;
    this.srcY = srcY;
    this.paint = paint;
  }
  
  /** {@inheritDoc} */
  @Override public boolean isDone() {
    return done;
  }
  
  /** {@inheritDoc} */
  @Override public Bitmap renderRegion(int left, int top, int right, int bottom) {
    // The result covers only the requested rectangle, so slot coordinates are shifted by left and
    // top when drawn.
    Bitmap bitmap = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    for (int row = 0; row < rows; ++row) {
      for (int column = 0; column < columns; ++column) {
        int pageIndex = index;
        // When done is set, pages run down each column starting from the rightmost column;
        // otherwise they run left to right along each row. For a 2x2 grid with done set, row 0
        // column 1 gets index and row 0 column 0 gets index + 2.
        if (done) {
          pageIndex += (columns - 1 - column) * rows + row;
        }
        else {
          pageIndex += row * columns + column;
        }
        // Slots past the last source page stay white; for example, the last sheet of 5 pages at 4
        // per sheet has three empty slots.
        if (pageIndex >= source.getPageCount()) {
          continue;
        }
        int slotLeft = offsetX + column * slotWidth;
        int slotTop = offsetY + row * slotHeight;
        int slotRight = slotLeft + regionWidth;
        int slotBottom = slotTop + regionHeight;
        // Skips slots outside the requested region; a slot that only touches its edge does not
        // count as overlapping.
        if (slotBottom <= top || slotTop >= bottom || slotRight <= left || slotLeft >= right) {
          continue;
        }
        int visibleLeft = Math.max(slotLeft, left);
        int visibleTop = Math.max(slotTop, top);
        int visibleRight = Math.min(slotRight, right);
        int visibleBottom = Math.min(slotBottom, bottom);
        Page page = source.getPage(pageIndex);
        // Maps the visible part back to source coordinates: with scale 0.5, srcX 30 and a slot
        // starting at 100, a visible left of 150 gives 30 + 100 = 130.
        int originalLeft = srcX + (int)((visibleLeft - slotLeft) / scale);
        int originalTop = srcY + (int)((visibleTop - slotTop) / scale);
        int originalRight = srcX + (int)((visibleRight - slotLeft) / scale);
        int originalBottom = srcY + (int)((visibleBottom - slotTop) / scale);
        Bitmap pageBitmap = page.renderRegion(
            originalLeft,
            originalTop,
            originalRight,
            originalBottom);
        // Each source page is closed right after it renders, so this loop holds at most one open
        // page at a time.
        page.close();
        // A null source rectangle stretches the rendered bitmap to fill the visible rectangle,
        // which absorbs rounding from the int casts above.
        canvas.drawBitmap(pageBitmap, null, new Rect(visibleLeft - left,
            visibleTop - top,
            visibleRight - left,
            visibleBottom - top), paint);
      }
    }
    return bitmap;
  }
  
  /** {@inheritDoc} */
  @Override public void close() {}
  
}
