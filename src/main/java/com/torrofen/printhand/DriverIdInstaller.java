/*
 * Answers driver questions from the print side by sending a small set of recognized ids to the
 * app's LibraryManager, and downloads those ids on request. App builds one instance and hands it
 * to PrintManager.
 */
package com.torrofen.printhand;

import kotlin.jvm.internal.Intrinsics;

import app.print.DiscoverCallback;

public final class DriverIdInstaller implements DiscoverCallback {
   final App app;

   // Only these services are backed by a downloadable library
   private final String mapDriverId(String id) {
      // Each of the five recognized ids maps to itself; any other id yields null, which the
      // callers below treat as needing no library.
      switch(id) {
         case "drv_gutenprint":
            return "drv_gutenprint";
         case "lib_sane":
            return "lib_sane";
         case "drv_escpr":
            return "drv_escpr";
         case "drv_hplip":
            return "drv_hplip";
         case "drv_splix":
            return "drv_splix";
         default:
            break;
      }

      return null;
   }

   @Override
   public boolean isSupported(String id) {
      Intrinsics.checkNotNullParameter(id, "id");
      String driverId = this.mapDriverId(id);
      boolean result;
      // Recognized ids are checked by the LibraryManager, whose first access creates
      // CountryAwareConfig through App's lazy holder; unrecognized ids count as supported.
      if(driverId != null) {
         result = this.app.getPrinterManager().isSupported(driverId);
      } else {
         result = true;
      }

      return result;
   }

   /**
    * IDs without a library always report available.
    */
   @Override
   public boolean isAvailable(String id) {
      Intrinsics.checkNotNullParameter(id, "id");
      String driverId = this.mapDriverId(id);
      boolean result;
      if(driverId != null) {
         result = this.app.getPrinterManager().isAvailable(driverId);
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public void discover(String id, DiscoverListener installListener) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(installListener, "installListener");
      String driverId = this.mapDriverId(id);
      // Unrecognized ids start no download, so the listener is never called for them.
      if(driverId != null) {
         this.app.getPrinterManager().download(driverId, new InstallListenerAdapter(installListener));
      }

   }

   DriverIdInstaller(App app) {
      this.app = app;
   }
}
