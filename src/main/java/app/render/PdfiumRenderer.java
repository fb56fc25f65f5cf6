/*
 * Implements the Renderer contract on the Modpdfium native library, whose static calls take no
 * document handle, so this class keeps only the current page index and the password for open. It
 * looks up, installs and checks the library through LibraryManager under the key "lib_modpdfium",
 * and setDownloadListener starts that install. setPage stores an index and opens that page; the
 * size, render and closePage calls then act on it, and closePage sets the index back to -1.
 */
package app.render;

import android.graphics.Bitmap;

import com.torrofen.rendering.modpdfium.Modpdfium;

import java.io.File;
import java.io.IOException;

import library.DownloadListener;
import library.LibraryManager;
import app.log.AnalyticsTracker;

public final class PdfiumRenderer implements Renderer {

    private final LibraryManager libsManager;
    private String password;
    private boolean loaded;

    private int pageIndex;

    private boolean rendering;
    private boolean ready;

    public PdfiumRenderer(LibraryManager manager) {
        this.libsManager = manager;
        // -1 means no page is open; closePage sets it back to this value.
        this.pageIndex = -1;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public int open(final File doc) {
        int r = 0;
        try {
            // The password is read here, so setPassword must be called before open for it to
            // apply. Results 0 and -1 pass through, other results are cast to int, and an
            // IOException becomes -2, the same code AndroidPdfRenderer uses.
            long res = Modpdfium.openDocument(libsManager.getLibrary("lib_modpdfium"), doc, password);
            if(res == 0)
                r = 0;
            else if(res == -1)
                r = -1;
            else
                r = (int)res;
        } catch(final IOException e) {
            r = -2;
            AnalyticsTracker.logError(e);
        }
        return r;
    }

    @Override
    public int getPageCount() {
        return Modpdfium.getPageCount();
    }

    @Override
    public boolean isInstalled() {
        return libsManager.isInstalled("lib_modpdfium");
    }

    @Override
    public void setDownloadListener(DownloadListener listener) {
        libsManager.install("lib_modpdfium", listener);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public boolean isAvailable() {
        return libsManager.isAvailable("lib_modpdfium");
    }

    @Override
    public int getPageWidth() {
        // This uses the index stored by setPage; before any setPage, or after closePage, it is -1.
        return Modpdfium.getPageWidth(pageIndex, 72);
    }

    @Override
    public int getPageHeight() {
        return Modpdfium.getPageHeight(pageIndex, 72);
    }

    @Override
    public void renderPage(final Bitmap bmp, int x, int y, int w, int h) {
        Modpdfium.renderPage(pageIndex, bmp, x, y, w, h);
    }

    @Override
    public void closePage() {
        Modpdfium.closePage(pageIndex);
        pageIndex = -1;
    }

    @Override
    public void close() {
        try {
            Modpdfium.closeAll();
        } catch(IOException e) {
            AnalyticsTracker.logError(e);
        }
    }

    @Override
    public void setPage(int pageIndex) {
        this.pageIndex = pageIndex;
        Modpdfium.openPage(pageIndex);
    }

    @Override
    public boolean isRendering() { return rendering; }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }
}
