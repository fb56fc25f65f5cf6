// Stand-in for the Huawei store SDK (not served): only what the app calls.
package com.huawei.hms.iap.entity;

public final class OwnedPurchasesReq {
    private int priceType;

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
