/*
 * Turns a file opened through a Renderer into printable pages, with three user options: content
 * size, orientation and content area. createJob opens the renderer and returns a PageSource. Each
 * getPage call sets the current page on that one shared renderer, decides whether to rotate the
 * page against the paper, works out the target box and scale in points, and returns a
 * DocumentPageRenderer. That object draws requested regions into bitmaps, rotated 90 degrees when
 * remapped. Region rendering does not name a page; it uses whichever page was last set, so one
 * page's regions and closePage should finish before the next getPage. Closing the PageSource
 * closes the renderer.
 */
package app.print2;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import app.print.PrintJobFactory;
import app.print.UnitConverter;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.render.Renderer;

import java.io.File;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class DocumentSection extends PaperOptions {

    private final Renderer renderer;
    private final File file;
    private final PaperOption contentSizeOption;
    private final PaperOption orientationOption;
    private final PaperOption contentAreaOption;
    private final List<PaperOption> options;

    @Override
    public String getName() {
        return "document";
    }

    public DocumentSection(Renderer renderer, File file) {
        Intrinsics.checkNotNullParameter(renderer, "renderer");
        Intrinsics.checkNotNullParameter(file, "file");
        this.renderer = renderer;
        this.file = file;

        // Choices and default are fixed at construction from renderer.isRendering(). When it is
        // true, "content_size_auto" is offered and is the default; when false, only original and
        // fit are offered and fit is the default.
        this.contentSizeOption = new PaperOption(
			"content_size",
			(String[])(renderer.isRendering() ? new String[]{"content_size_auto", "content_size_original", "content_size_fit"} : new String[]{"content_size_original", "content_size_fit"}),
			(String)(!renderer.isRendering() ? "content_size_fit" : "content_size_auto")
		);

        this.orientationOption = new PaperOption(
			"orientation",
			new String[]{"orientation_auto", "orientation_portrait", "orientation_landscape"},
			"orientation_auto"
		);

        this.contentAreaOption = new PaperOption(
        	"content_area",
            new String[]{"content_area_paper_fully", "content_area_paper_content_area"},
            "content_area_paper_fully"
        );

        // Options are listed in this order, content size then orientation then content area, and
        // getOptions returns this list.
        this.options = CollectionsKt.listOf(this.contentSizeOption, this.orientationOption, this.contentAreaOption);
    }

    public final Renderer getRenderer() {
        return this.renderer;
    }

    public final PaperOption getOrientationOption() {
        return this.orientationOption;
    }

    @Override
    public PrintJobFactory.PageSource createJob(PaperSize paper, Resolution printoutMode) {
        Intrinsics.checkNotNullParameter(paper, "paper");
        Intrinsics.checkNotNullParameter(printoutMode, "printoutMode");
        // Opens the file on every createJob call; the returned PageSource's close is what closes
        // it.
        this.renderer.open(this.file);

        // Paper width converted with the horizontal resolution. It is passed on as paperWidth and
        // used in landscape to measure y from the right paper edge.
        int desiredWidthPts = UnitConverter.toPoints(paper.width, printoutMode.hResolution);

        return new PrintJobFactory.PageSource() {
            @Override
            public void close() {
                DocumentSection.this.getRenderer().close();
            }

            @Override
            public int getPageCount() {
                return DocumentSection.this.getRenderer().getPageCount();
            }

            @Override
            public PrintJobFactory.Page getPage(int pageIndex) {
            	DocumentSection.this.getRenderer().setPage(pageIndex);

                boolean isLandscapeRemapping;
                float scale, widthResRatio, heightResRatio;
                int xOffsetPts, yOffsetPts, trueWidthPts, trueHeightPts;
                int resHorizontal, resVertical;

                // True when the document page is taller than it is wide.
                boolean landscapePreliminary = DocumentSection.this.getRenderer().getPageHeight() > DocumentSection.this.getRenderer().getPageWidth();
                String orientationValue = DocumentSection.this.getOrientationOption().getValue();
                // Chooses the value by hash and then confirms it with equals. "auto" remaps when
                // paper.portrait differs from the tall flag, for example a wide page on portrait
                // paper. "portrait" remaps wide pages, "landscape" remaps tall pages, and any
                // other value never remaps.
                switch (orientationValue.hashCode()) {
                    case 1622590142:
                        isLandscapeRemapping = orientationValue.equals("orientation_auto") ? paper.portrait != landscapePreliminary : false;
                        break;
                    case -1546026710:
                        isLandscapeRemapping = orientationValue.equals("orientation_portrait") ? !landscapePreliminary : false;
                        break;
                    case -383983860:
                        isLandscapeRemapping = orientationValue.equals("orientation_landscape") ? landscapePreliminary : false;
                        break;
                    default:
                        isLandscapeRemapping = false;
                }
                
                // When remapped the page is drawn rotated, so the horizontal and vertical
                // resolutions swap axes.
                resHorizontal = isLandscapeRemapping ? printoutMode.vResolution : printoutMode.hResolution;
                resVertical = isLandscapeRemapping ? printoutMode.hResolution : printoutMode.vResolution;

				String contentAreaValue = DocumentSection.getContentAreaOption(DocumentSection.this).getValue();

                if (Intrinsics.areEqual(contentAreaValue, "content_area_paper_content_area")) {
                    // In remapped coordinates, x starts at the image area's top edge and y is
                    // measured from the right edge of the paper width, which matches the 90-degree
                    // turn applied in renderRegion.
                    xOffsetPts = UnitConverter.toPoints(isLandscapeRemapping ? paper.imageArea.top : paper.imageArea.left, resHorizontal);
                    yOffsetPts = UnitConverter.toPoints(isLandscapeRemapping ? paper.width - paper.imageArea.right : paper.imageArea.top, resVertical);
                    trueWidthPts = UnitConverter.toPoints(isLandscapeRemapping ? paper.imageArea.height() : paper.imageArea.width(), resHorizontal);
                    trueHeightPts = UnitConverter.toPoints(isLandscapeRemapping ? paper.imageArea.width() : paper.imageArea.height(), resVertical);
                } else {
                    if (Intrinsics.areEqual(contentAreaValue, "content_area_paper_fully")) {
                        trueWidthPts = UnitConverter.toPoints(isLandscapeRemapping ? paper.height : paper.width, resHorizontal);
                        trueHeightPts = UnitConverter.toPoints(isLandscapeRemapping ? paper.width : paper.height, resVertical);
                    } else {
                        // An unknown content-area value gives a zero box, so both ratios become 0
                        // and the "fit" or ready "auto" scale is 0.
                        trueWidthPts = 0;
                        trueHeightPts = 0;
                    }
                    xOffsetPts = 0;
                    yOffsetPts = 0;
                }

                int imageWidthPts = UnitConverter.toPoints(DocumentSection.this.getRenderer().getPageWidth(), resHorizontal);
                int imageHeightPts = UnitConverter.toPoints(DocumentSection.this.getRenderer().getPageHeight(), resVertical);
                // Ratios of target box to page size. For example, box 600x800 with a page of
                // 300x500 gives 2.0 and 1.6.
                widthResRatio = (float) trueWidthPts / imageWidthPts;
                heightResRatio = (float) trueHeightPts / imageHeightPts;
                String contentSizeValue = DocumentSection.getContentSizeOption(DocumentSection.this).getValue();

                // "auto" acts like "fit" once the renderer reports isReady, and otherwise uses
                // 1.0. "original" is 1.0, and any other value is 0.
                switch (contentSizeValue.hashCode()) {
                    case -1724695833: //auto
                        scale = contentSizeValue.equals("content_size_auto") ? (DocumentSection.this.getRenderer().isReady() ? Math.min(widthResRatio, heightResRatio) : 1.0f) : 0.0f;
                        break;
                    case 39226121: // original
                        scale = contentSizeValue.equals("content_size_original") ? 1.0f : 0.0f;
                        break;
                    case 1052747737: // fit
                        // Fit takes the smaller ratio so both sides fit. In the example, 1.6
                        // scales 300x500 to 480x800.
                        scale = contentSizeValue.equals("content_size_fit") ? Math.min(widthResRatio, heightResRatio) : 0.0f;
                        break;
                    default:
                        scale = 0.0f;
                }

                // Truncated toward zero, so the scaled size can be up to one point short.
                int scaledImageWidth = (int) (imageWidthPts * scale);
                int scaledImageHeight = (int) (imageHeightPts * scale);

                // desiredWidthPts is the argument that fills the paperWidth parameter.
                return new DocumentPageRenderer(isLandscapeRemapping, xOffsetPts, desiredWidthPts, yOffsetPts, DocumentSection.this, scaledImageWidth, scaledImageHeight);
            }
        };
    }

    @Override
    public List<PaperOption> getOptions() {
        return this.options;
    }

    /**
     * Geometry for one page, computed in getPage. Drawing goes through the section's shared
     * renderer, so it draws whichever page was last selected with setPage.
     */
    public static final class DocumentPageRenderer implements PrintJobFactory.Page {

        private final boolean landscape;
        private final int offsetX;
        private final int paperWidth;
        private final int offsetY;
        private final DocumentSection section;
        private final int scaledWidth;
        private final int scaledHeight;

        DocumentPageRenderer(boolean landscape, int offsetX, int paperWidth, int offsetY, DocumentSection section, int scaledWidth, int scaledHeight) {
            this.landscape = landscape;
            this.offsetX = offsetX;
            this.paperWidth = paperWidth;
            this.offsetY = offsetY;
            this.section = section;
            this.scaledWidth = scaledWidth;
            this.scaledHeight = scaledHeight;
        }

        @Override
        public boolean isDone() {
            return this.landscape;
        }

        @Override
        public Bitmap renderRegion(int left, int top, int right, int bottom) {
            // Maps the requested paper region back to unrotated page space, minus the content
            // offsets. For example, in landscape with paperWidth 1000, no offsets and a region of
            // (100,50)-(400,250), shiftX is 50, shiftY is 600 and the bitmap is 200x300. Rotating
            // it gives 300x200, which matches the region.
            int shiftX = ((this.landscape ? top : left) - this.offsetX);
            int shiftY = ((this.landscape ? this.paperWidth - right : top) - this.offsetY);
            int resultWidth = this.landscape ? bottom - top : right - left;
            int resultHeight = this.landscape ? right - left : bottom - top;
            Bitmap bitmap = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
            // -1 is opaque white in ARGB, which fills the area the page image does not cover.
            bitmap.eraseColor(-1);
            Renderer renderer = this.section.getRenderer();
            Intrinsics.checkNotNullExpressionValue(bitmap, "bitmap");
            renderer.renderPage(bitmap, shiftX, shiftY, this.scaledWidth, this.scaledHeight);
            if (this.landscape) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                Matrix m = new Matrix();
                Bitmap tmpBitmap;

                // Turning the bitmap 90 degrees brings the landscape-rendered content back into
                // the paper's orientation, swapping width and height.
                m.postRotate(90.0F);
                Unit unit = Unit.INSTANCE;
                tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
                Intrinsics.checkNotNullExpressionValue(tmpBitmap, "createBitmap(bitmap, 0, \u2026                 }, true)");
                return tmpBitmap;
            } else {
                return bitmap;
            }
        }

        @Override
        public void close() {
            // Closes the current page on the shared renderer; the document itself stays open until
            // the PageSource is closed.
            this.section.getRenderer().closePage();
        }
    }

    /**
     * Static accessors so the anonymous PageSource can read the private option fields.
     */
    public static final PaperOption getContentAreaOption(DocumentSection section) {
        return section.contentAreaOption;
    }

    public static final PaperOption getContentSizeOption(DocumentSection section) {
        return section.contentSizeOption;
    }
}
