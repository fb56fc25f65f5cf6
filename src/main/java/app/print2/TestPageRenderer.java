/*
 * Draws one fixed bitmap onto a freshly allocated white ARGB_8888 bitmap that covers only the
 * requested region. The source is placed at the stored destination bounds, shifted by the region's
 * origin. isDone always returns false and close does nothing.
 */
package app.print2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import kotlin.jvm.internal.Intrinsics;
import app.print.PrintJobFactory;

public final class TestPageRenderer implements PrintJobFactory.Page {
  /**
   * The result is right - left by bottom - top; for region (100, 200, 600, 900) it is 500 by 700
   * and the destination rect moves by (-100, -200).
   */
  @Override public Bitmap renderRegion(int left, int top, int right,int bottom){
    final Bitmap result = Bitmap.createBitmap(right - left, bottom - top,
        Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(result);
    canvas.drawColor(Color.WHITE);
    // A null source rect draws the whole bitmap scaled into the destination rect, and anything
    // outside the result bitmap is clipped away.
    canvas.drawBitmap(source, null, new Rect(dstLeft - left, dstTop - top,
        dstRight - left, dstBottom - top), paint);
    Intrinsics.checkNotNullExpressionValue(result, "bitmap");
    return result;
  }

  @Override public boolean isDone() { return false; }
  @Override public void close() { }

  final Bitmap source;
  final int dstLeft;
  final int dstTop;
  final int dstRight;
  final int dstBottom;
  final Paint paint;

  TestPageRenderer(Bitmap source, int dstLeft, int dstTop, int dstRight,
      int dstBottom, Paint paint) {
    this.source = source;
    this.dstLeft = dstLeft;
    this.dstTop = dstTop;
    this.dstRight = dstRight;
    this.dstBottom = dstBottom;
    this.paint = paint;
  }
};
