/*
 * Lays out a subclass's printable content into pages and hands them to the print system. createJob
 * reads the five paper options and works out rotation, the usable rectangle, the column count and
 * a size scale. It then gives fillPage a PageBuilder sized to that rectangle. PageBuilder keeps a
 * cursor and places text, image, rectangle and rule blocks top to bottom in columns, starting a
 * new PageContent when the last column fills. PageContent stores those items as small value
 * records and replays them into a Picture on demand, and the page list goes to a PrintPageProvider
 * with bounds converted by UnitConverter.toPoints.
 */
package app.print2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.print.PrintJobFactory;
import app.print.UnitConverter;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for printed layouts: a subclass adds content through fillPage, and this class turns the
 * paper size, resolution and chosen options into laid-out pages.
 */
public abstract class PrintLayout extends PaperOptions {

    /**
     * Places content blocks top to bottom in equal-width columns, left to right, and starts a new
     * PageContent once the last column is full. Every size given to an add method is multiplied by
     * scale, and positions are in the same units as width and height. The add methods call advance
     * with a block's height before placing it, so a block moves whole into the next column;
     * addText is the exception, advancing line by line.
     */
    protected static final class PageBuilder {

        /**
         * Width of the content area; cursorX reaching it means the columns on this page are used
         * up.
         */
        private final int width;

        /**
         * Height of one column; a block whose bottom would pass it is moved to the next column.
         */
        private final int height;

        private final int gap;

        private final int columnWidth;

        /**
         * Size factor applied to every font size, image size, spacing and the column gap.
         */
        private final float scale;

        /**
         * Finished pages in order; the page being filled stays in current until build.
         */
        private final List<PageContent> pages;

        /**
         * Left edge of the current column within the page.
         */
        private int cursorX;

        /**
         * Top of the next block within the current column; 0 means the column is still empty,
         * which skipSpace relies on.
         */
        private int cursorY;

        private PageContent current;

        public PageBuilder(int width, int height, int columns, float scale)
        {
            this.width = width;
            this.height = height;
            this.scale = scale;
            // The column gap is 20 units times scale, truncated: 14 at scale 0.7.
            this.gap = (int)(((float)(20)) * scale);
            // Columns share what is left after the gaps; e.g. width 1000, 3 columns and gap 14
            // give (1000 - 28) / 3 = 324, and the integer remainder stays unused at the right.
            this.columnWidth = (width - ((columns - 1) * gap)) / columns;
            this.pages = new ArrayList<>();
            // The first page exists from the start, so the add methods can write to current
            // without a check.
            this.current = new PageContent(width, height);
        }

        // Moves to the next column, or to a new page, when the block does not fit below the cursor
        private final void advance(int h)
        {
            // Only the fit below the cursor is tested: a block taller than height still goes to
            // the top of the next column and runs past its bottom.
            if ((this.cursorY + h) > this.height) {
                this.cursorY = 0;
                this.cursorX += (this.gap + this.columnWidth);
                // With columnWidth 324 and gap 14, cursorX goes 0, 338, 676 and then 1014, which
                // is not below width 1000, so the full page is stored and a fresh one begun.
                if (this.cursorX >= this.width) {
                    this.cursorX = 0;
                    this.pages.add(this.current);
                    this.current = new PageContent(this.width, this.height);
                }
            }
        }

        /**
         * Breaks text into lines that fit width when measured with a Paint of the given size and
         * typeface style, the same size and style the callers store in each TextConfig. Each
         * newline-separated paragraph is filled greedily word by word, splitting on single spaces.
         * A paragraph that yields no text, such as a blank line, adds no line, so blank lines
         * vanish; runs of spaces produce empty words that keep the extra spaces inside a line.
         */
        private final List<String> wrapText(String text, int size, int style, int width)
        {
            Paint paint = PaperOptions.helpers.createPaint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-16777216);
            paint.setTextSize((float)(size));
            paint.setTypeface(Typeface.defaultFromStyle(style));
            List<String> result = new ArrayList<>();
            for (String lineText : StringsKt.split(text, new String[]{"\n"}, false, 0))
            {
                // A local line buffer that shadows the page field of the same name inside this
                // method.
                String current = "";
                for (String word : StringsKt.split(lineText, new String[]{" "}, false, 0))
                {
                    // The separator is appended before measuring, so the fit test counts it; if
                    // the word then moves to a new line, the stored line keeps this trailing
                    // space.
                    if (current.length() > 0) {
                        current = current + " ";
                    }
                    float textWidth = paint.measureText(current + word);
                    float maxWidth = width;
                    if (textWidth <= maxWidth)
                    {
                        current = current + word;
                    } else if (paint.measureText(word) <= maxWidth)
                    {
                        // The word fits on a line of its own, so the current line is stored and
                        // the word starts the next one.
                        result.add(current);
                        current = word;
                    } else
                    {
                        // The word is wider than a line: break it character by character
                        while (word.length() > 0)
                        {
                            // An empty line always takes at least one character, so a single glyph
                            // wider than maxWidth still makes progress instead of looping forever;
                            // when current already holds earlier words, the long word first fills
                            // the space left on that line.
                            while (word.length() > 0 && (current.length() == 0 || paint.measureText(current + StringsKt.first(word)) <= maxWidth))
                            {
                                current = current + StringsKt.first(word);
                                word = StringsKt.drop(word, 1);
                            }
                            // Characters remain, so the full line is stored; the last fragment
                            // stays in current so following words can join it.
                            if (word.length() > 0)
                            {
                                result.add(current);
                                current = "";
                            }
                        }
                    }
                }
                // Flushes the paragraph's last line; a line is never carried across a newline.
                if (current.length() > 0) {
                    result.add(current);
                }
            }
            return result;
        }

        /**
         * Places a bitmap at the column's left edge and the wrapped text to its right, 8 units
         * times scale further in, centring the image on the first text line or that line on the
         * image, whichever is shorter. At scale 0.7, a 40 by 40 image and size 20 with two lines
         * give image 28, text 14, spacing 2, text block 14 + 16 = 30, text offset 14 - 7 = 7 and
         * block height max(28, 37) = 37.
         */
        public final void addImageText(Bitmap bitmap, int imageWidth, int imageHeight, String text, int textSize, int textStyle)
        {
            int scaledImageWidth = (int)(imageWidth * this.scale);
            int scaledImageHeight = (int)(imageHeight * this.scale);
            int scaledTextSize = (int)(textSize * this.scale);
            int textAreaWidth = scaledImageWidth + (int)(8 * this.scale);
            int availableWidth = this.columnWidth - textAreaWidth;
            // Carriage-return pairs become newlines and tabs become spaces before wrapping, since
            // wrapText splits only on those two characters.
            List<String> textLines = wrapText(StringsKt.replace(StringsKt.replace(text, "\r\n", "\n", false), "\t", " ", false), scaledTextSize, textStyle, availableWidth);
            int lineSpacing = (int)(3 * this.scale);
            // Every line but the last adds its size plus lineSpacing; with no lines, from empty
            // text, this is -lineSpacing and the image height alone sets the block.
            int textBlockHeight = scaledTextSize + ((textLines.size() - 1) * (scaledTextSize + lineSpacing));
            int imageOffsetY = scaledImageHeight > scaledTextSize ? 0 : (scaledTextSize / 2) - (scaledImageHeight / 2);

            int textOffsetY = scaledImageHeight > scaledTextSize ? (scaledImageHeight / 2) - (scaledTextSize / 2) : 0;
            int blockHeight = Math.max(imageOffsetY + scaledImageHeight, textOffsetY + textBlockHeight);
            // Moves the cursor first so the image and all its text land in the same column.
            advance(blockHeight);
            // A null bitmap keeps the reserved space empty while the text is still indented past
            // it.
            if (bitmap != null) {
                this.current.getImages().add(new BitmapConfig(this.cursorX, this.cursorY + imageOffsetY, this.cursorX + scaledImageWidth, this.cursorY + imageOffsetY + scaledImageHeight, bitmap));
            }
            for (int i = 0; i < textLines.size(); i++) {
                String lineText = textLines.get(i);
                // Each y is cursorY plus the text offset plus i line pitches plus the text size;
                // Canvas.drawText takes y as the baseline, so each baseline sits at the bottom of
                // its line slot.
                current.getTexts().add(new TextConfig(
                        lineText,
                        scaledTextSize,
                        textStyle,
                        cursorX + textAreaWidth,
                        cursorY + textOffsetY + i * (scaledTextSize + lineSpacing) + scaledTextSize
                ));
            }
            // Only the block height is added; any gap before the next block comes from skipSpace.
            cursorY += blockHeight;
        }

        /**
         * Lays bitmaps out in rows of fixed height 160 times scale, each width following the
         * bitmap's aspect ratio, with 5 times scale between images and between rows; a row wraps
         * when the next image would pass the column width, and each new row may move to another
         * column.
         */
        public final void addImages(List<Bitmap> bitmaps)
        {
            int imageHeight = (int)(160 * this.scale);
            int imageSpacing = (int)(5 * this.scale);
            this.advance(imageHeight);
            int currentRowWidth = 0;

            for (Bitmap bitmap : bitmaps) {
                // Integer width kept in proportion: a 300 by 200 bitmap at scale 0.7 gets height
                // 112 and width 300 * 112 / 200 = 168.
                int scaledImageWidth = bitmap.getWidth() * imageHeight / bitmap.getHeight();
                // The first image of a row is placed even when it is wider than the column, so an
                // oversized image gets its own row and overhangs instead of being dropped.
                if (currentRowWidth > 0 && currentRowWidth + scaledImageWidth > columnWidth) {
                    // Steps down past the finished row and its spacing, then lets advance choose a
                    // column with room for the next row.
                    cursorY += imageHeight + imageSpacing;
                    advance(imageHeight);
                    currentRowWidth = 0;
                }
                current.getImages().add(new BitmapConfig(
                        cursorX + currentRowWidth,
                        cursorY,
                        cursorX + currentRowWidth + scaledImageWidth,
                        cursorY + imageHeight,
                        bitmap
                ));

                // The running width includes the spacing after each image, so the wrap test above
                // already counts the gap before the next one.
                currentRowWidth += scaledImageWidth + imageSpacing;
            }
            // An empty list moves nothing, though the advance above may already have changed
            // column; after the last row the cursor drops by the image height only, without
            // spacing.
            if (currentRowWidth > 0) {
                cursorY += imageHeight;
            }
        }

        /**
         * Same layout and arithmetic as addImageText, with a rectangle filled with color in place
         * of the image; the rectangle is always added, so there is no null case.
         */
        public final void addBoxedText(int color, int rectWidth, int rectHeight, String text, int textSize, int textStyle)
        {
            int scaledRectWidth = (int)(rectWidth * this.scale);
            int scaledRectHeight = (int)(rectHeight * this.scale);
            int scaledTextSize = (int)(textSize * this.scale);
            int textAreaWidth = scaledRectWidth + (int)(8 * this.scale);
            int availableWidth = this.columnWidth - textAreaWidth;
            List<String> textLines = wrapText(StringsKt.replace(StringsKt.replace(text, "\r\n", "\n", false), "\t", " ", false), scaledTextSize, textStyle, availableWidth);
            int lineSpacing = (int)(3 * this.scale);
            int textBlockHeight = scaledTextSize + ((textLines.size() - 1) * (scaledTextSize + lineSpacing));
            int rectOffsetY = scaledRectHeight > scaledTextSize ? 0 : (scaledTextSize / 2) - (scaledRectHeight / 2);
            int textOffsetY = scaledRectHeight > scaledTextSize ? (scaledRectHeight / 2) - (scaledTextSize / 2) : 0;
            int blockHeight = Math.max(rectOffsetY + scaledRectHeight, textOffsetY + textBlockHeight);
            advance(blockHeight);
            current.getRects().add(new RectConfig(
                    cursorX,
                    cursorY + rectOffsetY,
                    cursorX + scaledRectWidth,
                    cursorY + rectOffsetY + scaledRectHeight,
                    color
            ));
            for (int i = 0; i < textLines.size(); i++) {
                String lineText = textLines.get(i);
                current.getTexts().add(new TextConfig(
                        lineText,
                        scaledTextSize,
                        textStyle,
                        cursorX + textAreaWidth,
                        cursorY + textOffsetY + i * (scaledTextSize + lineSpacing) + scaledTextSize
                ));
            }
            cursorY += blockHeight;
        }

        /**
         * Adds scaled vertical space only between blocks: nothing happens at the top of a column,
         * where cursorY is 0, or when the space would reach the column height, so spacing never
         * pushes content into a new column; at scale 0.7, skipSpace(3) adds 2.
         */
        public final void skipSpace(int height)
        {
            if (cursorY <= 0 || (cursorY + (int)(height * scale)) >= this.height)
                return;
            cursorY += (int)(height * scale);
        }

        /**
         * Unlike the other blocks, each wrapped line is advanced on its own, so a long paragraph
         * can continue in the next column or page. The align value is used as the typeface style
         * for both measuring and drawing, and lines are spaced by the font size plus skipSpace(3).
         */
        public final void addText(String text, int textSize, int align)
        {
            int scaledFontSize = (int)(textSize * this.scale);
            List<String> textLines = wrapText(StringsKt.replace(StringsKt.replace(text, "\r\n", "\n", false), "\t", " ", false), scaledFontSize, align, columnWidth);
            for (String lineText : textLines) {
                advance(scaledFontSize);
                current.getTexts().add(new TextConfig(
                        lineText,
                        scaledFontSize,
                        align,
                        cursorX,
                        cursorY + scaledFontSize
                ));
                cursorY += scaledFontSize;
                // Spacing follows every line, including the last, unless the column is nearly
                // full.
                skipSpace(3);
            }
        }

        /**
         * Keeps the whole block in one column and draws a rule across the full column width under
         * it. At scale 1, size 20 and two lines: text height 23 + 20 = 43, block 43 + 5 + 2 = 50,
         * and the rule's centre sits at cursorY + 43 + 5 + 1 = 49, so its 2-unit stroke ends at
         * the block's bottom.
         */
        public final void addUnderlinedText(String text, int textSize, int align)
        {
            int scaledFontSize = (int)(textSize * this.scale);
            List<String> textLines = wrapText(StringsKt.replace(StringsKt.replace(text, "\r\n", "\n", false), "\t", " ", false), scaledFontSize, align, columnWidth);
            int lineSpacing = (int)(3 * this.scale);
            int totalTextHeight = (textLines.size() - 1) * (scaledFontSize + lineSpacing) + scaledFontSize;
            int lineOffset = (int)(5 * this.scale);
            int lineWidth = (int)(2 * this.scale);
            int blockHeight = totalTextHeight + lineOffset + lineWidth;
            advance(blockHeight);
            for (int i = 0; i < textLines.size(); i++)
            {
                String lineText = textLines.get(i);
                current.getTexts().add(new TextConfig(
                        lineText,
                        scaledFontSize,
                        align,
                        cursorX,
                        cursorY + i * (scaledFontSize + lineSpacing) + scaledFontSize
                ));
            }
            int lineY = cursorY + totalTextHeight + lineOffset + lineWidth / 2;
            current.getLines().add(new LineConfig(
                    cursorX,
                    lineY,
                    cursorX + columnWidth,
                    lineY,
                    lineWidth
            ));
            cursorY += blockHeight;
        }

        /**
         * Stores the page in progress unless the cursor is still at its top-left corner, then
         * returns a copy of the page list; a builder that received nothing yields an empty list,
         * and a second call would append the current page again.
         */
        public final List<PageContent> build()
        {
            if (cursorX > 0 || cursorY > 0) {
                pages.add(current);
            }
            return CollectionsKt.toList(this.pages);
        }
    }

    /**
     * Holds one page's items in layout units; the builder fills the lists through the getters,
     * which hand out the live lists. render replays them into a Picture, converting every
     * coordinate, font size and stroke width with UnitConverter.toPoints at the given dpi.
     */
    protected static final class PageContent {

        private final int width;

        private final int height;

        private final List<PrintLayout.TextConfig> texts;

        private final List<PrintLayout.LineConfig> lines;

        private final List<PrintLayout.RectConfig> rects;

        private final List<PrintLayout.BitmapConfig> images;

        public PageContent(int width, int height)
        {
            this.width = width;
            this.height = height;
            this.texts = new ArrayList<>();
            this.lines = new ArrayList<>();
            this.rects = new ArrayList<>();
            this.images = new ArrayList<>();
        }

        public final Picture render(int dpi)
        {
            Picture picture = new Picture();
            // The recording size is the page's width and height converted the same way as the item
            // coordinates below.
            Canvas pictureCanvas = picture.beginRecording(UnitConverter.toPoints(width, dpi), UnitConverter.toPoints(height, dpi));
            Paint paint = PaperOptions.helpers.createPaint();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-16777216);

            // Items are drawn as texts, then lines, rectangles and bitmaps, so where they overlap
            // a rectangle or bitmap covers text, whatever order the builder added them in.
            for (PrintLayout.TextConfig textItem : this.texts) {
                paint.setTextSize(UnitConverter.toPoints(textItem.getSize(), dpi));

                paint.setTypeface(Typeface.defaultFromStyle(textItem.getStyle()));
                pictureCanvas.drawText(textItem.getText(), UnitConverter.toPoints(textItem.getX(), dpi), UnitConverter.toPoints(textItem.getY(), dpi), paint);
            }
            for (PrintLayout.LineConfig lineItem : this.lines){
                float startX = UnitConverter.toPoints(lineItem.getStartX(), dpi),
                        startY = UnitConverter.toPoints(lineItem.getStartY(), dpi),
                        stopX = UnitConverter.toPoints(lineItem.getStopX(), dpi),
                        stopY = UnitConverter.toPoints(lineItem.getStopY(), dpi);
                Paint paint1 = PaperOptions.helpers.createPaint();
                paint1.setStyle(Paint.Style.FILL);
                paint1.setColor(-16777216);
                // The stroke width is converted like the coordinates, so a rule keeps its
                // thickness relative to the text.
                paint1.setStrokeWidth((float) UnitConverter.toPoints(lineItem.getWidth2(), dpi));
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                pictureCanvas.drawLine(startX, startY, stopX, stopY, paint1);
            }
            for (PrintLayout.RectConfig rectItem : this.rects) {
                float left = UnitConverter.toPoints(rectItem.getLeft(), dpi),
                top = UnitConverter.toPoints(rectItem.getTop(), dpi),
                right = UnitConverter.toPoints(rectItem.getRight(), dpi),
                bottom = UnitConverter.toPoints(rectItem.getBottom(), dpi);
                Paint paint1 = PaperOptions.helpers.createPaint();
                paint1.setStyle(Paint.Style.FILL);
                paint1.setColor(rectItem.getColor());
                kotlin.Unit unit1 = kotlin.Unit.INSTANCE;
                pictureCanvas.drawRect(left, top, right, bottom, paint1);
            }
            for (PrintLayout.BitmapConfig bitmapItem : this.images){
                // The whole bitmap is scaled into the converted destination rectangle, so its
                // pixel size does not affect the layout; the null Paint draws it with default
                // settings.
                pictureCanvas.drawBitmap(bitmapItem.getBitmap(), new Rect(0, 0, bitmapItem.getBitmap().getWidth(), bitmapItem.getBitmap().getHeight()), new RectF(UnitConverter.toPoints(bitmapItem.getLeft(), dpi), UnitConverter.toPoints(bitmapItem.getTop(), dpi), UnitConverter.toPoints(bitmapItem.getRight(), dpi), UnitConverter.toPoints(bitmapItem.getBottom(), dpi)), null);
            }
            picture.endRecording();
            return picture;
        }


        public final List<BitmapConfig> getImages()
        {
            return this.images;
        }

        public final List<LineConfig> getLines()
        {
            return this.lines;
        }

        public final List<RectConfig> getRects()
        {
            return this.rects;
        }

        public final List<TextConfig> getTexts()
        {
            return this.texts;
        }

    }

    /**
     * One line of text for a page: x is the left edge, y the baseline and style a Typeface style,
     * all positions in layout units; equality compares all five fields.
     */
    protected static final class TextConfig {

        private final String text;

        private final int size;

        private final int style;

        private final int x;

        private final int y;

        public TextConfig(String str, int i, int i2, int i3, int i4)
        {
            this.text = str;
            this.size = i;
            this.style = i2;
            this.x = i3;
            this.y = i4;
        }

        public final int getSize()
        {
            return this.size;
        }

        public final int getStyle()
        {
            return this.style;
        }

        public final String getText()
        {
            return this.text;
        }

        public final int getX()
        {
            return this.x;
        }

        public final int getY()
        {
            return this.y;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TextConfig)) {
                return false;
            }
            TextConfig other = (TextConfig) obj;
            return Intrinsics.areEqual(this.text, other.text) && this.size == other.size && this.style == other.style && this.x == other.x && this.y == other.y;
        }

        @Override
        public int hashCode()
        {
            // Combines the same fields equals compares with the usual 31 multiplier, so equal
            // records hash alike.
            return (((((((this.text.hashCode() * 31) + Integer.valueOf(this.size).hashCode()) * 31) + Integer.valueOf(this.style).hashCode()) * 31) + Integer.valueOf(this.x).hashCode()) * 31) + Integer.valueOf(this.y).hashCode();
        }

        @Override
        public String toString()
        {
            return "TextConfig(text=" + this.text + ", size=" + this.size + ", style=" + this.style + ", x=" + this.x + ", y=" + this.y + ")";
        }

    }

    /**
     * A straight rule from start to stop point with its stroke width, which is read back through
     * getWidth2; equality covers all five fields.
     */
    protected static final class LineConfig {
        private final int startX;

        private final int startY;

        private final int stopX;

        private final int stopY;

        private final int width;

        public LineConfig(int startX, int startY, int stopX, int stopY, int width)
        {
            this.startX = startX;
            this.startY = startY;
            this.stopX = stopX;
            this.stopY = stopY;
            this.width = width;
        }

        public final int getStartX()
        {
            return this.startX;
        }

        public final int getStartY()
        {
            return this.startY;
        }

        public final int getStopX()
        {
            return this.stopX;
        }

        public final int getStopY()
        {
            return this.stopY;
        }

        public final int getWidth2()
        {
            return this.width;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof LineConfig)) {
                return false;
            }
            LineConfig other = (LineConfig) obj;
            return this.startX == other.startX && this.startY == other.startY && this.stopX == other.stopX && this.stopY == other.stopY && this.width == other.width;
        }

        @Override
        public int hashCode()
        {
            return (((((((Integer.valueOf(this.startX).hashCode() * 31) + Integer.valueOf(this.startY).hashCode()) * 31) + Integer.valueOf(this.stopX).hashCode()) * 31) + Integer.valueOf(this.stopY).hashCode()) * 31) + Integer.valueOf(this.width).hashCode();
        }

        @Override
        public String toString()
        {
            return "LineConfig(startX=" + this.startX + ", startY=" + this.startY + ", stopX=" + this.stopX + ", stopY=" + this.stopY + ", width=" + this.width + ")";
        }
    }

    /**
     * A filled rectangle in layout units; color is the packed ARGB int handed to Paint.setColor.
     */
    protected static final class RectConfig {
        private final int left;
        private final int top;
        private final int right;
        private final int bottom;
        private final int color;


        public RectConfig(int left, int top, int right, int bottom, int color)
        {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.color = color;
        }

        public final int getBottom()
        {
            return this.bottom;
        }

        public final int getColor()
        {
            return this.color;
        }

        public final int getLeft()
        {
            return this.left;
        }

        public final int getRight()
        {
            return this.right;
        }

        public final int getTop()
        {
            return this.top;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof RectConfig)) {
                return false;
            }
            RectConfig other = (RectConfig) obj;
            return this.left == other.left && this.top == other.top && this.right == other.right && this.bottom == other.bottom && this.color == other.color;
        }

        @Override
        public int hashCode()
        {
            return (((((((Integer.valueOf(this.left).hashCode() * 31) + Integer.valueOf(this.top).hashCode()) * 31) + Integer.valueOf(this.right).hashCode()) * 31) + Integer.valueOf(this.bottom).hashCode()) * 31) + Integer.valueOf(this.color).hashCode();
        }

        @Override
        public String toString()
        {
            return "RectConfig(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ", color=" + this.color + ")";
        }
    }

    /**
     * A bitmap and the rectangle it is stretched into; equality compares the four edges and the
     * bitmap by its own equals.
     */
    protected static final class BitmapConfig {

        private final int left;
        private final int top;

        private final int right;

        private final int bottom;

        private final Bitmap bitmap;

        public BitmapConfig(int left, int top, int right, int bottom, Bitmap bitmap)
        {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.bitmap = bitmap;
        }

        public final Bitmap getBitmap()
        {
            return this.bitmap;
        }

        public final int getBottom()
        {
            return this.bottom;
        }

        public final int getLeft()
        {
            return this.left;
        }

        public final int getRight()
        {
            return this.right;
        }


        public final int getTop()
        {
            return this.top;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof BitmapConfig)) {
                return false;
            }
            BitmapConfig other = (BitmapConfig) obj;
            return this.left == other.left && this.top == other.top && this.right == other.right && this.bottom == other.bottom && Intrinsics.areEqual(this.bitmap, other.bitmap);
        }

        @Override
        public int hashCode()
        {
            return (((((((Integer.valueOf(this.left).hashCode() * 31) + Integer.valueOf(this.top).hashCode()) * 31) + Integer.valueOf(this.right).hashCode()) * 31) + Integer.valueOf(this.bottom).hashCode()) * 31) + this.bitmap.hashCode();
        }

        @Override
        public String toString()
        {
            return "BitmapConfig(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ", bitmap=" + this.bitmap + ")";
        }
    }

    /**
     * The five options in the order getOptions reports them.
     */
    private final List<PaperOption> options;

    private final PaperOption fontSize;

    private final PaperOption orientation;

    private final PaperOption margin;

    private final PaperOption columns;

    private final PaperOption contentArea;

    /**
     * Each option gets a key, its allowed values and a default: normal font, automatic
     * orientation, zero margin, one column and the full paper as content area.
     */
    public PrintLayout()
    {
        this.fontSize = new PaperOption("font_size", new String[]{"font_size_small", "font_size_normal", "font_size_large"}, "font_size_normal");
        this.orientation = new PaperOption("orientation", new String[]{"orientation_auto", "orientation_portrait", "orientation_landscape"}, "orientation_auto");
        this.margin = new PaperOption("margin", new String[]{"margin_zero", "margin_quarter", "margin_third", "margin_half"}, "margin_zero");
        this.columns = new PaperOption("columns", new String[]{"columns_1", "columns_2", "columns_3", "columns_4", "columns_5"}, "columns_1");
        this.contentArea = new PaperOption("content_area", new String[]{"content_area_paper_fully", "content_area_paper_content_area"}, "content_area_paper_fully");
        this.options = CollectionsKt.listOf(new PaperOption[]{this.fontSize, this.orientation, this.margin, this.columns, this.contentArea});
    }

    /**
     * Each call lays the content out anew: fillPage runs on a fresh PageBuilder, so the pages
     * reflect the option values at that moment.
     */
    @Override
    public PrintJobFactory.PageSource createJob(PaperSize printPaperSize, Resolution printoutResolution)
    {
        // Whether the content is laid out across the paper, rotated by 90 degrees
        boolean landscape = false;
        String orientationValue = this.orientation.getValue();
        // Automatic keeps the content upright on the paper as given; portrait and landscape rotate
        // only when the paper's own orientation differs from the request.
        switch (orientationValue) {
            case "orientation_auto":
                break;
            case "orientation_portrait":
                landscape = !printPaperSize.portrait;
                break;
            case "orientation_landscape":
                landscape = printPaperSize.portrait;
                break;
            default:
                break;
        }
        // The margin comes from the option value and is taken off all four sides below.
        int marginSize = PaperOption.lookup.resolveMarginSize(this.margin.getValue());

        // Bounds of the usable area in points, in the coordinates of the (possibly rotated) page
        int left;
        if ("content_area_paper_content_area".equals(this.contentArea.getValue())) {
            // On a rotated page the horizontal axis runs along the paper's height, so the left
            // bound comes from the image area's top.
            left = landscape ? printPaperSize.imageArea.top : printPaperSize.imageArea.left;
        } else {
            left = 0;
        }
        int top;
        if ("content_area_paper_content_area".equals(this.contentArea.getValue())) {
            // The rotated page's top lies at the paper's right edge, so it is the distance from
            // imageArea.right to the paper width: width 612 with right 594 gives 18.
            top = landscape ? printPaperSize.width - printPaperSize.imageArea.right : printPaperSize.imageArea.top;
        } else {
            top = 0;
        }
        int right;
        String rightArea = this.contentArea.getValue();
        if ("content_area_paper_content_area".equals(rightArea)) {
            right = landscape ? printPaperSize.imageArea.bottom : printPaperSize.imageArea.right;
        } else if ("content_area_paper_fully".equals(rightArea)) {
            // Full paper: the right bound is the laid-out page's width, which is the paper height
            // when rotated.
            right = landscape ? printPaperSize.height : printPaperSize.width;
        } else {
            // An unrecognised content-area value gives 0 here and below, as left and top already
            // are for every value but the content area.
            right = 0;
        }
        int bottom;
        String bottomArea = this.contentArea.getValue();
        if ("content_area_paper_content_area".equals(bottomArea)) {
            bottom = landscape ? printPaperSize.width - printPaperSize.imageArea.left : printPaperSize.imageArea.bottom;
        } else if ("content_area_paper_fully".equals(bottomArea)) {
            bottom = landscape ? printPaperSize.width : printPaperSize.height;
        } else {
            bottom = 0;
        }
        // Page dimensions swap with rotation so pageWidth always measures the horizontal axis of
        // the laid-out content.
        int pageWidth = landscape ? printPaperSize.height : printPaperSize.width;
        int pageHeight = landscape ? printPaperSize.width : printPaperSize.height;
        int contentLeft = left + marginSize;
        int contentTop = top + marginSize;
        int contentRight = right - marginSize;
        int contentBottom = bottom - marginSize;

        int columnCount;
        // Maps the column option to a count of 1 to 5 for PageBuilder.
        switch (this.columns.getValue()) {
            case "columns_1":
                columnCount = 1;
                break;
            case "columns_2":
                columnCount = 2;
                break;
            case "columns_3":
                columnCount = 3;
                break;
            case "columns_4":
                columnCount = 4;
                break;
            case "columns_5":
                columnCount = 5;
                break;
            default:
                columnCount = 0;
                break;
        }

        float fontScale;
        // The font option sets the scale used for every size in PageBuilder; a text size of 20
        // becomes 14 at the normal setting.
        switch (this.fontSize.getValue()) {
            case "font_size_normal":
                fontScale = 0.7F;
                break;
            case "font_size_small":
                fontScale = 0.5F;
                break;
            case "font_size_large":
                fontScale = 1.0F;
                break;
            default:
                fontScale = 0.0F;
                break;
        }

        // The builder gets only the inset content area: full portrait paper of 612 by 792 with a
        // margin of 18 gives 576 by 756.
        PageBuilder builder = new PageBuilder(contentRight - contentLeft, contentBottom - contentTop, columnCount, fontScale);
        // The subclass adds all its content here, synchronously; build then collects the pages,
        // including the partly filled last one.
        fillPage(builder);
        List<PageContent> pages = builder.build();
        // PageContent.render uses one dpi, the larger of the two resolutions, for both axes.
        int dpi = Math.max(printoutResolution.hResolution, printoutResolution.vResolution);
        // On a rotated page the horizontal axis runs along the paper's vertical resolution
        int xDpi = landscape ? printoutResolution.vResolution : printoutResolution.hResolution;
        int yDpi = landscape ? printoutResolution.hResolution : printoutResolution.vResolution;
        // Page size and content bounds are converted per axis, and PrintPageProvider later
        // stretches each rendered page into those content bounds.
        return new PrintPageProvider(
                pages,
                UnitConverter.toPoints(pageWidth, xDpi),
                UnitConverter.toPoints(pageHeight, yDpi),
                dpi,
                UnitConverter.toPoints(contentLeft, xDpi),
                UnitConverter.toPoints(contentTop, yDpi),
                UnitConverter.toPoints(contentRight, xDpi),
                UnitConverter.toPoints(contentBottom, yDpi),
                landscape
        );
    }

    @Override
    public List<PaperOption> getOptions() {
        return this.options;
    }

    /**
     * Called once per createJob with an empty builder; the order of add calls is the order blocks
     * appear, down each column and then across columns and pages.
     */
    protected abstract void fillPage(PageBuilder builder);

}
