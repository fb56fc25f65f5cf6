/*
 * Starts a sign-in activity for a fixed app key and reads an access secret from the static intent
 * held in AuthActivity.i.
 */
package app.cloud.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torrofen.cloudapi.dropbox.AuthActivity;

public class DropboxAuth {

    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";

    public static void startAuth(Context context) {

        boolean hasLauncher = AuthActivity.h(context, APP_KEY, true);
        // If this check returns false, no intent is built and nothing is started.
        if (!hasLauncher) {
            return;
        }
        Intent intent = AuthActivity.n(context, APP_KEY, "www.dropbox.com", "1");
        // A context that is not an Activity has no task to start the activity in, so Android
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static String getAccessSecret() {

        Intent intent = AuthActivity.i;
        if (intent == null) {
            return null;
        }

        String token = intent.getStringExtra("ACCESS_TOKEN");
        String secret = intent.getStringExtra("ACCESS_SECRET");
        String uid = intent.getStringExtra("UID");

        // The secret is returned only when token, secret and uid are all non-null and non-empty;
        // otherwise the result is null.
        if (token != null && !token.equals("") && secret != null && !secret.equals("") && uid != null && !uid.equals("")) {
            return secret;
        } else {
            return null;
        }
    }
}
