/*
 * Renders one region of one printed page of images stacked end to end vertically. Page n shows the
 * content slice that starts at n * pageHeight. Each image overlapping the requested region is
 * decoded from its file, and the matching part of it is drawn. In portrait mode the canvas is
 * rotated 90 degrees and the region is remapped, so drawing happens in content coordinates. isDone
 * returns the portrait flag.
 */
package app.print2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import kotlin.jvm.internal.Intrinsics;
import app.print.PrintJobFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public final class WebPageRenderer implements PrintJobFactory.Page {
  @Override public Bitmap renderRegion(int left, int top, int right,
      int bottom) {
    Bitmap result = Bitmap.createBitmap(right - left, bottom - top,
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    // Together with the translate, this maps a content point (x, y) to bitmap point (width - y,
    // x).
    canvas.rotate(portrait ? 90f : 0f);
    canvas.translate(0f, portrait ? -result.getWidth() : 0f);
    // map the requested region into the coordinates of the rotated content
    if (portrait) {
      // Swaps the axes to match the rotation; with paperWidth 1000, region (100, 200, 600, 900)
      // becomes (200, 400, 900, 900), a content region 700 wide and 500 high for the 500 by 700
      // bitmap.
      final int rotatedLeft = top;
      top = paperWidth - right;
      right = bottom;
      bottom = paperWidth - left;
      left = rotatedLeft;
    }
    canvas.drawColor(Color.WHITE);
    final List<Integer> pHeights = this.pHeights;
    final int pageHeight = this.pageHeight;
    final int page = this.page;
    final int left_pdf = this.left;
    final int top_pdf = this.top;
    final int width = this.width;
    final float scaleX = this.scaleX;
    final float scaleY = this.scaleY;
    final WebPageSource owner = this.owner;
    Paint paint = this.paint;
    int i = 0;
    for (final int cumHeight : pHeights) {
      // Recovers each image's own height from the cumulative list; [300, 800] gives 300 and then
      // 500.
      final int height = cumHeight -
          (i > 0 ? pHeights.get(i - 1) : 0);
      final int cumOffset = pageHeight * page;
      // The image's top edge on this page; with pageHeight 600 on page 1, an image that starts at
      // 300 lands 300 above top_pdf.
      final int topImageOffset = cumHeight - height - cumOffset + top_pdf;
      // Skips images that lie wholly above or below the region, and everything when the content
      // column misses the region horizontally.
      if (!(topImageOffset > bottom || topImageOffset + height < top ||
          !( left_pdf <= right && left_pdf + width >= left))) {
        final int dstLeft = Math.max(Math.max(left_pdf, left), left_pdf);
        final int dstTop = Math.max(Math.max(top_pdf, top), topImageOffset);
        final int dstRight = Math.min(Math.min(left_pdf + width, right),
            left_pdf + width);
        // Clipping at top_pdf + pageHeight keeps the next page's content off this page.
        final int dstBottom = Math.min(Math.min(top_pdf + pageHeight, bottom),
            topImageOffset + height);
        Bitmap img;
        // File i pairs with entry i of pHeights, and only overlapping images are decoded, again on
        // every call.
        try (FileInputStream in = new FileInputStream(owner.getFiles()[i])) {
          img = BitmapFactory.decodeStream(in, null,
            PaperOptions.helpers.createDecodeOptions());
        } catch (IOException e) {
          throw sneakyThrow(e);
        }
        Intrinsics.checkNotNull(img);
        // Destination offsets are divided by the scale to get source pixels; the top is clamped at
        // 0 and the bottom at the image height to absorb rounding.
        final Rect src = new Rect((int)((dstLeft - left_pdf)/scaleX),
            Math.max((int)((dstTop - topImageOffset)/scaleY), 0),
            (int)((dstRight - left_pdf)/scaleX),
            Math.min((int)((dstBottom - topImageOffset)/scaleY),
                img.getHeight()));
        // Shifts the clipped rect from content coordinates into bitmap coordinates.
        canvas.drawBitmap(img, src, new Rect(dstLeft - left, dstTop - top,
            dstRight - left, dstBottom - top), paint);
      }
      ++i;
    }
    Intrinsics.checkNotNullExpressionValue(result, "bitmap");
    return result;
  }

  /**
   * Returns the portrait flag rather than any rendering progress.
   */
  @Override public boolean isDone() { return portrait; }
  @Override public void close() { }

  final boolean portrait;
  final int paperWidth;
  final List<Integer> pHeights;
  final int pageHeight;
  final int page;
  final int left;
  final int top;
  final int width;
  final float scaleX;
  final float scaleY;
  final WebPageSource owner;
  final Paint paint;

  WebPageRenderer(boolean portrait, int paperWidth, List<Integer> pHeights,
      int pageHeight, int page, int left, int top, int width, float scaleX,
      float scaleY, WebPageSource owner, Paint paint) {
    this.portrait = portrait;
    this.paperWidth = paperWidth;
    this.pHeights = pHeights;
    this.pageHeight = pageHeight;
    this.page = page;
    this.left = left;
    this.top = top;
    this.width = width;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.owner = owner;
    this.paint = paint;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(
      Throwable thrown) throws T {
    throw (T) thrown;
  }
};
