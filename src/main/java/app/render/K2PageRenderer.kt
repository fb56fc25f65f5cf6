/*
 * Adapts a native page-rendering library, reached through K2Render, to the Renderer interface.
 * open gathers the library path, a font list, the external cache directory and a memory budget,
 * and passes them with the stored password to openDocument, so setPassword has to be called before
 * open to take effect. Page size and rendering calls use the index stored by setPage, which
 * closePage resets to -1. Installation and load state of the library are handled by LibraryManager
 * under the "lib_k2render" key.
 */
package app.render

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import com.torrofen.printhand.util.K2Render
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import library.DownloadListener
import library.LibraryManager
import app.log.AnalyticsTracker

class K2PageRenderer(context: Context, private val libsManager: LibraryManager) : Renderer {
    private val context: Context
    private var ready = false
    private var closed = false
    private var password: String? = null
    private var pageIndex: Int = -1

    // Fonts of the render library and the optional extra fonts, DroidSansFull.ttf first
    private val fontFiles: Array<File>
        get() {
            // Files from the render library directory come first, then the extra fonts. A null
            // result from listFiles adds nothing.
            val files = mutableListOf<File>()
            
            val fontsDir = libsManager.getLibraryDir("lib_k2render")
            fontsDir.listFiles()?.let { files.addAll(it) }
            
            val extraFontsDir = libsManager.getLibraryDir("lib_extra_fonts")
            if (extraFontsDir.exists()) {
                extraFontsDir.listFiles()?.let { files.addAll(it) }
            }
            
            // Only the first match moves to the front, so [a.ttf, DroidSansFull.ttf, b.ttf]
            // becomes [DroidSansFull.ttf, a.ttf, b.ttf].
            val droidSansFull = files.find { it.name.endsWith("DroidSansFull.ttf") }
            if (droidSansFull != null) {
                files.remove(droidSansFull)
                files.add(0, droidSansFull)
            }
            
            return files.toTypedArray()
        }

    // Largest of the available memory, the total memory less 64 MB and 16 MB, in bytes
    private val memoryBudget: Int
        get() {
            var availMem = 0
            try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
                if (am != null) {
                    val memInfo = ActivityManager.MemoryInfo()
                    am.getMemoryInfo(memInfo)
                    // Capping at Int.MAX_VALUE keeps the Int conversion from wrapping. Any
                    // exception leaves availMem at 0.
                    availMem = memInfo.availMem.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                }
            } catch (e: Exception) {
                AnalyticsTracker.logError(e)
            }
            var systemMemMb = 0
            var reader: BufferedReader? = null
            try {
                reader = BufferedReader(FileReader("/proc/meminfo"))
                while (true) {
                    val line = reader.readLine() ?: break
                    // For "MemTotal: 2097152 kB", the trimmed text between the colon and "kB" is
                    // 2097152, which gives 2097152 * 1024 - 67108864 = 2080374784 bytes.
                    // Non-numeric text throws in toLong, and the catch leaves the value at 0.
                    if (line.startsWith("MemTotal:")) {
                        val colon = line.indexOf(":")
                        val kb = line.indexOf("kB")
                        if (colon >= 0 && colon < kb) {
                            val s = line.substring(colon + 1, kb)
                            systemMemMb = (s.trim().toLong() * 1024 - 67108864).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                        }
                        // Stops at the first MemTotal line, even when it could not be parsed.
                        break
                    }
                }
            } catch (e: Exception) {
                AnalyticsTracker.logError(e)
            } finally {
                if (reader != null) {
                    try {
                        reader.close()
                    } catch (e: IOException) {
                        AnalyticsTracker.logError(e)
                    }
                }
            }
            // The 16777216 floor applies when /proc/meminfo gives nothing. With availMem 500000000
            // and systemMemMb 2080374784, the result is 2080374784.
            return maxOf(maxOf(systemMemMb, 16777216), availMem)
        }

    init {
        // Keeps the application context rather than the one passed in, so the renderer does not
        // hold on to an Activity.
        this.context = context.applicationContext
    }

    override fun setPassword(password: String?) {
        this.password = password
    }

    override fun close() {
        K2Render.closeDocument()
    }

    override fun closePage() {
        // After a reset, page calls pass -1 until setPage is called.
        pageIndex = -1
    }

    override fun setPage(index: Int) {
        pageIndex = index
    }

    override fun renderPage(result: Bitmap, left: Int, top: Int, right: Int, bottom: Int) {
        K2Render.renderPageToBitmap(pageIndex, result, left, top, right, bottom)
    }

    override fun getPageWidth(): Int {
        return K2Render.getPageWidth(pageIndex)
    }

    override fun getPageHeight(): Int {
        return K2Render.getPageHeight(pageIndex)
    }

    override fun isAvailable(): Boolean {
        return closed
    }

    override fun isReady(): Boolean {
        return ready
    }

    override fun isRendering(): Boolean {
        return true
    }

    override fun open(file: File): Int {
        val k2Render = libsManager.getLibraryPath("lib_k2render")
        // Both properties are recomputed on each access, so every open re-lists the fonts and
        // re-reads memory.
        val fontFiles = fontFiles
        val renderCache = context.externalCacheDir
        val memoryBudget = memoryBudget
        // Returns K2Render's result unchanged. The password is null if setPassword was never
        // called.
        return K2Render.openDocument(k2Render, fontFiles, renderCache, memoryBudget, file, password)
    }

    override fun getPageCount(): Int {
        return K2Render.getPagesCount()
    }

    override fun isLoaded(): Boolean {
        return libsManager.isLoaded("lib_k2render")
    }

    override fun isInstalled(): Boolean {
        return libsManager.isInstalled("lib_k2render")
    }

    override fun setDownloadListener(listener: DownloadListener) {
        // Starts installation of lib_k2render through LibraryManager with this listener. The
        // listener itself is not stored here.
        libsManager.install("lib_k2render", listener)
    }
}
