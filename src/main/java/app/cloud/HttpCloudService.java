/*
 * Adds an OkHttp client and a five-thread pool to the cloud base, with blocking helpers that send
 * bearer-authorized GET and JSON POST requests or stream a download into a file, returning status
 * objects instead of throwing. A 401 on GET or an authorized download triggers refreshAccessToken
 * and up to three retries; other HTTP failures are mapped by toCloudError. Subclasses run such
 * work by passing a Runnable and its callback to submitTask, which records both under the
 * runningTasks lock so that cancelAll can report CANCEL and interrupt them. postEnd and
 * createProgressListener move results and progress onto the main thread.
 */
package app.cloud;

import android.content.Context;
import android.util.Pair;

import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.log.AnalyticsTracker;
import app.network.TlsSocketUtils;
import cloud.melsatia.CloudCallback;
import cloud.melsatia.CloudErrorLevel;
import cloud.melsatia.OperationResult;
import cloud.melsatia.ProgressCallback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * HTTP based cloud provider with token authorization.
 */
public abstract class HttpCloudService extends CloudService {

    /**
     * Content type sent with every postJson body.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * At most five tasks run at once; further submissions wait in the pool's queue until a thread
     * frees up.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(5);
    private final OkHttpClient httpClient;
    /**
     * Both maps are keyed by the caller's Runnable and guarded by locking runningTasks; an entry
     * lives from submitTask until the task finishes or cancelAll clears it.
     */
    private final HashMap<Runnable, Future<?>> runningTasks = new HashMap<>();
    private final HashMap<Runnable, CloudCallback> taskCallbacks = new HashMap<>();

    protected HttpCloudService(Context context, String serviceName) {
        super(context, serviceName);
        // Only the two listed service keys get a client built through
        // TlsSocketUtils.useSystemTrustManager; every other service uses a default OkHttpClient.
        boolean useSystemTls = serviceName.equals("box") || serviceName.equals("dropbox");
        if (useSystemTls) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder = TlsSocketUtils.useSystemTrustManager(builder);
            this.httpClient = builder.build();
        } else {
            this.httpClient = new OkHttpClient();
        }
    }

    /**
     * Read on every request, so a retry after a refresh sends the new token.
     */
    protected abstract String getAccessToken();

    /**
     * Returns whether a new token was obtained; false stops the retry path and yields an AUTH
     * error.
     */
    protected abstract boolean refreshAccessToken();

    /**
     * Result of fetchJson or postJson: body is set only for OK, errorType and exception only for
     * ERROR, and CANCEL carries none of them.
     */
    public static class ApiResponse {
        public final OperationResult status;
        public final String body;
        public final CloudErrorLevel errorType;
        public final CloudException exception;

        ApiResponse(OperationResult status, String body,
                    CloudErrorLevel errorType, CloudException exception) {
            this.status = status;
            this.body = body;
            this.errorType = errorType;
            this.exception = exception;
        }
    }

    /**
     * Ends a task with the response's status on the main thread; onError comes first, for ERROR
     * only, so a cancelled request reports just onFinished.
     */
    protected void postEnd(final ApiResponse response, final CloudCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (response.status == OperationResult.ERROR) {
                    callback.onError(response.errorType, response.exception);
                }
                callback.onFinished(response.status);
            }
        });
    }

    protected ApiResponse fetchJson(String url) {
        return fetchJsonWithRetry(url, 0);
    }

    /**
     * attempt counts refreshed retries, starting at 0. For example, a 401 answered by a successful
     * refresh calls again with attempt 1, and so on; a 401 at attempt 3 returns AUTH without
     * trying to refresh again.
     */
    private ApiResponse fetchJsonWithRetry(String url, int attempt) {
        Response response = null;
        try {
            Request.Builder requestBuilder = new Request.Builder()
                    .get()
                    .url(url)
                    .header("Authorization", "Bearer " + getAccessToken());
            // execute blocks the calling thread, and Android rejects network calls on the main
            // thread, so this must run on a background thread.
            response = httpClient.newCall(requestBuilder.build()).execute();

            if (response.isSuccessful() && response.body() != null) {
                // string() reads the whole body before the finally block closes the response.
                return new ApiResponse(OperationResult.OK, response.body().string(), null, null);
            }

            if (response.code() == 401) {
                // The retry runs inside this try, so this response is closed only after the nested
                // call returns.
                if (attempt < 3 && refreshAccessToken()) {
                    return fetchJsonWithRetry(url, attempt + 1);
                }
                CloudAuthException authEx = new CloudAuthException("Can't refresh access token");
                return new ApiResponse(OperationResult.ERROR, null, CloudErrorLevel.AUTH, authEx);
            }

            Pair<CloudErrorLevel, CloudException> error = toCloudError(response.code(), response.message());
            return new ApiResponse(OperationResult.ERROR, null, error.first, error.second);

        } catch (InterruptedIOException e) {
            // Reported as CANCEL rather than ERROR: an interrupt from cancelAll during I/O
            // surfaces here, and so do socket timeouts, since SocketTimeoutException is an
            // InterruptedIOException.
            AnalyticsTracker.logError(e);
            return new ApiResponse(OperationResult.CANCEL, null, null, null);
        } catch (IOException e) {
            AnalyticsTracker.logError(e);
            CloudException ex = new CloudException(e);
            return new ApiResponse(OperationResult.ERROR, null, CloudErrorLevel.ERROR, ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Outcome of downloadFile; like ApiResponse but with no body, since the data goes straight
     * into the target file.
     */
    public static class DownloadResult {
        public final OperationResult status;
        public final CloudErrorLevel errorType;
        public final CloudException exception;

        private DownloadResult(OperationResult status, CloudErrorLevel errorType, CloudException exception) {
            this.status = status;
            this.errorType = errorType;
            this.exception = exception;
        }
    }

    public interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * With withAuth false, no Authorization header is sent and the refresh path is skipped, so a
     * 401 goes to toCloudError and comes back as AUTH.
     */
    protected DownloadResult downloadFile(String url, File targetFile, boolean withAuth, ProgressListener progressListener) {
        return downloadWithRetry(url, targetFile, withAuth, progressListener, 0);
    }

    private DownloadResult downloadWithRetry(String url, File targetFile, boolean withAuth, ProgressListener progressListener, int attempt) {
        Response response = null;
        try {
            Request.Builder requestBuilder = new Request.Builder()
                    .get()
                    .url(url);
            if (withAuth) {
                requestBuilder.header("Authorization", "Bearer " + getAccessToken());
            }
            response = httpClient.newCall(requestBuilder.build()).execute();

            if (response.isSuccessful() && response.body() != null) {
                OutputStream out = null;
                try {
                    // Creates targetFile or truncates an existing one before any data is read.
                    out = new FileOutputStream(targetFile);
                    java.io.InputStream input = response.body().byteStream();
                    long totalBytes = response.body().contentLength();
                    long downloadedBytes = 0;
                    byte[] buffer = new byte[4096];
                    int read;
                    int lastProgress = 0;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked once per 4096-byte chunk; Thread.interrupted clears the flag,
                        // and the early return still closes the file and the response through both
                        // finally blocks.
                        if (Thread.interrupted()) {
                            return new DownloadResult(OperationResult.CANCEL, null, null);
                        }
                        out.write(buffer, 0, read);
                        downloadedBytes += read;
                        // contentLength is -1 when the server gives no length, and then no
                        // progress is reported.
                        if (totalBytes > 0) {
                            // Integer percent, reported only when it rises. For example, with
                            // 1,000,000 bytes in total, 8,192 bytes gives 0 and nothing is sent,
                            // and 12,288 gives 1 and is sent. Each percent is sent at most once,
                            // and values are skipped when one chunk spans several percent.
                            int progress = (int) (downloadedBytes * 100 / totalBytes);
                            if (progress > lastProgress) {
                                lastProgress = progress;
                                progressListener.onProgress(progress);
                            }
                        }
                    }
                    return new DownloadResult(OperationResult.OK, null, null);
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }

            if (response.code() == 401 && withAuth) {
                if (attempt < 3 && refreshAccessToken()) {
                    return downloadWithRetry(url, targetFile, withAuth, progressListener, attempt + 1);
                }
                CloudAuthException authEx = new CloudAuthException("Can't refresh access token");
                return new DownloadResult(OperationResult.ERROR, CloudErrorLevel.AUTH, authEx);
            }

            Pair<CloudErrorLevel, CloudException> error = toCloudError(response.code(), response.message());
            return new DownloadResult(OperationResult.ERROR, error.first, error.second);

        } catch (InterruptedIOException e) {
            AnalyticsTracker.logError(e);
            return new DownloadResult(OperationResult.CANCEL, null, null);
        } catch (IOException e) {
            AnalyticsTracker.logError(e);
            CloudException ex = new CloudException(e);
            return new DownloadResult(OperationResult.ERROR, CloudErrorLevel.ERROR, ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Unlike fetchJson, a 401 here gets no token refresh or retry; it goes to toCloudError and
     * comes back as AUTH.
     */
    protected ApiResponse postJson(String url, String jsonBody) {
        Response response = null;
        try {
            RequestBody body = RequestBody.create(JSON_TYPE, jsonBody);
            Request.Builder requestBuilder = new Request.Builder()
                    .post(body)
                    .url(url)
                    .header("Authorization", "Bearer " + getAccessToken());
            response = httpClient.newCall(requestBuilder.build()).execute();

            if (response.isSuccessful() && response.body() != null) {
                return new ApiResponse(OperationResult.OK, response.body().string(), null, null);
            }

            Pair<CloudErrorLevel, CloudException> error = toCloudError(response.code(), response.message());
            return new ApiResponse(OperationResult.ERROR, null, error.first, error.second);

        } catch (InterruptedIOException e) {
            AnalyticsTracker.logError(e);
            return new ApiResponse(OperationResult.CANCEL, null, null, null);
        } catch (IOException e) {
            AnalyticsTracker.logError(e);
            CloudException ex = new CloudException(e);
            return new ApiResponse(OperationResult.ERROR, null, CloudErrorLevel.ERROR, ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Wraps a ProgressCallback so that percents reported on the download's worker thread are
     * posted to the main-thread handler in the order they arrive.
     */
    protected ProgressListener createProgressListener(final ProgressCallback callback) {
        return new ProgressListener() {
            @Override
            public void onProgress(final int percent) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgress(percent);
                    }
                });
            }
        };
    }

    /**
     * Runs the task in the background; its callback is told about cancellation by cancelAll().
     */
    protected void submitTask(final Runnable task, CloudCallback cb) {
        // The lock is held across submit and put so the wrapper cannot remove its entry before it
        // is added; its removal block waits until this block exits.
        synchronized (runningTasks) {
        taskCallbacks.put(task, cb);
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // If the worker thread is already interrupted when the wrapper starts, task.run()
                // is skipped; Thread.interrupted also clears the flag.
                if (!Thread.interrupted()) {
                    task.run();
                    // Removal happens only after run returns, so the task stays cancellable, and
                    // its callback can receive CANCEL from cancelAll, for as long as it runs.
                    synchronized (runningTasks) {
                        runningTasks.remove(task);
                        taskCallbacks.remove(task);
                    }
                }
            }
        });
        runningTasks.put(task, future);
        }
    }

    @Override
    public void cancelAll() {
        synchronized (runningTasks) {
        // Callbacks are invoked on the thread calling cancelAll, with the lock held and before any
        // future is cancelled.
        for (CloudCallback cb: taskCallbacks.values()) {
            cb.onFinished(OperationResult.CANCEL);
        }
        taskCallbacks.clear();
        for (Future<?> f: runningTasks.values()) {
            // cancel(true) interrupts running workers, which the download loop and OkHttp I/O turn
            // into CANCEL results; queued tasks never start.
            f.cancel(true);
        }
        runningTasks.clear();
        }
    }

    /**
     * 401 maps to AUTH with a CloudAuthException, 429 to MANY_REQUESTS, 500 to 599 to SERVER, and
     * any other code to ERROR. For example, 503 with the text Unavailable gives SERVER and the
     * message "HTTP error 503: Unavailable". Callers in this class pass response.message(), the
     * status text, as body.
     */
    protected Pair<CloudErrorLevel, CloudException> toCloudError(int statusCode, String body) {
        String msg = "HTTP error " + statusCode + ": " + body;
        CloudErrorLevel level;
        CloudException exception;

        if (statusCode == 401) {
            level = CloudErrorLevel.AUTH;
            exception = new CloudAuthException(msg);
        } else {
            exception = new CloudException(msg);
            if (statusCode == 429) {
                level = CloudErrorLevel.MANY_REQUESTS;
            } else if (statusCode >= 500 && statusCode <= 599) {
                level = CloudErrorLevel.SERVER;
            } else {
                level = CloudErrorLevel.ERROR;
            }
        }
        return new Pair<>(level, exception);
    }
}
