// Stand-in for the Huawei store SDK (not served): only what the app calls.
package com.huawei.hms.iap.entity;

public final class PurchaseIntentReq {
    private String productId;
    private int priceType;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
