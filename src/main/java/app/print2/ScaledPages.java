/*
 * Presents a source PageSource as sheets, where each sheet groups pagesPerSheet consecutive source
 * pages. It hands out ScaledPage objects that share the one source and the layout geometry
 * computed by ScaledPrintContent. It owns the source: closing it closes the source, while the
 * pages it creates do not.
 */
package app.print2;

import android.graphics.Paint;

import app.print.PrintJobFactory.Page;
import app.print.PrintJobFactory.PageSource;

public final class ScaledPages implements PageSource {
  
  final PageSource source;
  final ScaledPrintContent owner;
  final int rows;
  final int columns;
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
  
  ScaledPages(PageSource source, ScaledPrintContent owner, int rows, int columns, int slotWidth, int offsetX, int slotHeight, int offsetY, int regionWidth, int regionHeight, int srcX, float scale, int srcY, Paint paint) {
    this.source = source;
    this.owner = owner;
    this.rows = rows;
    this.columns = columns;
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
  @Override public void close() {
    source.close();
  }
  
  /** {@inheritDoc} */
  @Override public int getPageCount() {
    // Rounds up so that a partly filled last sheet still counts: 10 pages at 4 per sheet give (10
    // + 3) / 4 = 3 sheets.
    return (source.getPageCount() + owner.getPagesPerSheet() - 1) / owner.getPagesPerSheet();
  }
  
  /** {@inheritDoc} */
  @Override public Page getPage(int index) {
    // Turns the sheet index into the index of its first source page. That page is opened only to
    // read isDone, which sets the fill order for the whole sheet, and is closed at once.
    index *= owner.getPagesPerSheet();
    Page page = source.getPage(index);
    boolean done = page.isDone();
    page.close();
    return new ScaledPage(rows, columns, index, done, source, slotWidth, offsetX, slotHeight, offsetY, regionWidth, regionHeight, srcX, scale, srcY, paint);
  }
  
}
