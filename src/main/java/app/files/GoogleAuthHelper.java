package app.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import app.log.AnalyticsTracker;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Google OAuth 2.0 for the Drive and Gmail sources: the sign-in page is opened for a scope, an
 * authorization code that comes back is exchanged for an access and a refresh token, and a refresh
 * token is exchanged for a new access token. CLIENT_ID is a placeholder: the sign-in page needs an
 * OAuth client id registered for this app.
 */
public class GoogleAuthHelper {

    public static final int REQUEST_CODE_SIGN_IN = 9001;

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
    private static final String AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";
    private static final String TOKEN_URL = "https://oauth2.googleapis.com/token";

    public interface AuthCallback {
        /**
         * Gets the access token first and the refresh token second, or null when the exchange
         * failed.
         */
        void onResult(Pair<String, String> result);
    }

    /**
     * Opens the Google sign-in page for the scope; its result returns to the fragment under
     * REQUEST_CODE_SIGN_IN.
     */
    public static void startSignIn(Fragment fragment, String scope) {
        Uri uri = Uri.parse(AUTH_URL).buildUpon()
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("access_type", "offline")
                .appendQueryParameter("scope", scope)
                .build();
        try {
            fragment.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), REQUEST_CODE_SIGN_IN);
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
    }

    /**
     * Returns true when the result carries an authorization code; the code is then exchanged in
     * the background and the callback runs on the activity's UI thread.
     */
    public static boolean handleActivityResult(int requestCode, Intent data, final Activity activity, final AuthCallback callback) {
        if (requestCode != REQUEST_CODE_SIGN_IN || data == null) {
            return false;
        }
        String code = data.getStringExtra("code");
        if (code == null && data.getData() != null) {
            code = data.getData().getQueryParameter("code");
        }
        if (code == null) {
            return false;
        }
        final String authCode = code;
        new Thread(() -> {
            Pair<String, String> tokens = null;
            try {
                JSONObject json = postToken(new FormBody.Builder()
                        .add("code", authCode)
                        .add("client_id", CLIENT_ID)
                        .add("redirect_uri", REDIRECT_URI)
                        .add("grant_type", "authorization_code")
                        .build());
                if (json != null) {
                    tokens = new Pair<>(json.getString("access_token"), json.optString("refresh_token", null));
                }
            } catch (Exception e) {
                AnalyticsTracker.logError(e);
            }
            final Pair<String, String> result = tokens;
            activity.runOnUiThread(() -> callback.onResult(result));
        }).start();
        return true;
    }

    /**
     * Blocks while the token endpoint answers, so call it off the main thread. Returns the new
     * access token, or null when the refresh failed.
     */
    public static String refreshAccessToken(String refreshToken, Context context) {
        if (refreshToken == null) {
            return null;
        }
        try {
            JSONObject json = postToken(new FormBody.Builder()
                    .add("refresh_token", refreshToken)
                    .add("client_id", CLIENT_ID)
                    .add("grant_type", "refresh_token")
                    .build());
            return json != null ? json.getString("access_token") : null;
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
            return null;
        }
    }

    private static JSONObject postToken(FormBody body) throws Exception {
        Request request = new Request.Builder().url(TOKEN_URL).post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.isSuccessful() && response.body() != null ? new JSONObject(response.body().string()) : null;
        }
    }
}
