/*
 * Defines the contract for a store billing backend. initialize reports a license result, and
 * loadProductInfo fetches prices. launchPurchase and queryOwnedPurchases report codes through
 * PurchaseCallback, and getStorePackage names the store app.
 */
package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import billing.ProductInfoCallback;
import billing.StoreProduct;

interface BillingProvider {
    void initialize(Application appContext, PurchaseCallback callback);

    void loadProductInfo(Activity activity, ProductInfoCallback callback);

    boolean isSupported();

    void launchPurchase(Activity activity, StoreProduct product, PurchaseCallback callback);

    void queryOwnedPurchases(Context context, PurchaseCallback callback);

    boolean requiresStoreBilling();

    String getStorePackage();
}
