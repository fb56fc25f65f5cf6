/*
 * Prints pages from an IPrintPage, with the page count supplied by the caller rather than asked
 * from the source. Each page keeps its index and forwards region requests to getPage with that
 * index and the region rectangle. No paper options are offered and nothing needs closing, and the
 * paper and resolution given to createJob are only null-checked.
 */
package app.print2;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.print.PrintJobFactory;
import app.print.model.PaperSize;
import app.print.model.Resolution;

import com.torrofen.printingsdk.IPrintPage;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class PrintPageSection extends PaperOptions {

    private final IPrintPage printPage;
    private final int pageCount;
    private final List<PaperOption> options;

    @Override
    public String getName() {
        return "iprintpage";
    }

    /**
     * pageCount is stored without checks and reported as is, so the caller must keep it in line
     * with what printPage can render.
     */
    public PrintPageSection(IPrintPage printPage, int pageCount) {
        Intrinsics.checkNotNullParameter(printPage, "printPage");
        this.printPage = printPage;
        this.pageCount = pageCount;
        this.options = CollectionsKt.emptyList();
    }

    @Override
    public PrintJobFactory.PageSource createJob(PaperSize paper, Resolution printoutMode) {
        Intrinsics.checkNotNullParameter(paper, "paper");
        Intrinsics.checkNotNullParameter(printoutMode, "printoutMode");
        return new PrintJobFactory.PageSource() {
            @Override
            public int getPageCount() {
                return PrintPageSection.this.getPageCount();
            }

            @Override
            public PrintJobFactory.Page getPage(int pageIndex) {
                return new PrintPageSection.PrintPageRenderer(PrintPageSection.this, pageIndex);
            }

            @Override
            public void close() {

            }
        };
    }

    @Override
    public List<PaperOption> getOptions() {
        return this.options;
    }

    public final int getPageCount() {
        return this.pageCount;
    }

    public final IPrintPage getPrintPage() {
        return this.printPage;
    }

    public static final class PrintPageRenderer implements PrintJobFactory.Page {
        
        private final PrintPageSection section;
        private final int pageIndex;

        PrintPageRenderer(PrintPageSection section, int pageIndex) {
            this.section = section;
            this.pageIndex = pageIndex;
        }

        @Override
        public Bitmap renderRegion(int left, int top, int right, int bottom) {
            // The page index and region rectangle go to IPrintPage.getPage, whose bitmap is
            // returned as-is.
            Bitmap page = this.section.getPrintPage().getPage(this.pageIndex, new Rect(left, top, right, bottom));
            Intrinsics.checkNotNullExpressionValue(page, "printPage.getPage(index,…eft, top, right, bottom))");
            return page;
        }

        @Override
        public boolean isDone() {
            return false;
        }

        @Override
        public void close() {

        }
    }

}
