// Stand-in for the Huawei store SDK (not served): only what the app calls.
package com.huawei.hms.iap.entity;

public final class ProductInfo {
    /**
     * Nothing here fills these fields, so each getter gives null or zero.
     */
    private String productId;
    private String productName;
    private String price;
    private String currency;
    private long microsPrice;
    private int priceType;
    private int status;

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public int getPriceType() {
        return priceType;
    }

    public int getStatus() {
        return status;
    }
}
