/*
 * Static wrapper around a native PDF library that handles one document at a time and keeps the
 * open pages' native handles. openDocument waits on a latch left by the previous open, installs a
 * new one, loads the native libraries once, and opens the file through a descriptor. openPage
 * stores a page handle by index, which getPageWidth, getPageHeight and renderPage then look up.
 * closePage frees a single page, while closeAll frees all pages, the document and the descriptor,
 * then releases the latch so the next openDocument can proceed.
 */
package com.torrofen.rendering.modpdfium;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import java.util.HashMap;
import app.log.AnalyticsTracker;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class Modpdfium {
	/**
	 * Counted down by closeAll or by a failed open; a later openDocument waits on it, so a new
	 * document is not opened before the previous one is released.
	 */
	private static CountDownLatch openLatch;
	/**
	 * Native page handles keyed by page index; openPage adds entries, and closePage or closeAll
	 * removes them.
	 */
	private static final Map<Integer, Long> pageHandles;
	/**
	 * Set after all native libraries load, so later opens skip System.load.
	 */
	private static volatile boolean librariesLoaded;
	/**
	 * Kept open while the native document uses its file descriptor; null when no document is open.
	 */
	private static ParcelFileDescriptor documentDescriptor;
	private static Long documentHandle;

	static {
		pageHandles = new HashMap<>();
	}

	private static native void nativeCloseDocument(final long documentHandle);

	private static native void nativeClosePage(final long pageHandle);

	private static native int nativeGetPageHeightPixel(final long pageHandle, final int dpi);

	private static native int nativeGetPageWidthPixel(final long pageHandle, final int dpi);

	private static native int nativeGetPagesCount(final long documentHandle);

	private static native long nativeOpenDocument(final int descriptor, final String password);

	private static native long nativeOpenPage(final long documentHandle, final int pageIndex);

	private static native void nativeRenderPageToBitmap(final long pageHandle, final int dpi, final Bitmap bmp, final int startX, final int startY, final int drawSizeX, final int drawSizeY);

	/**
	 * The latch field is not cleared here, so a repeated call just counts down a latch already at
	 * zero, which has no effect.
	 */
	public static void closeAll() throws IOException {
		final Iterator<Long> i = pageHandles.values().iterator();
		while (i.hasNext()) {
			final Long next = i.next();
			Modpdfium.nativeClosePage(next);
		}
		// Clearing after the loop rather than removing inside it keeps the values iterator valid.
		Modpdfium.pageHandles.clear();
		if (Modpdfium.documentHandle != null) {
			Modpdfium.nativeCloseDocument(Modpdfium.documentHandle);
		}
		Modpdfium.documentHandle = null;
		if (Modpdfium.documentDescriptor != null) {
			Modpdfium.documentDescriptor.close();
		}
		Modpdfium.documentDescriptor = null;
		if (Modpdfium.openLatch != null) {
			Modpdfium.openLatch.countDown();
		}
	}

	/**
	 * An index that was never opened, or is already closed, is ignored.
	 */
	public static void closePage(final int pageIndex) {
		final Long pageHandle = Modpdfium.pageHandles.get(pageIndex);
		if (pageHandle != null) {
			Modpdfium.nativeClosePage(pageHandle);
			Modpdfium.pageHandles.remove(pageIndex);
		}
	}

	/**
	 * Returns 0 when the page was not opened with openPage; otherwise it returns the native pixel
	 * height at the given dpi.
	 */
	public static int getPageHeight(final int index, final int dpi) {
		int result = 0;
		final Long pageHandle = Modpdfium.pageHandles.get(index);
		if (pageHandle != null) {
			result = Modpdfium.nativeGetPageHeightPixel(pageHandle, dpi);
		}
		return result;
	}

	public static int getPageWidth(final int index, final int dpi) {
		int result = 0;
		final Long pageHandle = Modpdfium.pageHandles.get(index);
		if (pageHandle != null) {
			result = Modpdfium.nativeGetPageWidthPixel(pageHandle, dpi);
		}
		return result;
	}

	@SuppressLint({ "UnsafeDynamicallyLoadedCode" })
	public static synchronized long openDocument(final File localLibsDir, final File file, final String password) throws IOException {
		// Blocks until the previous document is released; if interrupted, the error is logged and
		// the open is abandoned.
		if (Modpdfium.openLatch != null) {
			try {
				Modpdfium.openLatch.await();
			} catch (InterruptedException e) {
				AnalyticsTracker.logError(e);
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
		}
		// Installed before anything else; it stays at one until closeAll or the failure branch
		// below counts it down.
		Modpdfium.openLatch = new CountDownLatch(1);
		if (!Modpdfium.librariesLoaded) {
			// If a load throws, librariesLoaded stays false, so the next open tries all five loads
			// again.
			System.load(new File(localLibsDir, "libc++_shared.so").getAbsolutePath());
			System.load(new File(localLibsDir, "libmodpng.so").getAbsolutePath());
			System.load(new File(localLibsDir, "libmodft2.so").getAbsolutePath());
			System.load(new File(localLibsDir, "libmodpdfium.so").getAbsolutePath());
			System.load(new File(localLibsDir, "libmodpdfiumJNI.so").getAbsolutePath());
			Modpdfium.librariesLoaded = true;
		}
		Modpdfium.documentDescriptor = ParcelFileDescriptor.open(file, 268435456);
		Modpdfium.documentHandle = Modpdfium.nativeOpenDocument(Modpdfium.documentDescriptor.getFd(), password);
		// Native handles -1 and -2 signal an error; release the descriptor in that case
		long result;
		// Traced: a handle of -1 returns -2147483648, a handle of -2 returns -1, and any other
		// handle returns 0; the caller gets a status, while the handle itself stays in
		// documentHandle.
		if (Modpdfium.documentHandle == -1L) {
			result = -2147483648L;
		} else if (Modpdfium.documentHandle == -2L) {
			result = -1L;
		} else {
			result = 0L;
		}
		if (result != 0L) {
			Modpdfium.documentDescriptor.close();
			Modpdfium.documentDescriptor = null;
			Modpdfium.documentHandle = null;
			// Released here because a failed open leaves nothing for closeAll to free.
			if (Modpdfium.openLatch != null) {
				Modpdfium.openLatch.countDown();
			}
		}
		return result;
	}

	/**
	 * The negated offsets place the region that starts at (startX, startY) at the bitmap origin;
	 * dpi is passed as 0.
	 */
	public static void renderPage(final int pageIndex, final Bitmap bitmap, final int startX, final int startY, final int visibleWidth, final int visibleHeight) {
		final Long pageHandle = Modpdfium.pageHandles.get(pageIndex);
		if (pageHandle != null) {
			Modpdfium.nativeRenderPageToBitmap(pageHandle, 0, bitmap, -startX, -startY, visibleWidth, visibleHeight);
		}
		// Runs even when the page is not open: the strip right of visibleWidth and the strip below
		// visibleHeight are painted over, e.g. for a 1000x800 bitmap with a visible area of
		// 900x800, only x 900 to 1000 is filled and the lower rectangle is empty.
		if (bitmap.getWidth() > visibleWidth || bitmap.getHeight() > visibleHeight) {
			final Paint paint = new Paint(7);
			paint.setColor(-1);
			final Canvas c = new Canvas(bitmap);
			c.drawRect(visibleWidth, 0.0f, bitmap.getWidth(), bitmap.getHeight(), paint);
			c.drawRect(0.0f, visibleHeight, bitmap.getWidth(), bitmap.getHeight(), paint);
		}
	}

	/**
	 * Reads documentHandle directly, so a document must be open.
	 */
	public static int getPageCount() {
		return Modpdfium.nativeGetPagesCount(Modpdfium.documentHandle);
	}

	public static void openPage(final int index) {
		// Stores the handle under index, replacing any earlier entry for the same index.
		Modpdfium.pageHandles.put(index, Modpdfium.nativeOpenPage(Modpdfium.documentHandle, index));
	}
}
