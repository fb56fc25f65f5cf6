package box;

import android.util.Pair;

import app.auth.OAuthProvider;
import app.log.AnalyticsTracker;
import app.network.TlsSocketUtils;

import java.io.IOException;

import lc.a0_2;
import lc.c0_2;
import lc.q_2;
import lc.x_2;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxAuthenticator implements OAuthProvider {
    /**
     * Built once per authenticator. BoxCloudService creates a new authenticator for every refresh.
     */
    private final x_2 authClient = TlsSocketUtils.useSystemTrustManager(new x_2.b_2()).a();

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
        c0_2 response = null;

        try {
            q_2.a_2 params = (new q_2.a_2()).a("client_id", "YOUR_BOX_CLIENT_ID").a("client_secret", "YOUR_BOX_CLIENT_SECRET");
            if (authorizationCode != null) {
                params.a("code", authorizationCode).a("grant_type", "authorization_code");
            }

            if (refreshToken != null) {
                params.a("refresh_token", refreshToken).a("grant_type", "refresh_token");
            }

            response = this.authClient.a((new a0_2.a_2()).i("https://www.box.com/api/oauth2/token").g(params.b()).a()).d();
            if (response.q() && response.b() != null) {
                // A missing field throws JSONException. It is logged, and the method returns null.
                JSONObject json = new JSONObject(response.b().o());
                accessToken = json.getString("access_token");
                newRefreshToken = json.getString("refresh_token");
            }
        } catch (IOException e) {
            AnalyticsTracker.logError(e);
        } catch (JSONException e) {
            AnalyticsTracker.logError(e);
        } finally {
            // The response is closed whether or not parsing succeeded.
            if (response != null) {
                response.close();
            }

        }

        return accessToken != null && newRefreshToken != null ? Pair.create(accessToken, newRefreshToken) : null;
    }
}
