/*
 * Downloads images over HTTP on a pool of three threads, decodes them with BitmapFactory and keeps
 * the most recent 32 in an LruCache keyed by URL. Each result is posted to the main thread and set
 * on the view.
 */
package license;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.AnalyticsTracker;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads images from the web into image views, keeping recent ones in memory.
 */
public final class LicenseManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Without a sizeOf override LruCache counts entries, so this holds 32 bitmaps whatever their
     * size.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(32);

    public LicenseManager(Context context) {
    }

    /**
     * The image is set on the main thread once loaded; a failed load leaves the view as it is.
     */
    public void loadImage(final String url, final ImageView view) {
        // Checked on the caller's thread: a hit sets the image at once, and two calls for the same
        // URL before it loads both download it.
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        executor.execute(() -> {
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                // decodeStream returns null for data it cannot decode, which leaves the view
                // alone.
                Bitmap bitmap = response.isSuccessful() && response.body() != null
                        ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                if (bitmap != null) {
                    cache.put(url, bitmap);
                    mainHandler.post(() -> view.setImageBitmap(bitmap));
                }
            } catch (IOException | IllegalArgumentException e) {
                AnalyticsTracker.logError(e);
            }
        });
    }
}
