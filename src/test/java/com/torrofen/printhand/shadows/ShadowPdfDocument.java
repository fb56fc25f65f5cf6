/*
 * Each page is drawn on its own bitmap between startPage and finishPage, which share the current
 * field, so one page must be finished before the next starts. finishPage turns the bitmap into
 * JPEG bytes and keeps the page's info and pixel size in three parallel lists. writeTo then builds
 * the whole file from those lists in memory, recording each object's byte offset for the
 * cross-reference table.
 */
package com.torrofen.printhand.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Robolectric has no PdfDocument (its native side is Skia's PDF backend). This shadow draws each
 * page on a white bitmap of the page size and writes the pages as a plain PDF, one JPEG image per
 * page, so print to file produces a real PDF under test.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * pages, images and imageSizes are appended together in finishPage, so index i in each
     * describes the same page.
     */
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final List<byte[]> images = new ArrayList<>();
    private final List<int[]> imageSizes = new ArrayList<>();
    /**
     * Set by startPage and null again after finishPage; finishPage needs a page in progress.
     */
    private Bitmap current;

    /**
     * Nothing to set up: the lists come from the field initialisers.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // One pixel per point, so a 612 x 792 page gets a 612 x 792 bitmap.
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        // A new bitmap is all zero, which is transparent black, and JPEG keeps no alpha, so the
        // page is filled white first.
        current.eraseColor(Color.WHITE);
        // The Page wraps a Canvas over current, so whatever the caller draws on the page's canvas
        // lands in this bitmap.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        current.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        images.add(jpeg.toByteArray());
        // The bitmap's pixel size is kept for the image's /Width and /Height, apart from the page
        // size in points.
        imageSizes.add(new int[]{current.getWidth(), current.getHeight()});
        pages.add(page.getInfo());
        // Only the JPEG bytes are kept, so the pixel memory is freed at once.
        current.recycle();
        current = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        // A read-only view of the live list, so it also shows pages finished later.
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // The file is built in a buffer so that pdf.size() gives each object's byte offset.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        write(pdf, "%PDF-1.4\n");
        // 1 catalog, 2 page tree, then page, contents and image for each page.
        offsets.add(pdf.size());
        write(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        offsets.add(pdf.size());
        StringBuilder kids = new StringBuilder();
        // Page i owns objects 3+3i (page), 4+3i (contents) and 5+3i (image); with two pages the
        // kids are "3 0 R 6 0 R " and the objects run 1 to 8.
        for (int i = 0; i < n; i++) kids.append(3 + i * 3).append(" 0 R ");
        write(pdf, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + n + " >> endobj\n");
        for (int i = 0; i < n; i++) {
            int w = pages.get(i).getPageWidth(), h = pages.get(i).getPageHeight();
            int page = 3 + i * 3;
            offsets.add(pdf.size());
            write(pdf, page + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents "
                    + (page + 1) + " 0 R /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >> >> endobj\n");
            // The cm operator scales the unit square to w x h points, so Do paints the image over
            // the whole MediaBox.
            String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q";
            offsets.add(pdf.size());
            // /Length counts chars, which equal bytes here since the content is ASCII.
            write(pdf, (page + 1) + " 0 obj << /Length " + content.length() + " >> stream\n" + content + "\nendstream endobj\n");
            byte[] jpeg = images.get(i);
            offsets.add(pdf.size());
            write(pdf, (page + 2) + " 0 obj << /Type /XObject /Subtype /Image /Width " + imageSizes.get(i)[0] + " /Height "
                    + imageSizes.get(i)[1] + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length "
                    + jpeg.length + " >> stream\n");
            pdf.write(jpeg);
            write(pdf, "\nendstream endobj\n");
        }
        // startxref must give the offset of the xref keyword itself.
        int xref = pdf.size();
        // Entry 0 is the free-list head, so the count is one more than the objects: 9 for two
        // pages.
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        // Each entry is exactly 20 bytes: a ten-digit offset, space, generation, space, n, space
        // and newline.
        for (int offset : offsets) write(pdf, String.format("%010d 00000 n \n", offset));
        write(pdf, "trailer << /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    private static void write(ByteArrayOutputStream out, String s) {
        // ISO-8859-1 writes one byte per char, so string lengths match the offsets.
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
