// Stand-in for the Facebook SDK's AccessToken (the SDK and its sign-in are not served). Facebook
// sign-in is not rebuilt: there is no current token unless one is set, e.g. by a test.
package com.facebook;

import java.util.Date;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final Date expires;

    public AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return expires != null && new Date().after(expires);
    }
}
