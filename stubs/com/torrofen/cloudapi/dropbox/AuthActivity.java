/*
 * Stand-in for the cloud API library's Dropbox AuthActivity (the Dropbox sign-in screen, not
 * served). It signs nobody in: h() tells whether the app declares this activity, n() makes the
 * intent that starts it, and the activity finishes at once, so the result i stays null.
 */
package com.torrofen.cloudapi.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AuthActivity extends Activity {

    /**
     * The result of the last sign-in, null when there was none.
     */
    public static Intent i;

    public static boolean h(Context context, String appKey, boolean alertUser) {
        return !context.getPackageManager().queryIntentActivities(new Intent(context, AuthActivity.class), 0).isEmpty();
    }

    public static Intent n(Context context, String appKey, String webHost, String apiType) {
        return new Intent(context, AuthActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        i = null;
        finish();
    }
}
