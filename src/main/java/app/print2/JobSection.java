/*
 * Prints an external IJob. Page count and region rendering are taken directly from the job. The
 * paper and resolution passed to createJob are null-checked but not given to the job. There are no
 * paper options, and close does nothing on both the PageSource and the page.
 */
package app.print2;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.print.PrintJobFactory;
import app.print.model.PaperSize;
import app.print.model.Resolution;

import com.torrofen.intentapi.IJob;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class JobSection extends PaperOptions {

    private final IJob job;

    private final List<PaperOption> options;

    @Override
    public String getName() {
        return "ijob";
    }

    public JobSection(IJob job) {
        Intrinsics.checkNotNullParameter(job, "job");
        this.job = job;
        this.options = CollectionsKt.emptyList();
    }

    @Override
    public PrintJobFactory.PageSource createJob(PaperSize paper, Resolution printoutMode) {
        Intrinsics.checkNotNullParameter(paper, "paper");
        Intrinsics.checkNotNullParameter(printoutMode, "printoutMode");

        // A new PageSource is returned per call; each page it gives out only keeps the section and
        // the page index.
        return new PrintJobFactory.PageSource() {
            @Override
            public int getPageCount() {
                return JobSection.this.getJob().getTotalPages();
            }

            @Override
            public PrintJobFactory.Page getPage(int pageIndex) {
                return new JobPageRenderer(JobSection.this, pageIndex);
            }

            @Override
            public void close() {

            }
        };
    }

    @Override
    public List<PaperOption> getOptions() {
        return options;
    }

    public final IJob getJob() {
        return this.job;
    }

    public static final class JobPageRenderer implements PrintJobFactory.Page {

        private final JobSection section;
        private final int pageIndex;

        JobPageRenderer(JobSection section, int pageIndex) {
            this.section = section;
            this.pageIndex = pageIndex;
        }

        @Override
        public Bitmap renderRegion(int left, int top, int right, int bottom) {
            // The region is forwarded unchanged with the page index; the job returns the bitmap.
            Bitmap bitmap = this.section.getJob().renderPageFragment(this.pageIndex, new Rect(left, top, right, bottom));
            Intrinsics.checkNotNullExpressionValue(bitmap, "job.renderPageFragment(i…eft, top, right, bottom))");
            return bitmap;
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
