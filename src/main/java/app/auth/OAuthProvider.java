package app.auth;

import android.util.Pair;

/**
 * OAuth 2.0 sign-in of a cloud provider: the page the user signs in on, and the exchange of an
 * authorization code or a refresh token for an access token (first) and a refresh token (second);
 * null when the exchange failed.
 */
public interface OAuthProvider {

    String getAuthorizationUrl();

    Pair<String, String> exchangeCode(String authorizationCode);

    Pair<String, String> refreshTokens(String refreshToken);
}
