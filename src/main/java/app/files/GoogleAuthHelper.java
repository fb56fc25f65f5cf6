package app.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import com.torrofen.cloudapi.AuthActivity;

import org.json.JSONObject;

import app.log.AnalyticsTracker;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Google OAuth 2.0 for the Drive and Gmail sources. The sign-in is a stand-in (Google sign-in is
 * not rebuilt here): it opens the stand-in sign-in screen com.torrofen.cloudapi.AuthActivity, which
 * returns an access and a refresh token. Refreshing an access token is the real exchange: a plain
 * HTTPS POST of the refresh token to Google's token endpoint. CLIENT_ID is a placeholder: the token
 * endpoint needs an OAuth client id registered for this app.
 */
public class GoogleAuthHelper {

    public static final int REQUEST_CODE_SIGN_IN = 9001;

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String TOKEN_URL = "https://oauth2.googleapis.com/token";

    public interface AuthCallback {
        /**
         * Gets the access token first and the refresh token second.
         */
        void onResult(Pair<String, String> result);
    }

    /**
     * Opens the stand-in sign-in screen for the scope; its result returns to the fragment under
     * REQUEST_CODE_SIGN_IN.
     */
    public static void startSignIn(Fragment fragment, String scope) {
        Intent intent = new Intent(fragment.requireContext(), AuthActivity.class);
        intent.putExtra("service", "google");
        intent.putExtra("scope", scope);
        fragment.startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
    }

    /**
     * Returns true when the result carries the tokens; the callback then runs on the main thread
     * after the caller has returned.
     */
    public static boolean handleActivityResult(int requestCode, Intent data, final Activity activity, final AuthCallback callback) {
        if (requestCode != REQUEST_CODE_SIGN_IN || data == null || data.getStringExtra("access_token") == null) {
            return false;
        }
        final Pair<String, String> tokens = new Pair<>(data.getStringExtra("access_token"), data.getStringExtra("refresh_token"));
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(tokens));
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
