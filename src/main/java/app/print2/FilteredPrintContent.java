/*
 * Wraps another PrintJobFactory so that only a chosen list of pages is exposed, in the order
 * given. Page i of the wrapped job is page filter[i] of the inner job. For example, filter [2, 0]
 * gives two pages, inner page 2 and then inner page 0, and a repeated index requests that inner
 * page again. The name and the job lifecycle are passed through to the inner factory.
 */
package app.print2;

import app.print.PrintJobFactory;
import app.print.model.PaperSize;
import app.print.model.Resolution;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class FilteredPrintContent implements PrintJobFactory {

    private final PrintJobFactory printContent;
    private final List<Integer> filter;

    @Override
    public PrintJobFactory.PageSource createJob(PaperSize paper, Resolution printoutMode) {
        Intrinsics.checkNotNullParameter(paper, "paper");
        Intrinsics.checkNotNullParameter(printoutMode, "printoutMode");

        // The inner job is created immediately, and close is forwarded to it.
        PageSource pagesRenderer = this.printContent.createJob(paper, printoutMode);
        return new PageSource() {
            @Override
            public void close() {
                pagesRenderer.close();
            }

            @Override
            public int getPageCount() {
                // The count comes from the filter list, not from the inner job's page count.
                return FilteredPrintContent.this.getFilter().size();
            }

            @Override
            public PrintJobFactory.Page getPage(int index) {
                // Translates the filtered index to the inner page index and asks the inner job for
                // that page.
                PrintJobFactory.Page startPageRendering = pagesRenderer.getPage(((Number) FilteredPrintContent.this.getFilter().get(index)).intValue());
                Intrinsics.checkNotNullExpressionValue(startPageRendering, "pagesRenderer.startPageRendering(filter[index])");
                return startPageRendering;
            }
        };
    }

    @Override
    public String getName() {
        String analyticsType = this.printContent.getName();
        Intrinsics.checkNotNullExpressionValue(analyticsType, "printContent.analyticsType");
        return analyticsType;
    }

    public FilteredPrintContent(PrintJobFactory printContent, List<Integer> filter) {
        Intrinsics.checkNotNullParameter(printContent, "printContent");
        Intrinsics.checkNotNullParameter(filter, "filter");
        this.printContent = printContent;
        this.filter = filter;
    }

    public final List<Integer> getFilter() {
        return this.filter;
    }
}
