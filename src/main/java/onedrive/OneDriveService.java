/*
 * Implements the cloud service contract for OneDrive on top of the HTTP base class, whose prefs,
 * handler, task submission, JSON fetching and download helpers it uses. Login state lives entirely
 * in two preference entries. onActivityResult and refreshAccessToken write them, and logout clears
 * them. download and listFolder check their item on the caller's thread, then do the network work
 * in a submitted task and post their callbacks to the handler.
 */
package onedrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.cloud.CloudItem;
import app.cloud.HttpCloudService;
import app.log.AnalyticsTracker;

import box.BoxFileItem;

import cloud.melsatia.CloudErrorLevel;
import cloud.melsatia.OperationResult;
import cloud.melsatia.ProgressCallback;
import cloud.melsatia.ResultCallback;

import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.huawei.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneDrive client over the Microsoft Graph REST API. Items carry their drive item id as a
 * BoxFileItem does; the root has the id "root". Tokens live in prefs under onedrive_access_token
 * and onedrive_refresh_token.
 */
public class OneDriveService extends HttpCloudService {

    /**
     * Item URLs are this prefix, then the URL-encoded drive item id, then a /content or /children
     * segment.
     */
    private static final String API_URL = "https://graph.microsoft.com/v1.0/me/drive/items/";
    private static final String TOKEN_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/token";
    private static final String CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";

    public OneDriveService(Context context) {
        super(context, "onedrive");
    }

    @Override
    public CloudItem getRootItem() {
        // The id "root" is accepted by the drive items endpoint as an alias of the drive's top
        // folder, so the root listing requests .../items/root/children.
        return new BoxFileItem("", "/", CloudItem.ItemType.FOLDER, "root");
    }

    @Override
    public String getRootId() {
        // Returns a label from resources, not the "root" id used to build URLs.
        return this.context.getString(R.string.onedrive);
    }

    @Override
    public boolean isLoggedIn() {
        // Only the refresh token counts; a stored access token alone does not make the user logged
        // in.
        return this.prefs.getString("onedrive_refresh_token", null) != null;
    }

    @Override
    public void logout() {
        this.prefs.edit().remove("onedrive_refresh_token").remove("onedrive_access_token").apply();
    }

    @Override
    public void download(CloudItem item, final File file, final ProgressCallback callback) {
        // Folders and items of any other CloudItem class are rejected at once, on the caller's
        // thread, with an error followed by onFinished.
        if (!item.isFile() || !(item instanceof BoxFileItem)) {
            callback.onError(CloudErrorLevel.ERROR, new CloudException(new IllegalArgumentException()));
            callback.onFinished(OperationResult.ERROR);
            return;
        }

        try {
            // The content request answers with a redirect to the file, which the client follows.
            final String url = API_URL + URLEncoder.encode(((BoxFileItem) item).getId(), "UTF-8") + "/content";
            this.submitTask(new Runnable() {
                @Override
                public void run() {
                    final DownloadResult result = OneDriveService.this.downloadFile(url, file, true, OneDriveService.this.createProgressListener(callback));
                    OneDriveService.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only an ERROR outcome reports onError; OK and any other status go
                            // straight to onFinished.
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
    public void listFolder(final CloudItem folder, final ResultCallback resultCallback) {
        if (!folder.isFolder() || !(folder instanceof BoxFileItem)) {
            resultCallback.onError(CloudErrorLevel.ERROR, new CloudException(new IllegalArgumentException()));
            resultCallback.onFinished(OperationResult.ERROR);
            return;
        }

        this.submitTask(new Runnable() {
            @Override
            public void run() {
                String url;
                try {
                    // If encoding fails, url stays null: the loop is skipped and the listing
                    // finishes as OK with no items.
                    url = API_URL + URLEncoder.encode(((BoxFileItem) folder).getId(), "UTF-8") + "/children";
                } catch (UnsupportedEncodingException e) {
                    url = null;
                }

                // Pages follow @odata.nextLink until the listing has none.
                while (url != null && !Thread.interrupted()) {
                    final ApiResponse response = OneDriveService.this.fetchJson(url);
                    // A failed request or an empty body ends the task through postEnd; items from
                    // earlier pages have already been posted.
                    if (response.status != OperationResult.OK || TextUtils.isEmpty(response.body)) {
                        OneDriveService.this.postEnd(response, resultCallback);
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(response.body);
                        JSONArray entries = json.getJSONArray("value");
                        for (int i = 0; i < entries.length(); ++i) {
                            JSONObject entry = entries.getJSONObject(i);
                            // An entry with a folder facet is a folder; anything else is treated
                            // as a file.
                            CloudItem.ItemType type = entry.has("folder") ? CloudItem.ItemType.FOLDER : CloudItem.ItemType.FILE;
                            String name = entry.getString("name");
                            // The child path joins the parent's getName() with the entry name and
                            // adds a slash for folders; under a parent whose name is empty, a
                            // folder entry "Photos" gets the path "Photos/".
                            String path = folder.getName() + name + (type == CloudItem.ItemType.FOLDER ? "/" : "");
                            final BoxFileItem item = new BoxFileItem(name, path, type, entry.getString("id"));
                            // Each item gets its own post, and posts to one handler run in order,
                            // so items arrive in listing order and before the onFinished posted
                            // after the loop.
                            OneDriveService.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    resultCallback.onResult(item);
                                }
                            });
                        }
                        // A missing nextLink yields null and ends the loop; otherwise the next
                        // pass requests that full URL as given.
                        url = json.optString("@odata.nextLink", null);
                    } catch (final JSONException e) {
                        // A malformed page stops the listing with an error; items already posted
                        // from this or earlier pages are not withdrawn.
                        AnalyticsTracker.logError(e);
                        OneDriveService.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                resultCallback.onError(CloudErrorLevel.ERROR, new CloudException(e));
                                resultCallback.onFinished(OperationResult.ERROR);
                            }
                        });
                        return;
                    }
                }

                // The loop can leave with a non-null url only when Thread.interrupted() returned
                // true, which also clears the flag, so that case reports CANCEL.
                final OperationResult status = url == null ? OperationResult.OK : OperationResult.CANCEL;
                OneDriveService.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resultCallback.onFinished(status);
                    }
                });
            }
        }, resultCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 13 marks the login result.
        if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
            // A missing extra reaches putString as null, which SharedPreferences treats as
            // removing that key; without a refresh token the user then counts as logged out.
            this.prefs.edit().putString("onedrive_access_token", data.getStringExtra("access_token")).putString("onedrive_refresh_token", data.getStringExtra("refresh_token")).apply();
        }
    }

    @Override
    protected String getAccessToken() {
        return this.prefs.getString("onedrive_access_token", null);
    }

    /**
     * Exchanges the stored refresh token for new tokens; on failure they are left unchanged.
     */
    @Override
    protected boolean refreshAccessToken() {
        String refreshToken = this.prefs.getString("onedrive_refresh_token", null);
        if (refreshToken == null) {
            return false;
        }
        FormBody body = new FormBody.Builder().add("client_id", CLIENT_ID).add("refresh_token", refreshToken).add("grant_type", "refresh_token").build();
        // execute() is synchronous and blocks the calling thread; the try-with-resources closes
        // the response on every path.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(TOKEN_URL).post(body).build()).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                JSONObject json = new JSONObject(response.body().string());
                // If the reply has no new refresh_token, the old one is kept. A reply without
                // access_token throws JSONException before anything is written, so the stored
                // tokens stay as they were.
                this.prefs.edit().putString("onedrive_access_token", json.getString("access_token")).putString("onedrive_refresh_token", json.optString("refresh_token", refreshToken)).apply();
                return true;
            }
        } catch (IOException | JSONException e) {
            AnalyticsTracker.logError(e);
        }
        return false;
    }
}
