/*
 * Defines the common interface for the PDF renderers, so callers can switch between the platform
 * and native versions. The versions here expect open first, then setPage before page sizes or
 * rendering, then closePage and close.
 */
package app.render;

import android.graphics.Bitmap;

import java.io.File;

import library.DownloadListener;

public interface Renderer {
    boolean isLoaded();

    int open(File file);

    int getPageCount();

    boolean isInstalled();

    void setDownloadListener(DownloadListener listener);

    boolean isReady();

    boolean isAvailable();

    int getPageWidth();

    void setPage(int page);

    int getPageHeight();

    void closePage();

    void close();

    void renderPage(final Bitmap bitmap, int x, int y, int width, int height);

    boolean isRendering();

    void setPassword(String password);
}
