/*
 * Implements billing through the Huawei IAP client. Product loading and owned-purchase queries
 * each wait for isEnvReady, then fire two requests in parallel: price type 1 for the "premium"
 * item and price type 2 for the subscription ids from PurchaseConstants. Each request records its
 * outcome in fields of one anonymous listener, and notifyIfReady calls the callback once both have
 * arrived, in whatever order they finish. Purchases go through
 * LaunchHuaweiBillingFlowProxyActivity, which needs the ProductInfo held by HuaweiProduct, so
 * launchPurchase accepts only products created here.
 */
package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import app.attrs.PurchaseConstants;
import billing.ProductInfoCallback;
import billing.StoreProduct;
import app.log.AnalyticsTracker;

class HuaweiBillingProvider implements BillingProvider {

    /**
     * The order of this array fixes the order of the subscriptions list passed to
     * ProductInfoCallback.
     */
    private static final String[] productIds = PurchaseConstants.subscriptionSkus;

    @Override
    public void initialize(Application appContext, PurchaseCallback callback) {
        // No initialization required
    }

    @Override
    public void loadProductInfo(final Activity activity, final ProductInfoCallback callback) {
        final IapClient iapClient = Iap.getIapClient(activity);

        iapClient.isEnvReady().addOnCompleteListener(new OnCompleteListener<IsEnvReadyResult>() {

            // State shared by the two request callbacks below. The flags mark that a request
            // finished, whether or not it succeeded, so a failed request cannot stall
            // notifyIfReady.
            boolean isPremiumLoaded = false;
            boolean isSubscriptionsLoaded = false;
            ProductInfo premium = null;
            HashMap<String, ProductInfo> products = null;

            @Override
            public void onComplete(Task<IsEnvReadyResult> task) {
                if (task.isSuccessful()) {

                    // Premium
                    ProductInfoReq productInfoReq = new ProductInfoReq();
                    productInfoReq.setPriceType(1);
                    productInfoReq.setProductIds(Collections.singletonList("premium"));

                    iapClient.obtainProductInfo(productInfoReq).addOnCompleteListener(this::onPremiumResult);

                    // Subscriptions
                    productInfoReq = new ProductInfoReq();
                    productInfoReq.setPriceType(2);
                    productInfoReq.setProductIds(Arrays.asList(productIds));

                    iapClient.obtainProductInfo(productInfoReq).addOnCompleteListener(this::onListResult);

                } else {
                    AnalyticsTracker.logError(task.getException());
                    // When the environment check fails, no product request is made and the
                    // callback reports unsupported with no products.
                    callback.onProductsLoaded(false, null, null);
                }
            }

            private void onPremiumResult(Task<ProductInfoResult> task) {
                isPremiumLoaded = true;
                if (task.isSuccessful()) {
                    // Only the first returned product is kept, since the request asks for the
                    // single "premium" id.
                    premium = task.getResult().getProductInfoList().get(0);
                } else {
                    AnalyticsTracker.logError(task.getException());
                }
                notifyIfReady();
            }

            private void onListResult(Task<ProductInfoResult> task) {
                isSubscriptionsLoaded = true;
                if (task.isSuccessful()) {
                    for (ProductInfo productInfo : task.getResult().getProductInfoList()) {
                        // products stays null when the query fails or returns no items, which
                        // notifyIfReady reads as subscriptions not available.
                        if (products == null) {
                            products = new HashMap<>();
                        }
                        products.put(productInfo.getProductId(), productInfo);
                    }
                } else {
                    AnalyticsTracker.logError(task.getException());
                }
                notifyIfReady();
            }

            void notifyIfReady() {
                if (isPremiumLoaded && isSubscriptionsLoaded) {
                    // Billing counts as supported if either query produced data. For example, a
                    // failed premium query with two loaded subscriptions gives true with a null
                    // premium product.
                    boolean inAppBillingSupported = (premium != null) || (products != null);

                    StoreProduct premiumProduct = (premium != null) ? new HuaweiProduct(premium) : null;
                    // A loaded map yields a list, empty unless filled below, while a null map
                    // yields a null list, so the callback can tell the two cases apart.
                    ArrayList<StoreProduct> subscriptions = (products != null) ? new ArrayList<>() : null;

                    // With the ReviewMode remote flag set, the list stays empty even when the
                    // store returned products. Otherwise only status 0 products are added, in
                    // productIds order.
                    if (products != null && PurchaseManager.isReviewModeOff()) {
                        for (String productId : productIds) {
                            ProductInfo productInfo = products.get(productId);
                            if (productInfo != null && productInfo.getStatus() == 0) {
                                subscriptions.add(new HuaweiProduct(productInfo));
                            }
                        }
                    }

                    callback.onProductsLoaded(inAppBillingSupported, premiumProduct, subscriptions);
                }
            }
        });
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void launchPurchase(Activity activity, StoreProduct product, PurchaseCallback callback) {
        // The cast requires a HuaweiProduct; a StoreProduct from another source throws
        // ClassCastException.
        LaunchHuaweiBillingFlowProxyActivity.startPurchaseFlow(activity, ((HuaweiProduct) product).productInfo, callback);
    }

    @Override
    public void queryOwnedPurchases(final Context context, final PurchaseCallback callback) {
        IapClient iapClient;

        // An Activity context uses the Activity overload of getIapClient. Any other context, such
        // as the Application passed from initialize, uses the Context overload.
        if (context instanceof Activity) {
            iapClient = Iap.getIapClient((Activity) context);
        } else {
            iapClient = Iap.getIapClient(context);
        }

        final IapClient finalIapClient = iapClient;

        iapClient.isEnvReady().addOnCompleteListener(new OnCompleteListener<IsEnvReadyResult>() {

            // Each field stays null until its request completes, successful or not, which is how
            // notifyIfReady knows both are in.
            Task<OwnedPurchasesResult> inAppResult = null;
            Task<OwnedPurchasesResult> subscriptionsResult = null;

            @Override
            public void onComplete(Task<IsEnvReadyResult> task) {
                if (task.isSuccessful()) {

                    // Premium
                    OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
                    ownedPurchasesReq.setPriceType(1);

                    finalIapClient.obtainOwnedPurchases(ownedPurchasesReq).addOnCompleteListener(this::onPremiumOwned);

                    // Subscriptions
                    ownedPurchasesReq = new OwnedPurchasesReq();
                    ownedPurchasesReq.setPriceType(2);

                    finalIapClient.obtainOwnedPurchases(ownedPurchasesReq).addOnCompleteListener(this::onListOwned);

                } else {
                    AnalyticsTracker.logError(task.getException());
                    // An environment that is not ready gives -1, so callers treat the check as an
                    // error and not as not-premium.
                    callback.onResult(-1);
                }
            }

            private void onPremiumOwned(Task<OwnedPurchasesResult> result) {
                inAppResult = result;
                notifyIfReady();
            }

            private void onListOwned(Task<OwnedPurchasesResult> result) {
                subscriptionsResult = result;
                notifyIfReady();
            }

            void notifyIfReady() {
                if (inAppResult != null && subscriptionsResult != null) {
                    // The result is -1 unless both queries succeed; then it is 1 (not premium)
                    // unless some purchase in state 0 matches, which sets 0. For example, an
                    // unrelated in-app item plus an owned subscription id from productIds gives 0.
                    int result = -1;
                    if (inAppResult.isSuccessful() && subscriptionsResult.isSuccessful()) {
                        result = 1;

                        List<String> inAppPurchaseDataList = inAppResult.getResult().getInAppPurchaseDataList();
                        for (String inAppPurchaseData : inAppPurchaseDataList) {
                            try {
                                InAppPurchaseData data = new InAppPurchaseData(inAppPurchaseData);
                                // In the in-app list only the "premium" id counts.
                                if (data.getPurchaseState() == 0) {
                                    if (data.getProductId().equals("premium")) {
                                        result = 0;
                                    }
                                }
                            } catch (JSONException e) {
                                // An unparsable entry is logged and skipped without changing the
                                // result.
                                AnalyticsTracker.logError(e);
                            }
                        }

                        List<String> subscriptionsDataList = subscriptionsResult.getResult().getInAppPurchaseDataList();
                        for (String subscriptionData : subscriptionsDataList) {
                            try {
                                InAppPurchaseData data = new InAppPurchaseData(subscriptionData);
                                if (data.getPurchaseState() == 0) {
                                    // A subscription counts only if its id is one of productIds.
                                    for (String productId : productIds) {
                                        if (data.getProductId().equals(productId)) {
                                            result = 0;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                AnalyticsTracker.logError(e);
                            }
                        }
                    }

                    callback.onResult(result);
                }
            }
        });
    }

    @Override
    public String getStorePackage() {
        return "com.huawei.hwid";
    }

    @Override
    public boolean requiresStoreBilling() {
        return true;
    }

    private static class HuaweiProduct implements StoreProduct {

        final ProductInfo productInfo;

        private HuaweiProduct(ProductInfo productInfo) {
            this.productInfo = productInfo;
        }

        @Override
        public String getCurrency() {
            return productInfo.getCurrency();
        }

        @Override
        public double getPriceAmount() {
            // Converts micro units to whole units, e.g. 4990000 micros gives 4.99.
            return (double) productInfo.getMicrosPrice() / 1000_000d;
        }

        @Override
        public String getStoreName() {
            return "huawei";
        }

        @Override
        public String getProductId() {
            return productInfo.getProductId();
        }

        @Override
        public String getPrice() {
            return productInfo.getPrice();
        }

        @Override
        public String getTitle() {
            return productInfo.getProductName();
        }
    }
}
