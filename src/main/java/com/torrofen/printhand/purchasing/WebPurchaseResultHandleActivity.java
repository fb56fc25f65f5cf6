/*
 * Passes an incoming purchase Intent to PurchaseHelper.handlePurchaseIntent and closes at once. It
 * handles both the launch Intent in onCreate and later ones delivered to onNewIntent. The purchase
 * manager is fetched from the App before each hand-off.
 */
package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torrofen.printhand.App;

public class WebPurchaseResultHandleActivity extends Activity {

    private void handleIntent(Intent intent) {
        App app = (App) getApplication();
        app.getPurchaseManager();
        PurchaseHelper.handlePurchaseIntent(this, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
}
