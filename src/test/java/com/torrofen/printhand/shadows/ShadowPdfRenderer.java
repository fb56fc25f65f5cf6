package com.torrofen.printhand.shadows;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Robolectric has no PdfRenderer (its native side is PDFium). This shadow opens the file with
 * PDFBox and draws a page into the bitmap through the given transform, as PDFium does. Register
 * it together with {@link Page}.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected boolean shouldScaleForPrinting() {
        return true;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    @org.robolectric.annotation.RealObject
    private PdfRenderer realRenderer;

    /**
     * A PDF of the given number of pages, each width x height points, with a black block 72 x 36
     * points half an inch from the top-left corner of each page, saved uncompressed so that the
     * renderer stand-ins of stubs/native read its pages.
     */
    public static byte[] document(int width, int height, int pages) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(new PDRectangle(width, height));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.addRect(36, height - 72, 72, 36);
                    content.fill();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.save(out, CompressParameters.NO_COMPRESSION);
            return out.toByteArray();
        }
    }

    /** The bounds of the dark pixels in a picture of the given width (ARGB, row by row). */
    public static Rect block(int[] pixels, int width) {
        Rect block = new Rect(width, pixels.length, 0, 0);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i], x = i % width, y = i / width;
            if ((p >> 16 & 0xff) + (p >> 8 & 0xff) + (p & 0xff) < 384) {
                block.set(Math.min(block.left, x), Math.min(block.top, y), Math.max(block.right, x + 1), Math.max(block.bottom, y + 1));
            }
        }
        return block;
    }

    /** Asserts that the block of {@link #document} stands upright and unstretched in the top-left quarter of a page. */
    public static void assertUpright(String page, Rect block, int width, int height) {
        assertTrue(page + ": " + block, Math.abs(block.width() - 2 * block.height()) <= 3 && block.right < width / 2 && block.bottom < height / 2);
    }

    /** A page of the document above: its size in points, drawn by PDFBox. */
    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private int index;
        private int width;
        private int height;
        private PDDocument document;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
            PDRectangle box = document.getPage(index).getMediaBox();
            this.width = Math.round(box.getWidth());
            this.height = Math.round(box.getHeight());
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            int w = destination.getWidth(), h = destination.getHeight();
            int[] pixels = new int[w * h];
            destination.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            float[] m = new float[9];
            (transform != null ? transform : new Matrix()).getValues(m);
            Graphics2D graphics = image.createGraphics();
            graphics.transform(new AffineTransform(m[0], m[3], m[1], m[4], m[2], m[5]));
            graphics.setBackground(java.awt.Color.WHITE);
            new PDFRenderer(document).renderPageToGraphics(index, graphics);
            graphics.dispose();
            image.getRGB(0, 0, w, h, pixels, 0, w);
            destination.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
        }
    }
}
