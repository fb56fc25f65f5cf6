/*
 * Passes download progress and completion from LibraryManager.download unchanged to the
 * DiscoverListener given to DriverIdInstaller.discover.
 */
package com.torrofen.printhand;

import library.DownloadListener;

import app.print.DiscoverCallback;

public final class InstallListenerAdapter implements DownloadListener {
   final DiscoverCallback.DiscoverListener listener;

   @Override
   public void onProgress(int progress) {
      this.listener.onProgress(progress);
   }

   @Override
   public void onComplete(boolean status) {
      this.listener.onComplete(status);
   }

   InstallListenerAdapter(DiscoverCallback.DiscoverListener listener) {
      this.listener = listener;
   }
}
