/*
 * Offers a one-page job with no options that prints the bundled test_page.png image. Each getPage
 * call decodes the asset again and treats it as a 300 dpi image, converting it to the print
 * resolution. It then shrinks the image, never enlarging it, to fit the paper's image area, and
 * hands it with its placement at the image area's top-left corner to TestPageRenderer. One Paint
 * is created per job and shared by its pages.
 */
package app.print2;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import kotlin.jvm.internal.Intrinsics;
import app.print.PrintJobFactory;
import app.print.UnitConverter;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import kotlin.collections.CollectionsKt;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** prints the bundled test page image inside the paper's image area **/
public final class TestPageSource extends PaperOptions {
    private final AssetManager assets;

    public TestPageSource(Context context) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        // Keeps the AssetManager of the application context rather than one reached through the
        // given context.
        assets = context.getApplicationContext().getAssets();
    }

    @Override public List<PaperOption> getOptions() { return options; }

    private final List<PaperOption> options;
    {
        // The test page exposes no paper options.
        options = CollectionsKt.emptyList();
    }

    @Override public String getName() { return "test"; }

    @Override public final PrintJobFactory.PageSource createJob(final PaperSize paper,
        final Resolution printoutMode) {
        Intrinsics.checkNotNullParameter(paper, "paper");
        Intrinsics.checkNotNullParameter(printoutMode, "printoutMode");
        final Paint paint = helpers.createPaint();
        return new PrintJobFactory.PageSource() {
            @Override public int getPageCount() { return 1; }
            @Override public void close() { }

            @Override public PrintJobFactory.Page getPage(int page) {
                Bitmap source;
                // Decodes the asset on every getPage call, and an IOException is rethrown
                // unchecked through sneakyThrow.
                try (InputStream in = assets.open("test_page.png")) {
                    source = BitmapFactory.decodeStream(in, null, helpers.createDecodeOptions());
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
                Intrinsics.checkNotNull(source);
                // Treats the image as 300 dpi, so a 600 px wide image at an hResolution of 600
                // becomes 1200 px.
                final int srcW = source.getWidth() * printoutMode.hResolution /
                    300;
                final int srcH = source.getHeight() * printoutMode.vResolution/
                    300;
                float dstW = Math.min(srcW, UnitConverter.toPoints(paper.imageArea.width(), printoutMode.hResolution));
                float dstH = Math.min(srcH, UnitConverter.toPoints(paper.imageArea.height(), printoutMode.vResolution));
                // The factor is at most 1 because dstW and dstH never exceed srcW and srcH. Taking
                // the smaller axis keeps the aspect ratio: with srcW 1200 and an image area 960 px
                // wide, dstW is 960 and the factor is 0.8.
                final float factor = Math.min(dstW/srcW, dstH/srcH);
                // The image's top-left corner sits at the image area's origin, converted with the
                // same resolution as each axis.
                final int left = UnitConverter.toPoints(paper.imageArea.left, printoutMode.hResolution);
                final int top = UnitConverter.toPoints(paper.imageArea.top, printoutMode.vResolution);
                return new TestPageRenderer(source, left, top, left + (int)(srcW * factor),
                    top + (int)(srcH * factor), paint);
            }
        };
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
        Throwable thrown) throws T {
        // The generic cast is unchecked, so the original checked exception propagates unchanged,
        // and the declared return type lets callers write throw.
        throw (T) thrown;
    }
}
