// Stand-in for the Huawei store SDK (not served): only what the app calls.
package com.huawei.hms.iap.entity;

public final class PurchaseResultInfo {
    private final int returnCode;

    public PurchaseResultInfo(int returnCode) {
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
