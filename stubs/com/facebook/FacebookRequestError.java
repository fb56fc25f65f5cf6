// Stand-in for the Facebook SDK's FacebookRequestError (the SDK is not served): the "error"
// object of a Graph API answer.
package com.facebook;

import org.json.JSONObject;

public final class FacebookRequestError {

    private final String errorMessage;
    private final String errorRecoveryMessage;

    FacebookRequestError(JSONObject error) {
        this.errorMessage = error.optString("message", null);
        this.errorRecoveryMessage = error.optString("error_user_msg", errorMessage);
    }

    FacebookRequestError(Exception e) {
        this.errorMessage = e.toString();
        this.errorRecoveryMessage = e.getMessage();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorRecoveryMessage() {
        return errorRecoveryMessage;
    }
}
