/*
 * Hosts the Huawei IAP purchase screen for one product and reports 0 for success or -1 for failure
 * to the waiting PurchaseCallback. startPurchaseFlow stores the product and callback in static
 * fields before starting this activity. onCreate reads them to request a purchase intent, and the
 * store screen's result comes back through onActivityResult. onDestroy clears the static fields,
 * so startPurchaseFlow has to run again for each purchase.
 */
package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import app.log.AnalyticsTracker;

public class LaunchHuaweiBillingFlowProxyActivity extends Activity {

    /**
     * These are static because the Intent carries no data. Only one flow can be pending, and a
     * second call before the first finishes replaces both values.
     */
    private static PurchaseCallback pendingCallback;
    private static ProductInfo pendingProduct;

    private IapClient iapClient;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 6799 must match the request code passed to startResolutionForResult in
        // handlePurchaseIntent.
        if (requestCode == 6799) {
            PurchaseResultInfo result = iapClient.parsePurchaseResultInfoFromIntent(data);
            int returnCode = result.getReturnCode();
            // Return codes 0 and 60051 both count as success; any other code reports -1.
            boolean isSuccess = returnCode == 60051 || returnCode == 0;
            pendingCallback.onResult(isSuccess ? 0 : -1);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iapClient = Iap.getIapClient(this);

        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(pendingProduct.getProductId());
        req.setPriceType(pendingProduct.getPriceType());

        iapClient.createPurchaseIntent(req)
                .addOnCompleteListener(this::handlePurchaseIntent);
    }

    @Override
    protected void onDestroy() {
        pendingProduct = null;
        pendingCallback = null;
        super.onDestroy();
    }

    private void handlePurchaseIntent(Task<PurchaseIntentResult> task) {
        if (task.isSuccessful()) {
            Status status = task.getResult().getStatus();
            if (status.hasResolution()) {
                try {
                    status.startResolutionForResult(this, 6799);
                } catch (IntentSender.SendIntentException e) {
                    finishWithError(e);
                }
            } else {
                // A result with no resolution leaves no screen to show, so the flow ends as a
                // failure.
                finishWithError(null);
            }
        } else {
            finishWithError(task.getException());
        }
    }

    private void finishWithError(Exception exception) {
        if (exception != null) {
            AnalyticsTracker.logError(exception);
        }
        pendingCallback.onResult(-1);
        finish();
    }

    static void startPurchaseFlow(Activity activity, ProductInfo product, PurchaseCallback callback) {
        pendingProduct = product;
        pendingCallback = callback;
        Intent intent = new Intent(activity, LaunchHuaweiBillingFlowProxyActivity.class);
        activity.startActivity(intent);
    }
}
