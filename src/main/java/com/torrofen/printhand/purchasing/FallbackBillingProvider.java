/*
 * Wraps the store provider and forwards every call to it except initialize. initialize combines
 * the store's owned-purchase result with the device license check from PurchaseHelper. With the
 * provider created in the constructor, isSupported is always true, so initialize always queries
 * the store first.
 */
package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import billing.ProductInfoCallback;
import billing.StoreProduct;

class FallbackBillingProvider implements BillingProvider {

    private final BillingProvider provider;

    FallbackBillingProvider() {
        provider = new HuaweiBillingProvider();
    }

    @Override
    public void initialize(final Application appContext, final PurchaseCallback callback) {
        if (isSupported()) {
            this.provider.queryOwnedPurchases(appContext, new PurchaseCallback() {
                @Override
                public void onResult(final int resultCode) {
                    // Code 0 (premium) from the store is final; any other code falls back to the
                    // device license check.
                    if (resultCode == 0) {
                        callback.onResult(resultCode);
                    } else {
                        PurchaseHelper.checkDeviceLicense(appContext, new PurchaseCallback() {
                            @Override
                            public void onResult(int deviceCheckResult) {
                                // A store error (-1) paired with a not-premium device answer (1)
                                // is reported as -1, which PurchaseManager ignores, so a store
                                // failure does not clear a stored premium flag. For example, -1
                                // and 1 give -1, while 1 and 1 give 1.
                                callback.onResult((resultCode == -1 && deviceCheckResult == 1) ? resultCode : deviceCheckResult);
                            }
                        });
                    }
                }
            });
        } else {
            PurchaseHelper.checkDeviceLicense(appContext, callback);
        }
    }

    @Override
    public void loadProductInfo(Activity activity, ProductInfoCallback callback) {
        this.provider.loadProductInfo(activity, callback);
    }

    @Override
    public boolean isSupported() {
        return provider.isSupported();
    }

    @Override
    public void launchPurchase(Activity activity, StoreProduct product, PurchaseCallback callback) {
        this.provider.launchPurchase(activity, product, callback);
    }

    @Override
    public void queryOwnedPurchases(Context context, PurchaseCallback callback) {
        this.provider.queryOwnedPurchases(context, callback);
    }

    @Override
    public boolean requiresStoreBilling() {
        return true;
    }

    @Override
    public String getStorePackage() {
        return provider.getStorePackage();
    }
}
