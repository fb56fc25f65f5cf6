/*
 * Implements the OAuth provider for Box. It builds the authorization URL and turns either an
 * authorization code or a refresh token into an access/refresh token pair by posting a form to the
 * Box token endpoint. exchangeCode and refreshTokens both delegate to requestTokens and pass null
 * for the argument they do not use. Network and JSON failures are logged and yield null rather
 * than an exception.
 */
package box;

import android.util.Pair;

import app.auth.OAuthProvider;
import app.log.AnalyticsTracker;
import app.network.TlsSocketUtils;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxAuthenticator implements OAuthProvider {
    /**
     * Built once per instance and shared by every token request this object makes; the builder is
     * passed through TlsSocketUtils before build.
     */
    private final OkHttpClient authClient = TlsSocketUtils.useSystemTrustManager(new OkHttpClient.Builder()).build();

    @Override
    public String getAuthorizationUrl() {
        return "https://www.box.com/api/oauth2/authorize?response_type=code&client_id=" + "YOUR_BOX_CLIENT_ID";
    }

    @Override
    public Pair<String, String> exchangeCode(String authorizationCode) {
        return this.requestTokens(authorizationCode, null);
    }

    @Override
    public Pair<String, String> refreshTokens(String refreshToken) {
        return this.requestTokens(null, refreshToken);
    }

    // Exchanges an authorization code or a refresh token for a new access/refresh token pair
    private Pair<String, String> requestTokens(String authorizationCode, String refreshToken) {
        String accessToken = null;
        String newRefreshToken = null;
        Response response = null;

        try {
            FormBody.Builder params = (new FormBody.Builder()).add("client_id", "YOUR_BOX_CLIENT_ID").add("client_secret", "YOUR_BOX_CLIENT_SECRET");
            // A non-null code makes this an authorization_code grant; refreshTokens passes null
            // here, so only the branch below runs.
            if (authorizationCode != null) {
                params.add("code", authorizationCode).add("grant_type", "authorization_code");
            }

            if (refreshToken != null) {
                params.add("refresh_token", refreshToken).add("grant_type", "refresh_token");
            }

            response = this.authClient.newCall((new Request.Builder()).url("https://www.box.com/api/oauth2/token").post(params.build()).build()).execute();
            // A non-2xx status or a missing body leaves both tokens null, so the method returns
            // null without logging anything.
            if (response.isSuccessful() && response.body() != null) {
                JSONObject json = new JSONObject(response.body().string());
                // getString throws JSONException when a key is absent, so a reply without
                // refresh_token is logged and also ends in null.
                accessToken = json.getString("access_token");
                newRefreshToken = json.getString("refresh_token");
            }
        } catch (IOException e) {
            AnalyticsTracker.logError(e);
        } catch (JSONException e) {
            AnalyticsTracker.logError(e);
        } finally {
            // Runs on every path, including exceptions, so the response's connection is released
            // even when parsing fails.
            if (response != null) {
                response.close();
            }

        }

        // A pair is returned only when both values were read; callers such as
        // BoxCloudService.refreshAccessToken treat null as failure.
        return accessToken != null && newRefreshToken != null ? Pair.create(accessToken, newRefreshToken) : null;
    }
}
