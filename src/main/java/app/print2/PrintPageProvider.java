/*
 * Serves laid-out PageContent pages to the print job: the page count is the list size, and getPage
 * renders the requested page afresh on every call into a new full-page Picture, then wraps it in a
 * PageImage with the landscape flag and page height.
 */
package app.print2;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;

import app.print.PrintJobFactory;

import java.util.List;

public final class PrintPageProvider implements PrintJobFactory.PageSource {

    final List<PrintLayout.PageContent> pages;

    final int pageWidthPx;

    final int pageHeightPx;

    final int dpi;

    final int left;

    final int top;

    final int right;

    final int bottom;

    final boolean landscape;

    PrintPageProvider(List<PrintLayout.PageContent> pages, int pageWidthPx, int pageHeightPx, int dpi, int left, int top, int right, int bottom, boolean landscape) {
        this.pages = pages;
        this.pageWidthPx = pageWidthPx;
        this.pageHeightPx = pageHeightPx;
        this.dpi = dpi;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.landscape = landscape;
    }

    @Override
    public int getPageCount() {
        return pages.size();
    }

    @Override
    public PrintJobFactory.Page getPage(int index) {
        Picture pagePicture = new Picture();
        Canvas pictureCanvas = pagePicture.beginRecording(pageWidthPx, pageHeightPx);
        // The Rect stretches the rendered page, sized from the layout area at dpi, into the
        // content bounds left, top, right, bottom, leaving the rest of the page empty.
        pictureCanvas.drawPicture(pages.get(index).render(dpi), new Rect(left, top, right, bottom));
        pagePicture.endRecording();
        return new PageImage(landscape, pageHeightPx, pagePicture);
    }

    @Override
    public void close() {
    }
}
