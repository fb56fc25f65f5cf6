/*
 * Connects the app's generic cloud-service layer to the Dropbox HTTP API and keeps the access
 * token in shared preferences under one key. onActivityResult saves the token, isLoggedIn and
 * getAccessToken read it, and logout deletes it. download and listFolder check the item kind on
 * the calling thread and then pass a Runnable to submitTask. That worker makes the postJson
 * requests and delivers callbacks through handler. A download takes two requests, a temporary-link
 * lookup and then a downloadFile of that link, while a listing pages through list_folder and
 * list_folder/continue until has_more is false.
 */
package app.cloud.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.huawei.R;

import app.cloud.CloudItem;
import app.cloud.HttpCloudService;
import app.log.AnalyticsTracker;
import cloud.melsatia.CloudErrorLevel;
import cloud.melsatia.OperationResult;
import cloud.melsatia.ProgressCallback;
import cloud.melsatia.ResultCallback;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropboxProvider extends HttpCloudService {

    private static final String PREF_ACCESS_TOKEN = "dropbox_access_token";

    public DropboxProvider(Context context) {
        super(context, "dropbox");
    }

    @Override
    public CloudItem getRootItem() {
        return new CloudItem("", "/", CloudItem.ItemType.FOLDER);
    }

    @Override
    public String getRootId() {
        return context.getString(R.string.dropbox);
    }

    @Override
    public boolean isLoggedIn() {
        // Login state depends only on whether a token is stored, so logout removing the key is
        // enough to sign out.
        return prefs.getString(PREF_ACCESS_TOKEN, null) != null;
    }

    @Override
    public void logout() {
        prefs.edit().remove(PREF_ACCESS_TOKEN).apply();
    }

    @Override
    public void download(final CloudItem item, final File file, final ProgressCallback callback) {

        // A non-file item fails at once, on the caller's thread, before any request is made.
        if (!item.isFile()) {
            callback.onError(CloudErrorLevel.ERROR, new CloudException(new IllegalArgumentException()));
            callback.onFinished(OperationResult.ERROR);
            return;
        }

        try {

            // The body is built before submitTask, so a JSONException here is reported
            // synchronously on the calling thread rather than through handler.
            final JSONObject body = new JSONObject();
            body.put("path", item.getName());

            submitTask(new Runnable() {
                @Override
                public void run() {
                    final ApiResponse response = postJson("https://api.dropboxapi.com/2/files/get_temporary_link", body.toString());
                    // Either a non-OK status or an empty body ends the download here, and the link
                    // request's response is passed on to postEnd.
                    if (response.status != OperationResult.OK || TextUtils.isEmpty(response.body)) {
                        postEnd(response, callback);
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(response.body);
                        String link = json.getString("link");
                        // downloadFile runs on the worker thread, and only its outcome is posted
                        // to handler; onError is called only for an ERROR status, and onFinished
                        // always follows.
                        final DownloadResult result = downloadFile(link, file, false, createProgressListener(callback));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (result.status == OperationResult.ERROR) {
                                    callback.onError(result.errorType, result.exception);
                                }
                                callback.onFinished(result.status);
                            }
                        });
                    } catch (final JSONException ex) {
                        AnalyticsTracker.logError(ex);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(CloudErrorLevel.ERROR, new CloudException(ex));
                                callback.onFinished(OperationResult.ERROR);
                            }
                        });
                    }
                }
            }, callback);

        } catch (final JSONException ex) {
            AnalyticsTracker.logError(ex);
            callback.onError(CloudErrorLevel.ERROR, new CloudException(ex));
            callback.onFinished(OperationResult.ERROR);
        }
    }

    @Override
    public void listFolder(final CloudItem item, final ResultCallback callback) {

        if (!item.isFolder()) {
            callback.onError(CloudErrorLevel.ERROR, new CloudException(new IllegalArgumentException()));
            callback.onFinished(OperationResult.ERROR);
            return;
        }

        submitTask(new Runnable() {
            @Override
            public void run() {

                // An empty cursor marks the first page, which is addressed by path; later pages
                // are addressed only by the cursor returned from the previous response.
                String cursor = "";
                while (true) {

                    // Thread.interrupted clears the flag. Cancellation is only noticed between
                    // pages, and it ends the listing with CANCEL without reporting an error.
                    if (Thread.interrupted()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFinished(OperationResult.CANCEL);
                            }
                        });
                        return;
                    }

                    final JSONObject body = new JSONObject();

                    try {

                        if (!TextUtils.isEmpty(cursor)) {
                            body.put("cursor", cursor);
                        } else {
                            // The last character of the name is dropped, so a folder name "/docs/"
                            // is sent as "/docs" and "/" is sent as the empty string.
                            body.put("path", item.getName().substring(0, item.getName().length() - 1));
                        }

                    } catch (final JSONException ex) {
                        AnalyticsTracker.logError(ex);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(CloudErrorLevel.ERROR, new CloudException(ex));
                                callback.onFinished(OperationResult.ERROR);
                            }
                        });
                        return;
                    }

                    // The first request goes to list_folder and every later one goes to
                    // list_folder/continue; for example, a second page uses
                    // ".../list_folder/continue" with body {"cursor": ...}.
                    String url = "https://api.dropboxapi.com/2/files/list_folder" + (TextUtils.isEmpty(cursor) ? "" : "/continue");
                    ApiResponse response = postJson(url, body.toString());

                    // Only an empty body stops the loop here. postEnd gets the response with
                    // whatever status it carries.
                    if (TextUtils.isEmpty(response.body)) {
                        postEnd(response, callback);
                        return;
                    }

                    try {

                        JSONObject json = new JSONObject(response.body);
                        JSONArray array = json.getJSONArray("entries");

                        // Each entry is posted separately, so callback.onResult receives children
                        // one at a time in response order, and each onResult is queued on handler
                        // ahead of the final onFinished.
                        for (int i = 0; i < array.length(); i++) {


                            JSONObject jsonObject = array.getJSONObject(i);

                            CloudItem.ItemType type;
                            // Any tag value other than "folder" is treated as a file.
                            if (jsonObject.getString(".tag").equals("folder")) {
                                type = CloudItem.ItemType.FOLDER;
                            } else {
                                type = CloudItem.ItemType.FILE;
                            }

                            // Folders get a trailing "/", so path_lower "/docs" becomes "/docs/";
                            // the substring step removes that slash again when the folder is
                            // listed.
                            final CloudItem child = new CloudItem(
                                    jsonObject.getString("name"),
                                    jsonObject.getString("path_lower") + (type == CloudItem.ItemType.FOLDER ? "/" : ""),
                                    type
                            );

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(child);
                                }
                            });
                        }

                        // While has_more is true, the next cursor replaces the current one and the
                        // loop fetches another page; onFinished(OK) is posted only after the last
                        // page.
                        if (json.getBoolean("has_more")) {
                            cursor = json.getString("cursor");
                            continue;
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFinished(OperationResult.OK);
                            }
                        });

                        break;

                    } catch (final JSONException ex) {
                        AnalyticsTracker.logError(ex);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(CloudErrorLevel.ERROR, new CloudException(ex));
                                callback.onFinished(OperationResult.ERROR);
                            }
                        });
                        return;
                    }
                }
            }
        }, callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The token is stored only for request code 11 with RESULT_OK; any other result leaves the
        // stored token unchanged.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            String token = data.getStringExtra("access_token");
            prefs.edit().putString(PREF_ACCESS_TOKEN, token).apply();
        }
    }

    @Override
    protected String getAccessToken() {
        return prefs.getString(PREF_ACCESS_TOKEN, null);
    }

    @Override
    protected boolean refreshAccessToken() {
        return true;
    }
}
