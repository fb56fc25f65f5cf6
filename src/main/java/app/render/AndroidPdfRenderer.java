/*
 * Implements the Renderer contract on the platform PdfRenderer, holding one open document and at
 * most one open page. open builds the renderer from a read-only file descriptor. setPage opens the
 * page that the size and render calls then read, and closePage and close release the page and then
 * the document. The install, availability and rendering queries report fixed true values, and the
 * download listener is ignored.
 */
package app.render;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import library.DownloadListener;
import app.log.AnalyticsTracker;

@SuppressLint("NewApi")
public final class AndroidPdfRenderer implements Renderer {

	private boolean loaded;
	private PdfRenderer pdfRenderer;
	private PdfRenderer.Page currentPage;

	private final boolean installed = true;
	private final boolean available = true;
	private final boolean rendering = true;

	public AndroidPdfRenderer() {}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public int open(final File doc) {
		int r = 0;
		ParcelFileDescriptor fd = null;
		try {
			fd = ParcelFileDescriptor.open(doc, ParcelFileDescriptor.MODE_READ_ONLY);
			// On success the descriptor is left open because the PdfRenderer reads the document
			// through it; it is closed only when this step fails.
			pdfRenderer = new PdfRenderer(fd);
			r = 0;
		} catch(IOException e) {
			AnalyticsTracker.logError(e);
			if (fd != null) {
				try { fd.close(); } catch (IOException ignored) {}
			}
			r = -2;
		}
		return r;
	}

	@Override
	public int getPageCount() {
		return pdfRenderer != null ? pdfRenderer.getPageCount() : 0;
	}

	@Override
	public boolean isInstalled() {
		return installed;
	}

	@Override
	public void setDownloadListener(DownloadListener listener) {
		// nothing to do
	}

	@Override
	public boolean isReady() {
		return pdfRenderer != null ? pdfRenderer.shouldScaleForPrinting() : false;
	}

	@Override
	public boolean isAvailable() {
		return available;
	}

	@Override
	public int getPageWidth() {
		return currentPage != null ? currentPage.getWidth() : 0;
	}

	@Override
	public int getPageHeight() {
		return currentPage != null ? currentPage.getHeight() : 0;
	}

	@Override
	public void renderPage(Bitmap bmp, int x, int y, int w, int h) {
		if (currentPage == null) return;
		Matrix matrix = new Matrix();
		// Page sizes are in points, so this first scales the page to fill w by h pixels and then
		// shifts it left and up by x and y, so the bitmap's top-left shows that pixel of the
		// scaled page; for example, a 612-point-wide page with w 1224 scales by 2, and x 100
		// starts the bitmap 100 pixels in.
		matrix.postScale((float)w / currentPage.getWidth(), (float)h / currentPage.getHeight());
		matrix.postTranslate(-(float)x, -(float)y);

		if (currentPage != null) currentPage.render(bmp, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
	}

	@Override
	public void closePage() {
		if (currentPage != null) currentPage.close();
		currentPage = null;
	}

	@Override
	public void close() {
		if (pdfRenderer != null) pdfRenderer.close();
		pdfRenderer = null;
	}

	@Override
	public void setPage(int pageIndex) {
		// The platform renderer allows only one open page at a time, so closePage must come before
		// the next setPage; with no document open, currentPage becomes null and the size calls
		// return 0.
		currentPage = pdfRenderer != null ? pdfRenderer.openPage(pageIndex) : null;
	}

	@Override
	public boolean isRendering() { return rendering; }

	@Override
	public void setPassword(String password) {

	}
}
