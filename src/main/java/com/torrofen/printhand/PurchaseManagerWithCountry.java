/*
 * Gives PurchaseManager a product key equal to the app's detected uppercase country code,
 * recomputed on every getProductKey call.
 */
package com.torrofen.printhand;

import com.torrofen.printhand.purchasing.PurchaseManager;

import app.attrs.FeatureFlags;

public final class PurchaseManagerWithCountry extends PurchaseManager {
   final App app;

   PurchaseManagerWithCountry(App app, FeatureFlags features) {
      super(app, features);
      this.app = app;
   }

   @Override
   public String getProductKey() {
      return App.countryCodeOf(this.app);
   }
}
