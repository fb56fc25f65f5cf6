/*
 * Makes the LibraryManager's product key the app's detected uppercase country code, recomputed on
 * each call.
 */
package com.torrofen.printhand;

import library.LibraryManager;

public final class CountryAwareConfig extends LibraryManager {
   final App app;

   CountryAwareConfig(App app) {
      super(app);
      this.app = app;
   }

   @Override
   public String getProductKey() {
      return App.countryCodeOf(this.app);
   }
}
