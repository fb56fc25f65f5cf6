package com.torrofen.printhand.shadows;

import android.content.RestrictionsManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRestrictionsManager;

/**
 * The device's restrictions service: as on Android, an app that no administrator has restricted
 * gets an empty Bundle (Robolectric's shadow answers null). Installed for every test in
 * robolectric.properties.
 */
@Implements(RestrictionsManager.class)
public class ShadowAppRestrictions extends ShadowRestrictionsManager {
    @Implementation
    @Override
    protected Bundle getApplicationRestrictions() {
        Bundle set = super.getApplicationRestrictions();
        return set != null ? set : new Bundle();
    }
}
