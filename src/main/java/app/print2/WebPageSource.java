/*
 * Stacks a list of image files end to end vertically and paginates them onto paper. createJob
 * reads each image's bounds, keeps cumulative heights and the width of the last file, and decides
 * rotation from the orientation option. It computes the target area from the content-area and
 * margin options and scales the stack so its width fills that area. Pages are counted by ceiling
 * division, and all values passed to WebPage are in output pixels; its renderers decode the images
 * later through getFiles.
 */
package app.print2;

import android.graphics.BitmapFactory;
import android.graphics.Paint;

import kotlin.jvm.internal.Intrinsics;
import app.print.PrintJobFactory;
import app.print.UnitConverter;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class WebPageSource extends PaperOptions {
    /**
     * Paths in stacking order; WebPageRenderer indexes this array by the same positions as the
     * height list.
     */
    private final String[] files;

    public WebPageSource(String[] files) {
        super();
        Intrinsics.checkNotNullParameter(files, "files");
        this.files = files;
    }

    @Override public List<PaperOption> getOptions() {
        return options;
    }

    private final List<PaperOption> options;
    private final PaperOption orientationOption;
    private final PaperOption marginOption;
    private final PaperOption contentAreaOption;
    {
        // Each option lists its allowed value ids followed by its default.
        orientationOption = new PaperOption("orientation", new String[] {
            "orientation_auto", "orientation_portrait",
            "orientation_landscape"}, "orientation_auto");
        marginOption = new PaperOption("margin", new String[] {
                "margin_zero", "margin_quarter", "margin_third",
                "margin_half"},
            "margin_zero");
        contentAreaOption = new PaperOption("content_area", new String[] {
            "content_area_paper_fully", "content_area_paper_content_area" },
            "content_area_paper_fully");
        options = CollectionsKt.listOf(orientationOption, marginOption,
            contentAreaOption);
    }

    @Override public String getName() { return "web"; }

    @Override public final PrintJobFactory.PageSource createJob(PaperSize paper,
        Resolution printoutMode) {
        Intrinsics.checkNotNullParameter(paper, "paper");
        Intrinsics.checkNotNullParameter(printoutMode, "printoutMode");
        // The whole paper width in output pixels, which the renderer needs to remap regions when
        // rotated.
        final int paperWidth = UnitConverter.toPoints(paper.width,
            printoutMode.hResolution);
        int[] imageHeights = new int[files.length];
        int imageWidth;
        {
            // One options object is reused for every file, so outHeight and outWidth are read
            // right after each decode.
            final BitmapFactory.Options options = helpers.createBoundsOptions();
            int i = 0;
            for (String file : files) {
                try (FileInputStream in = new FileInputStream(file)) {
                    BitmapFactory.decodeStream(in, null,
                        options);
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
                // cumulative sum of all bitmap heights
                imageHeights[i] = (i > 0 ? imageHeights[i - 1] : 0) +
                    options.outHeight;
                i++;
            }
            // Only the last file's width is kept, and it is used as the width of the whole stack.
            imageWidth = options.outWidth;
        }
        final boolean portrait;
        {
            // The cumulative maximum is the total stacked height; an empty file list makes
            // maxOrThrow throw.
            int imageHeight = ArraysKt.maxOrThrow(imageHeights);
            final String orientation = orientationOption.getValue();
            switch (orientation) {
            case "orientation_auto":
                // Rotates when the paper's orientation differs from the content's shape, so
                // portrait paper with wide content is rotated and portrait paper with tall content
                // is not.
                portrait = paper.portrait != (imageHeight > imageWidth);
                break;
            case "orientation_portrait":
                portrait = !paper.portrait;
                break;
            case "orientation_landscape":
                portrait = paper.portrait;
                break;
            default:
                portrait = false;
                break;
            }
        }
        // Margin per side in paper units; an unknown value gives 0.
        final int margin = PaperOptions.PaperOption.lookup.resolveMarginSize(
            marginOption.getValue());
        final int left;
        {
            final String option =contentAreaOption.getValue();
            if (Intrinsics.areEqual(option, "content_area_paper_content_area"))
                left = portrait ? paper.imageArea.top : paper.imageArea.left;
            else {
                // The comparison result is discarded, so "fully" and any other value both start at
                // 0.
                Intrinsics.areEqual(option, "content_area_paper_fully");
                left = 0;
            }
        }
        final int top;
        {
            final String option =contentAreaOption.getValue();
            if (Intrinsics.areEqual(option, "content_area_paper_content_area"))
                top = portrait ? (paper.width - paper.imageArea.right) :
                  paper.imageArea.top;
            else {
                Intrinsics.areEqual(option, "content_area_paper_fully");
                top = 0;
            }
        }
        final int targetWidth;
        {
            final String option = contentAreaOption.getValue();
            if (Intrinsics.areEqual(option, "content_area_paper_content_area"))
                targetWidth = portrait ? paper.imageArea.height() :
                  paper.imageArea.width();
            else {
                // An unrecognised value leaves a target width of 0.
                if (Intrinsics.areEqual(option, "content_area_paper_fully"))
                    targetWidth = portrait ? paper.height : paper.width;
                else
                    targetWidth = 0;
            }
        }
        final int targetHeight;
        {
            final String option = contentAreaOption.getValue();
            if (Intrinsics.areEqual(option, "content_area_paper_content_area"))
                targetHeight = portrait ? paper.imageArea.width() :
                  paper.imageArea.height();
            else {
                if (Intrinsics.areEqual(option, "content_area_paper_fully"))
                    targetHeight = portrait ? paper.width : paper.height;
                else
                    targetHeight = 0;
            }
        }
        // The margin is applied on every side, so it is subtracted twice from each dimension.
        final int dstLeft = left + margin;
        final int dstTop = top + margin;
        final int dstWidth = targetWidth - 2 * margin;
        final int dstHeight = targetHeight - 2 * margin;
        // With dstWidth 2000 and imageWidth 1000 the factor is 2.0, turning cumulative heights
        // [300, 800] into [600, 1600].
        float factor = (float)dstWidth / imageWidth;
        // scale the cumulative heights so the images fit the target width
        final List<Integer> pointHeights = new ArrayList<>(imageHeights.length);
        for (int h : imageHeights)
            pointHeights.add((int)(h * factor));
        // Ceiling division: 1600 with dstHeight 700 gives (1600 + 699) / 700 = 3 pages; a
        // dstHeight of 0 throws ArithmeticException.
        int numPages = (CollectionsKt.last(pointHeights) + dstHeight - 1) /
            dstHeight;
        final Paint paint = helpers.createPaint();
        // the resolutions swap when the page is rotated
        final int hResolution = portrait ? printoutMode.vResolution :
          printoutMode.hResolution;
        final int vResolution = portrait ? printoutMode.hResolution :
          printoutMode.vResolution;
        // cumulative heights in output pixels
        final List<Integer> scaledHeights = new ArrayList<>(pointHeights.size());
        for (int h : pointHeights)
            scaledHeights.add(h * vResolution / 72);
        // The scales convert source pixels to output pixels; factor 2 at 360 gives 2 * 360 / 72 =
        // 10.
        return new WebPage(numPages, portrait, paperWidth, scaledHeights,
            UnitConverter.toPoints(dstHeight, vResolution),
            UnitConverter.toPoints(dstLeft, hResolution),
            UnitConverter.toPoints(dstTop, vResolution),
            UnitConverter.toPoints(dstWidth, hResolution), factor * hResolution
            / 72, factor * vResolution / 72, this, paint);
    }

    /**
     * Returns the array itself, which WebPageRenderer indexes to open each image.
     */
    public final String[] getFiles() { return files; }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
        Throwable thrown) throws T {
        // The unchecked generic cast lets a checked IOException escape without being declared.
        throw (T) thrown;
    }
}
