/*
 * Connects Box to the app's generic HTTP cloud service. Login state lives in the inherited prefs
 * under box_access_token and box_refresh_token, which onActivityResult fills in and
 * refreshAccessToken renews through BoxAuthenticator. Downloads and folder listings are queued
 * with submitTask; their results come back through runnables posted to the inherited handler. Each
 * path shown here ends a request with a single onFinished call, preceded by onError when the
 * outcome is an error. Items are BoxFileItem instances, whose getId supplies the id placed in each
 * API URL.
 */
package box;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import app.cloud.CloudItem;
import app.cloud.HttpCloudService;
import app.log.AnalyticsTracker;

import cloud.melsatia.CloudErrorLevel;
import cloud.melsatia.OperationResult;
import cloud.melsatia.ProgressCallback;
import cloud.melsatia.ResultCallback;

import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.huawei.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxCloudService extends HttpCloudService {
    public BoxCloudService(Context context) {
        super(context, "box");
    }

    @Override
    public CloudItem getRootItem() {
        // The root has an empty name, path "/" and id "0"; listFolder puts that id into the
        // folders URL.
        return new BoxFileItem("", "/", CloudItem.ItemType.FOLDER, "0");
    }

    @Override
    public String getRootId() {
        // Returns the text of the R.string.box resource from the context, not the "0" id used by
        // getRootItem.
        return this.context.getString(R.string.box);
    }

    @Override
    public boolean isLoggedIn() {
        // Only the refresh token counts; an access token stored on its own does not make the
        // service report a login.
        return this.prefs.getString("box_refresh_token", (String) null) != null;
    }

    @Override
    public void logout() {
        // apply() writes asynchronously, but later reads through the same prefs object already see
        // both keys removed.
        this.prefs.edit().remove("box_refresh_token").remove("box_access_token").apply();
    }

    @Override
    public void download(CloudItem boxCloudItem, File file, ProgressCallback callback) {
        // Anything but a BoxFileItem file fails immediately: onError, then onFinished(ERROR).
        if (!boxCloudItem.isFile() || !(boxCloudItem instanceof BoxFileItem)) {
            callback.onError(CloudErrorLevel.ERROR, new CloudException(new IllegalArgumentException()));
            callback.onFinished(OperationResult.ERROR);
            return;
        }

        try {
            // The id is URL-encoded before it goes into the path. The catch below handles the
            // checked exception that encode declares.
            String url = String.format("https://api.box.com/2.0/files/%1$s/content", new Object[]{URLEncoder.encode(((BoxFileItem) boxCloudItem).getId(), "UTF-8")});
            this.submitTask(new Runnable() {
                @Override
                public void run() {
                    // Runs on the worker thread that submitTask uses; the final argument to
                    // downloadFile is the listener that createProgressListener builds from the
                    // caller's callback.
                    final BoxCloudService.DownloadResult result = BoxCloudService.this.downloadFile(url, file, true, BoxCloudService.this.createProgressListener(callback));
                    // The outcome is handed to the handler, so onError and onFinished run on the
                    // handler's thread and not on the worker thread.
                    BoxCloudService.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result.status == OperationResult.ERROR) {
                                callback.onError(result.errorType, result.exception);
                            }

                            callback.onFinished(result.status);
                        }
                    });
                }
            }, callback);
        } catch (UnsupportedEncodingException e) {
            AnalyticsTracker.logError(e);
            callback.onError(CloudErrorLevel.ERROR, new CloudException(e));
            callback.onFinished(OperationResult.ERROR);
        }
    }

    @Override
    public void listFolder(final CloudItem BoxCloudItem, final ResultCallback resultCallback) {
        if (!BoxCloudItem.isFolder() || !(BoxCloudItem instanceof BoxFileItem)) {
            resultCallback.onError(CloudErrorLevel.ERROR, new CloudException(new IllegalArgumentException()));
            resultCallback.onFinished(OperationResult.ERROR);
            return;
        }

        this.submitTask(new Runnable() {
            @Override
            public void run() {
                // Counts the entries received so far and is used as the next page's offset. For
                // example, with total_count 250, requests go out at offsets 0, 100 and 200, and
                // the listing finishes once offset reaches 250.
                int offset = 0;

                // Page through the folder contents until every entry has been delivered
                while (!Thread.interrupted()) {
                    BoxCloudService.ApiResponse response = BoxCloudService.this.fetchJson(String.format(Locale.US, "https://api.box.com/2.0/folders/%1$s/items?limit=100&offset=%2$d", ((BoxFileItem) BoxCloudItem).getId(), offset));
                    // An empty body ends the listing with the response's status.
                    if (TextUtils.isEmpty(response.body)) {
                        // postEnd belongs to the base class and receives both the response and the
                        // callback; the listing stops here.
                        BoxCloudService.this.postEnd(response, resultCallback);
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(response.body);
                        int totalCount = json.getInt("total_count");
                        JSONArray entries = json.getJSONArray("entries");
                        // The offset advances by the size of this page before any entry is parsed,
                        // so the total stays correct as long as the page parses.
                        offset += entries.length();

                        for (int i = 0; i < entries.length(); ++i) {
                            JSONObject entry = entries.getJSONObject(i);
                            CloudItem.ItemType type;
                            // Any type other than "folder" is treated as a file.
                            if (entry.getString("type").equals("folder")) {
                                type = CloudItem.ItemType.FOLDER;
                            } else {
                                type = CloudItem.ItemType.FILE;
                            }

                            String name = entry.getString("name");
                            // The child's path is the parent's name followed by the entry's name;
                            // a folder gets a trailing "/".
                            String path = BoxCloudItem.getName() + name + (type == CloudItem.ItemType.FOLDER ? "/" : "");
                            final BoxFileItem item = new BoxFileItem(name, path, type, entry.getString("id"));
                            // Each entry is posted on its own, so onResult calls reach the handler
                            // in page order and ahead of the onFinished posted later.
                            BoxCloudService.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    resultCallback.onResult(item);
                                }
                            });
                        }

                        // total_count from the latest page decides when to stop; when offset is
                        // still short, the loop requests the next page.
                        if (offset >= totalCount) {
                            BoxCloudService.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    resultCallback.onFinished(OperationResult.OK);
                                }
                            });
                            return;
                        }
                    } catch (JSONException e) {
                        // Copied into a final local so the anonymous Runnable below can use it.
                        final JSONException error = e;
                        AnalyticsTracker.logError(e);
                        BoxCloudService.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                resultCallback.onError(CloudErrorLevel.ERROR, new CloudException(error));
                                resultCallback.onFinished(OperationResult.ERROR);
                            }
                        });
                        return;
                    }
                }

                // Reached only when Thread.interrupted() returns true, which also clears the
                // thread's interrupt flag; the listing then ends as CANCEL.
                BoxCloudService.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resultCallback.onFinished(OperationResult.CANCEL);
                    }
                });
            }
        }, resultCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 14 with RESULT_OK is handled; both tokens are read from the Intent's
        // extras and saved together.
        if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            this.prefs.edit().putString("box_access_token", data.getStringExtra("access_token")).putString("box_refresh_token", data.getStringExtra("refresh_token")).apply();
        }

    }

    @Override
    protected String getAccessToken() {
        return this.prefs.getString("box_access_token", (String) null);
    }

    @Override
    protected boolean refreshAccessToken() {
        // A new BoxAuthenticator is made on each call and is given the stored refresh token.
        Pair tokens = (new BoxAuthenticator()).refreshTokens(this.prefs.getString("box_refresh_token", (String) null));
        if (tokens != null) {
            // Both values are replaced, so the next refresh uses the refresh token that came back
            // from this one.
            this.prefs.edit().putString("box_access_token", (String) tokens.first).putString("box_refresh_token", (String) tokens.second).apply();
            return true;
        } else {
            // On failure the stored tokens are left as they were.
            return false;
        }
    }
}
