/*
 * Prints an external IDocument. createJob first passes the paper size and resolution to the
 * document through initDeviceContext, wrapped in a PrinterContext2. Page count and region
 * rendering are then taken from the document. The returned PageSource holds no resources, so close
 * and the page's close do nothing, and no paper options are offered.
 */
package app.print2;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.print.PrintJobFactory;
import app.print.model.PaperSize;
import app.print.model.Resolution;

import com.torrofen.intentapi.IDocument;
import com.torrofen.intentapi.IPrinterContext;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class IDocumentSection extends PaperOptions {

    private final IDocument document;

    private final List<PaperOption> options;

    public IDocumentSection(IDocument document) {
        Intrinsics.checkNotNullParameter(document, "document");
        this.document = document;
        this.options = CollectionsKt.emptyList();
    }

    @Override
    public PrintJobFactory.PageSource createJob(PaperSize paper, Resolution printoutMode) {
        Intrinsics.checkNotNullParameter(paper, "paper");
        Intrinsics.checkNotNullParameter(printoutMode, "printoutMode");

        // Runs before the PageSource is handed out, so the document has its device context before
        // any page count or rendering is requested.
        IDocumentSection.this.document.initDeviceContext(new PrinterContext2(paper, printoutMode), 0, 0);
        return new PrintJobFactory.PageSource() {
            @Override
            public int getPageCount() {
                return IDocumentSection.this.getDocument().getTotalPages();
            }

            @Override
            public PrintJobFactory.Page getPage(int pageIndex) {
                return new IDocumentPageRenderer(IDocumentSection.this, pageIndex);
            }

            @Override
            public void close() {

            }
        };
    }

    @Override
    public String getName() {
        return "idocument";
    }

    public final IDocument getDocument() {
        return this.document;
    }

    @Override
    public List<PaperOption> getOptions() {
        return options;
    }

    /**
     * Exposes the paper's size, image area and the job's resolutions through IPrinterContext. Each
     * getter reads the held objects at call time.
     */
    public static final class PrinterContext2 extends IPrinterContext.Stub {

        private final PaperSize paper;
        private final Resolution printoutMode;

        PrinterContext2(PaperSize paper, Resolution printoutMode) {
            this.paper = paper;
            this.printoutMode = printoutMode;
        }

        @Override
        public int getHResolution() {
            return this.printoutMode.hResolution;
        }

        @Override
        public Rect getImageArea() {
            Rect imageArea = this.paper.imageArea;
            Intrinsics.checkNotNullExpressionValue(imageArea, "paper.contentArea");
            return imageArea;
        }

        @Override
        public int getPaperHeight() {
            return this.paper.height;
        }

        @Override
        public int getPaperWidth() {
            return this.paper.width;
        }

        @Override
        public int getVResolution() {
            return this.printoutMode.vResolution;
        }

    }

    public static final class IDocumentPageRenderer implements PrintJobFactory.Page {

        private final IDocumentSection section;
        private final int pageIndex;

        IDocumentPageRenderer(IDocumentSection section, int pageIndex) {
            this.section = section;
            this.pageIndex = pageIndex;
        }

        @Override
        public Bitmap renderRegion(int left, int top, int right, int bottom) {
            // The region rectangle is passed to the document unchanged, together with the page
            // index fixed when this renderer was created.
            Bitmap bitmap = this.section.getDocument().renderPageFragment(this.pageIndex, new Rect(left, top, right, bottom));
            Intrinsics.checkNotNullExpressionValue(bitmap, "document.renderPageFragm\u2026eft, top, right, bottom))");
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
