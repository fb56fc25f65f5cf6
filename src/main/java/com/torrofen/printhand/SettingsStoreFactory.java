/*
 * Zero-argument Kotlin lazy initializer for App's settings store; the shared INSTANCE builds a new
 * SettingsStore on each invoke, and the Lazy calls invoke only once.
 */
package com.torrofen.printhand;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import settings.SettingsStore;

final class SettingsStoreFactory extends Lambda<SettingsStore> implements Function0<SettingsStore> {
   public static final SettingsStoreFactory INSTANCE;

   SettingsStoreFactory() {
      // Arity 0 matches Function0.
      super(0);
   }

   @Override
   public final SettingsStore invoke() {
      return new SettingsStore();
   }

   static {
      INSTANCE = new SettingsStoreFactory();
   }
}
