/*
 * Tracks each pack through install, removal and failure in maps guarded by this object's lock, and
 * runs the slow work on one background thread. download registers the install and its listeners
 * under the lock. installPack then fetches the archive and unzips it into "<id>.tmp" while
 * CountingStream feeds setProgress, then renames it onto the pack directory. finishInstall clears
 * the tracking and reports the result. uninstall marks the pack as deleting, so it reads as not
 * installed at once, then removes the directory on the same thread.
 */
package library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.library.LibraryStatusListener;
import app.log.AnalyticsTracker;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Installs, finds and removes the library packs (native renderers, fonts, drivers, SANE). A pack
 * is a zip archive, taken from the app's assets when bundled there as "&lt;id&gt;.zip" and else
 * downloaded from the server set in pref "libraries_url"; it is unpacked into
 * &lt;filesDir&gt;/&lt;id&gt;. Listeners and download listeners are called on the main thread.
 */
public abstract class LibraryManager {
    private final Context context;
    /**
     * Every listener callback is posted through this handler, so listeners run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs installs and removals one at a time, in request order: an install asked for
     * after an uninstall of the same pack starts only once the files are gone.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Copy-on-write, so the main thread can iterate while other threads add or remove listeners.
     */
    private final List<LibraryStatusListener> listeners = new CopyOnWriteArrayList<>();
    // Progress of each running install, from 0 to 100, and the listeners waiting for it
    private final Map<String, Integer> progress = new HashMap<>();
    /**
     * An entry exists exactly while an install runs; it is added in download and removed in
     * finishInstall along with progress.
     */
    private final Map<String, List<DownloadListener>> pending = new HashMap<>();
    /**
     * Packs whose directory is being deleted; isInstalled treats them as absent.
     */
    private final Set<String> deleting = new HashSet<>();
    /**
     * Packs whose last install failed; a new download or a refresh clears them.
     */
    private final Set<String> failed = new HashSet<>();

    public LibraryManager(Context context) {
        this.context = context;
    }

    /**
     * Sent with each download, so that the server can pick the nearest copy.
     */
    public abstract String getProductKey();

    public File getLibraryDir(String id) {
        return new File(context.getFilesDir(), id);
    }

    public File getLibraryPath(String id) {
        return getLibraryDir(id);
    }

    public File getLibrary(String id) {
        return getLibraryDir(id);
    }

    public synchronized boolean isInstalled(String id) {
        // The directory appears only when the unpacked copy is renamed into place, so a running
        // install does not count as installed.
        return getLibraryDir(id).isDirectory() && !deleting.contains(id);
    }

    /**
     * A pack is supported once it is installed and can be used.
     */
    public boolean isSupported(String id) {
        return isInstalled(id);
    }

    /**
     * True when the pack can be installed without the network.
     */
    public boolean isAvailable(String id) {
        return isInstalled(id) || isBundled(id);
    }

    public boolean isBundled(String id) {
        try {
            // Opening and closing the asset is the test: a missing asset throws, giving false.
            context.getAssets().open(id + ".zip").close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean isInstalling(String id) {
        return progress.containsKey(id);
    }

    public synchronized boolean isDeleting(String id) {
        return deleting.contains(id);
    }

    public synchronized boolean hasFailed(String id) {
        return failed.contains(id);
    }

    /**
     * @return the install progress in percent, or -1 when no install is running
     */
    public synchronized int getProgress(String id) {
        Integer p = progress.get(id);
        return p != null ? p : -1;
    }

    /**
     * True when a native library of the pack is mapped into this process.
     */
    public boolean isLoaded(String id) {
        // The trailing separator stops a pack "abc" from matching the mapped files of a pack
        // "abcd".
        String dir = getLibraryDir(id).getAbsolutePath() + File.separator;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(dir)) {
                    return true;
                }
            }
        } catch (IOException e) {
            AnalyticsTracker.logError(e);
        }
        return false;
    }

    /**
     * @return the size in bytes of the installed pack, else of the bundled archive, else 0
     */
    public long getSize(String id) {
        if (isInstalled(id)) {
            return sizeOf(getLibraryDir(id));
        }
        try {
            // openFd throws for an asset stored compressed, which also gives 0.
            return context.getAssets().openFd(id + ".zip").getLength();
        } catch (IOException e) {
            return 0;
        }
    }

    public void install(String id) {
        download(id, null);
    }

    public void install(String id, DownloadListener listener) {
        download(id, listener);
    }

    /**
     * Installs the pack unless it is installed already. A second request while one runs waits for
     * the same install.
     */
    public void download(final String id, DownloadListener listener) {
        synchronized (this) {
            // isInstalled takes the same lock again, which Java monitors allow.
            if (isInstalled(id)) {
                if (listener != null) {
                    mainHandler.post(() -> listener.onComplete(true));
                }
                return;
            }
            List<DownloadListener> waiting = pending.get(id);
            // Joins the running install; a null listener adds nothing, but the call still returns
            // without starting another install.
            if (waiting != null) {
                if (listener != null) {
                    waiting.add(listener);
                }
                return;
            }
            waiting = new ArrayList<>();
            if (listener != null) {
                waiting.add(listener);
            }
            pending.put(id, waiting);
            progress.put(id, 0);
            // Clearing the failed mark makes hasFailed false for the new attempt.
            failed.remove(id);
        }
        // Sent outside the lock and before the background work starts, so listeners first see the
        // pack as installing at 0.
        notifyStatus(id);
        executor.execute(() -> finishInstall(id, installPack(id)));
    }

    public void uninstall(final String id) {
        synchronized (this) {
            if (!isInstalled(id)) {
                return;
            }
            // Marked before the files go, so isInstalled and download see the pack as absent
            // straight away.
            deleting.add(id);
        }
        notifyStatus(id);
        executor.execute(() -> {
            deleteRecursive(getLibraryDir(id));
            synchronized (LibraryManager.this) {
                deleting.remove(id);
            }
            notifyStatus(id);
        });
    }

    public void addListener(LibraryStatusListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LibraryStatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Forgets earlier failures and tells the listeners about each pack whose state was tracked.
     */
    public void refresh() {
        Set<String> ids;
        synchronized (this) {
            // The union of the failed, running and deleting ids is taken under the lock, and
            // notifications are sent after the lock is released.
            ids = new HashSet<>(failed);
            ids.addAll(progress.keySet());
            ids.addAll(deleting);
            failed.clear();
        }
        for (String id : ids) {
            notifyStatus(id);
        }
    }

    private boolean installPack(String id) {
        File dir = getLibraryDir(id);
        File tmp = new File(context.getFilesDir(), id + ".tmp");
        // Removes leftovers of an earlier attempt that did not finish.
        deleteRecursive(tmp);
        Response response = null;
        InputStream in = null;
        try {
            long length;
            // A bundled archive is used in preference to the network.
            if (isBundled(id)) {
                in = context.getAssets().open(id + ".zip");
                // download schedules this only when the pack is not installed, so getSize gives
                // the asset's length here; a length of 0 turns off progress reporting.
                length = getSize(id);
            } else {
                String base = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("libraries_url", "https://vendor.example/libs/");
                Request request = new Request.Builder()
                        .url(base + id + ".zip?country=" + getProductKey())
                        .build();
                response = client.newCall(request).execute();
                if (!response.isSuccessful() || response.body() == null) {
                    return false;
                }
                in = response.body().byteStream();
                // contentLength is -1 when the server sends no length, and CountingStream then
                // reports no progress.
                length = response.body().contentLength();
            }
            unzip(id, in, length, tmp);
            in.close();
            // The old directory is removed only after the archive has unpacked fully, so a failed
            // download leaves an installed pack as it was.
            deleteRecursive(dir);
            // A failed rename makes the whole install count as failed.
            return tmp.renameTo(dir);
        } catch (IOException e) {
            AnalyticsTracker.logError(e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (response != null) {
                response.close();
            }
            // After a successful rename nothing is left here; after a failure this removes the
            // partial unpack.
            deleteRecursive(tmp);
        }
    }

    private void unzip(String id, InputStream in, long length, File target) throws IOException {
        ZipInputStream zip = new ZipInputStream(new CountingStream(id, in, length));
        byte[] buffer = new byte[16 * 1024];
        ZipEntry entry;
        target.mkdirs();
        while ((entry = zip.getNextEntry()) != null) {
            File file = new File(target, entry.getName());
            // Each entry's canonical path must be the target or lie under it; an entry "../x.so"
            // resolves outside and aborts the whole install with IOException.
            String root = target.getCanonicalPath();
            String path = file.getCanonicalPath();
            if (!path.equals(root) && !path.startsWith(root + File.separator)) {
                throw new IOException("Invalid zip entry: " + entry.getName());
            }
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            // Creates the parent folders of files listed before their directory entries.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                int n;
                // read returns -1 at the end of the current entry, which ends the copy for that
                // file.
                while ((n = zip.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }

    private void finishInstall(String id, boolean success) {
        List<DownloadListener> waiting;
        synchronized (this) {
            // Both entries are removed together, so isInstalling is false before listeners hear
            // the result. waiting is never null, since download stored a list before scheduling
            // this.
            waiting = pending.remove(id);
            progress.remove(id);
            if (!success) {
                failed.add(id);
            }
        }
        mainHandler.post(() -> {
            // The list is empty when every caller passed a null listener.
            for (DownloadListener listener : waiting) {
                listener.onComplete(success);
            }
        });
        notifyStatus(id);
    }

    private void setProgress(String id, int percent) {
        List<DownloadListener> waiting;
        synchronized (this) {
            // The Integer is compared with an int, so it unboxes and compares by value; callbacks
            // are posted only when the percent changes.
            if (progress.get(id) == null || progress.get(id) == percent) {
                return;
            }
            progress.put(id, percent);
            // A snapshot is taken, since download may add listeners while the main thread
            // iterates.
            waiting = new ArrayList<>(pending.get(id));
        }
        mainHandler.post(() -> {
            for (DownloadListener listener : waiting) {
                listener.onProgress(percent);
            }
        });
        notifyStatus(id);
    }

    private void notifyStatus(String id) {
        mainHandler.post(() -> {
            for (LibraryStatusListener listener : listeners) {
                listener.onStatusChanged(id);
            }
        });
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion with
        // that file's length.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // Children go first because File.delete does not remove a non-empty directory; a failed
        // delete is ignored.
        file.delete();
    }

    // Reports the share of the archive read so far as the install progress
    private final class CountingStream extends FilterInputStream {
        private final String id;
        private final long length;
        private long done;

        CountingStream(String id, InputStream in, long length) {
            super(in);
            this.id = id;
            this.length = length;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // A read of -1 at the end of the stream counts nothing.
            count(b >= 0 ? 1 : 0);
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            count(Math.max(n, 0));
            return n;
        }

        private void count(int bytes) {
            done += bytes;
            if (length > 0) {
                // Capped at 99, so 100 is never sent as progress and completion comes only through
                // onComplete; 1,500,000 of 2,000,000 bytes read gives 75.
                setProgress(id, (int) Math.min(99, done * 100 / length));
            }
        }
    }
}
