// Stand-in for the Huawei store SDK (not served): only what the app calls. The store answers
// unpaid: no owned purchases, and product info and purchase intents fail. Only a test may set
// owned purchases, through setOwnedPurchases.
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Iap {
    private static final List<String> ownedPurchases = new ArrayList<>();

    private Iap() {
    }

    public static IapClient getIapClient(Activity activity) {
        return new IapClient();
    }

    public static IapClient getIapClient(Context context) {
        return new IapClient();
    }

    /**
     * For tests only: the purchase data JSON (productId, purchaseState) of each owned product.
     */
    public static synchronized void setOwnedPurchases(String... purchaseData) {
        ownedPurchases.clear();
        ownedPurchases.addAll(Arrays.asList(purchaseData));
    }

    static synchronized List<String> ownedPurchases() {
        return new ArrayList<>(ownedPurchases);
    }
}
