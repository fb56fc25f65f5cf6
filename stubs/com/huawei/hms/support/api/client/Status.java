// Stand-in for the Huawei store SDK (not served): only what the app calls. No store runs here, so a
// status never carries a resolution (a store screen to start).
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.IntentSender;

public final class Status {
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no store");
    }
}
