/*
 * Drives a native document renderer through one shared instance and exposes static calls to open a
 * file, query page sizes and draw pages into bitmaps. openDocument loads the shared library once,
 * passes the font paths and creates a viewer, then blocks on progressLatch until the native side
 * calls progress or passwordRequired. Those callbacks store the outcome in openResult. openLatch
 * lets only one document be open at a time: a new open waits until closeDocument, or a failed
 * open, counts it down. Callers use zero-based page indexes, which are shifted to one-based for
 * the native calls. Page sizes come back through the width and height fields.
 */
package com.torrofen.printhand.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import app.log.AnalyticsTracker;

public class K2Render {
	public static final int RESULT_OK = 0;
	public static final int RESULT_NEED_PASSWORD = -1;
	
	private native int init(String[] fontPaths);
	private native int createViewer(String imagesPath, int flags);
	private native int deleteViewer();
	private native int openFile(String filename);
	private native void closeFile();
	private native void setDisplayDpi(int dpi);
	private native int getPageCount();
	private native void getPageImageSize(int pageNr, int rotation);
	private native int createPageImage(int pageNr, int rotation, int x, int y, Bitmap bmp);
	private native int setPassword(String password);
	
	/**
	 * Set by the native side during getPageImageSize and read right after it, so they only hold
	 * the size of the last page queried.
	 */
	public int width = 0;
	public int height = 0;
	
	/**
	 * All native calls go through this single object, because the native methods are instance
	 * methods while the public API is static.
	 */
	private static final K2Render instance = new K2Render();
	private static volatile boolean libraryLoaded = false;
	private static CountDownLatch progressLatch = null;
	/**
	 * Held while a document is open. Counted down by closeDocument or by a failed open so that the
	 * next openDocument can proceed.
	 */
	private static CountDownLatch openLatch;
	/**
	 * Outcome of the current open: 0 on success, RESULT_NEED_PASSWORD, or a nonzero code reported
	 * by openFile or progress.
	 */
	private static int openResult = 0;
	private static String password = null;
	
	private K2Render() {}

	public static void closeDocument() {
		K2Render render = K2Render.instance;
		render.closeFile();
		render.deleteViewer();
		if (openLatch!=null) openLatch.countDown();
	}
	
	public static int getPagesCount() {
		return K2Render.instance.getPageCount();
	}
	
	/**
	 * Queries at 72 dpi, so the size comes back in points for the one-based page pageNr + 1.
	 */
	public static int getPageWidth(int pageNr) {
		K2Render render = K2Render.instance;
		render.setDisplayDpi(72);
		render.getPageImageSize(pageNr + 1, 100);
		return render.width;
	}

	public static int getPageHeight(int pageNr) {
		K2Render render = K2Render.instance;
		render.setDisplayDpi(72);
		render.getPageImageSize(pageNr + 1, 100);
		return render.height;
	}
	
	@SuppressLint("UnsafeDynamicallyLoadedCode")
	public static int openDocument(File libPath, File[] fontsPath, File imagesPath, int flags, File filename, String password) {
		// Waits until the previous document has been closed before reusing the single native
		// viewer.
		if (openLatch!=null) {
			try {
				openLatch.await();
			} catch (InterruptedException ignored) {
				AnalyticsTracker.logError(ignored);
			}
		}
		openLatch = new CountDownLatch(1);
		// The library is loaded once per process. Before that, the device ABIs and the first
		// mapped .so path from /proc/self/maps are logged.
		if (libraryLoaded == false) {
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
				AnalyticsTracker.logMessage(Arrays.toString(Build.SUPPORTED_ABIS));
				AnalyticsTracker.logMessage(Arrays.toString(Build.SUPPORTED_32_BIT_ABIS));
				AnalyticsTracker.logMessage(Arrays.toString(Build.SUPPORTED_64_BIT_ABIS));
			}
			AnalyticsTracker.logMessage(Build.CPU_ABI);
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader("/proc/self/maps"));
				String line;
				while ((line = reader.readLine())!=null) {
					if (line.endsWith(".so")) {
						// Logs only the path, which is the text after the last space of the maps
						// line.
						AnalyticsTracker.logMessage(line.substring(line.lastIndexOf(" ")+1));
						break;
					}
				}
			} catch (FileNotFoundException ignored) {
				ignored.printStackTrace();
			} catch (IOException ignored) {
				ignored.printStackTrace();
			} finally {
				if (reader!=null) {
					try {
						reader.close();
					} catch (IOException ignored) {
						ignored.printStackTrace();
					}
				}
			}
			
			File library = new File(libPath, "libk2renderJNI.so");
			System.load(library.getAbsolutePath());
			libraryLoaded = true;
		}
		
		String[] fontsPathString = new String[fontsPath.length];
		for (int i=0; i<fontsPathString.length; i++) {
			fontsPathString[i] = fontsPath[i].getAbsolutePath();
		}
		
		K2Render render = K2Render.instance;
		render.init(fontsPathString);
		
		render.createViewer(imagesPath.getAbsolutePath(), flags);

		// Stored before openFile, so it is available whenever the native side calls
		// passwordRequired.
		K2Render.password = password;
		
		openResult = 0;
		// A fresh latch is created before openFile so that a callback arriving during the open
		// releases this wait and not a stale one.
		progressLatch = new CountDownLatch(1);
		int result = render.openFile(filename.getAbsolutePath());
		// A nonzero return means the open failed at once and nothing is awaited. Zero means the
		// call waits until a callback reports.
		if (result!=0) {
			openResult = result;
		} else {
			try {
				progressLatch.await();
			} catch (InterruptedException ignored) {
				AnalyticsTracker.logError(ignored);
			}
		}
		// On failure the viewer is deleted and openLatch released here, so a later openDocument
		// does not block waiting for a close.
		if (openResult!=0) {
			K2Render.instance.deleteViewer();
			if (openLatch!=null) openLatch.countDown();
		}
		
		return openResult;
	}
	
	@SuppressWarnings("UnusedDeclaration") // call from jni
	public static void passwordRequired() {
		// Tries the stored password. With no password, or when setPassword returns nonzero, it
		// records RESULT_NEED_PASSWORD and ends the wait. On success the wait goes on until
		// progress reports.
		if (password==null || K2Render.instance.setPassword(password)!=0) {
			openResult = RESULT_NEED_PASSWORD;
			if (progressLatch!=null) {
				progressLatch.countDown();
			}
		}
	}
	
	@SuppressWarnings("UnusedDeclaration") // call from jni
	public static void progress(int position, boolean maxsize, int at) {
		// Ends the wait when maxsize is true or at is nonzero, storing at as the result. For
		// example, (5, false, 0) is ignored, (10, true, 0) finishes with 0, and (3, false, -2)
		// finishes with -2.
		if (maxsize || at!=0) {
			openResult = at;
			if (progressLatch!=null) {
				progressLatch.countDown();
			}
		}
	}
	
	
	public static void renderPageToBitmap(int page, Bitmap bmp, int offsetX, int offsetY, int totalWidth, int totalHeight) {
		int width = getPageWidth(page);
		int height = getPageHeight(page);
		
		// Dpi per axis that makes the 72 dpi page size fill the target. For example, a
		// 612-point-wide page drawn 1224 px wide gives 1224*72/612 = 144.
		int w_dpi = (totalWidth * 72) / width;
		int h_dpi = (totalHeight * 72) / height;
		
		// Below 50 dpi, or with unequal axes, the page is rendered at one larger dpi into a
		// temporary bitmap and then scaled into bmp. For example, w_dpi = h_dpi = 40 gives max 50,
		// so a 400x300 bmp uses a 500x375 temp and offsets grow by 50/40.
		if ((w_dpi < 50) || (w_dpi != h_dpi)) {
	        int max = Math.max(50, Math.max(w_dpi, h_dpi));
	        offsetX = (offsetX * max) / w_dpi;
	        offsetY = (offsetY * max) / h_dpi;
	        Bitmap temp = Bitmap.createBitmap((bmp.getWidth() * max) / w_dpi, (bmp.getHeight() * max) / h_dpi, Bitmap.Config.ARGB_8888);
	        // A new ARGB bitmap starts transparent, so it is filled white before rendering.
	        temp.eraseColor(0xFFFFFFFF);
	        K2Render instance = K2Render.instance;
	        instance.setDisplayDpi(max);
	        instance.createPageImage(page + 1, 100, offsetX, offsetY, temp);
	        Canvas canvas = new Canvas(bmp);
			canvas.drawBitmap(temp, new Rect(0, 0, temp.getWidth(), temp.getHeight()), new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), null);
	    } else {
			// Equal axes at 50 dpi or more render straight into bmp at that dpi.
			K2Render instance = K2Render.instance;
	        instance.setDisplayDpi(w_dpi);
	        instance.createPageImage(page + 1, 100, offsetX, offsetY, bmp);
	    }
	}
}
