/*
 * Contract for building a paged job from a paper size and resolution. createJob returns a
 * PageSource whose pages are fetched by number and rendered region by region into Bitmaps, and
 * Page and PageSource both expose close.
 */
package app.print;

import android.graphics.Bitmap;

import app.print.model.PaperSize;
import app.print.model.Resolution;

public interface PrintJobFactory {

    public interface Page {
        void close();

        boolean isDone();

        /**
         * The region is an x, y offset plus a width and height within the page.
         */
        Bitmap renderRegion(int x, int y, int width, int height);
    }

    public interface PageSource {
        void close();

        Page getPage(int pageNumber);

        int getPageCount();
    }

    PageSource createJob(PaperSize paperSize, Resolution resolution);

    String getName();
}
