/*
 * Page source that holds the layout values computed by WebPageSource.createJob. Each getPage call
 * builds a new WebPageRenderer from those values plus the page index. The page count is fixed at
 * construction, and close does nothing.
 */
package app.print2;

import android.graphics.Paint;

import app.print.PrintJobFactory;

import java.util.List;

public final class WebPage implements PrintJobFactory.PageSource {
    WebPage(int pageCount, boolean portrait, int paperWidth,
        List<Integer> pHeights, int pageHeight, int left, int top, int width,
        float scaleX, float scaleY, WebPageSource owner, Paint paint) {
        this.pageCount = pageCount;
        this.portrait = portrait;
        this.paperWidth = paperWidth;
        // Cumulative heights of the stacked images in output pixels, one entry per file in the
        // owner's file order.
        this.pHeights = pHeights;
        this.pageHeight = pageHeight;
        this.left = left;
        this.top = top;
        this.width = width;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.owner = owner;
        this.paint = paint;
    }

    @Override public int getPageCount() { return pageCount; }

    @Override public PrintJobFactory.Page getPage(int page) {
        // Nothing checks the page index against pageCount; it only selects which vertical slice
        // the renderer shows.
        return new WebPageRenderer(portrait, paperWidth, pHeights, pageHeight,
            page, left, top, width, scaleX, scaleY, owner, paint);
    }

    final int pageCount;
    final boolean portrait;
    final int paperWidth;
    final List<Integer> pHeights;
    final int pageHeight;
    final int left;
    final int top;
    final int width;
    final float scaleX;
    final float scaleY;
    final WebPageSource owner;
    final Paint paint;

    @Override public void close() { }
}
