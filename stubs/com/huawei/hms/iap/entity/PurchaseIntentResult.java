// Stand-in for the Huawei store SDK (not served): only what the app calls.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public final class PurchaseIntentResult {
    private final Status status;

    public PurchaseIntentResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
