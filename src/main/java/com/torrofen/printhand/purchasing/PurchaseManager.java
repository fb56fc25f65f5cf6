/*
 * Keeps the app's premium state in default SharedPreferences and decides how to check or buy it.
 * The sources are a stored flag, an activation-code license server through PurchaseHelper, or the
 * store provider wrapped by FallbackBillingProvider. Every license or purchase result code passes
 * through handleStatusCode before the caller's boolean callback runs. handleStatusCode writes the
 * premium flag for 0 or 1 and notifies OptionsReloadListener listeners. Subclasses supply
 * getProductKey, which is used for PurchaseHelper price lists and purchases.
 */
package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.attrs.PurchaseConstants;
import app.config.AppConfig;
import billing.LicenseCallback;
import app.listener.OptionsReloadListener;
import billing.ProductInfoCallback;
import billing.PurchaseResultCallback;
import billing.StoreProduct;
import app.log.AnalyticsTracker;

/**
 * Manages the premium version and subscription purchases
 */
public abstract class PurchaseManager {

    /**
     * When this key is empty, the stored-flag shortcut in checkPremium is skipped.
     */
    private static final String storedPremiumKey = PurchaseConstants.noDescription;

    private final Application application;
    private final AppConfig config;
    private final SharedPreferences prefs;
    private final BillingProvider provider;
    /**
     * Copy-on-write lets listeners be added or removed while setPremium iterates.
     */
    private final List<OptionsReloadListener> listeners = new CopyOnWriteArrayList<>();

    public PurchaseManager(Application application, AppConfig config) {
        this.application = application;
        this.config = config;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(application);
        this.provider = new FallbackBillingProvider();
    }

    /**
     * Checks the license: the stored premium flag first, then the license
     * server if one is configured, else the billing provider
     */
    public void checkPremium(LicenseCallback resultCallback) {
        final PurchaseCallback callback = createLicenseCallback(resultCallback);

        // Answering 0 here still goes through handleStatusCode, so the premium flag is rewritten
        // and listeners are notified.
        if (!TextUtils.isEmpty(storedPremiumKey) && prefs.getBoolean(storedPremiumKey, false)) {
            // Stored premium flag
            callback.onResult(0);

        } else if (!TextUtils.isEmpty(config.getActivationCode())) {
            // This app uses its own server
            PurchaseHelper.checkLicense(application, config.getActivationCode(), false, callback);

        } else {
            // Use the billing provider by default
            provider.initialize(application, callback);
        }
    }

    /**
     * @return either stored device id or one built from hardware info
     */
    public String getDeviceId() {
        String id = prefs.getString("device_id", null);

        // A stored id wins. Otherwise an id is built on each call from the MAC without colons,
        // IMEI, serial and Android id joined by '|', and it is not saved here; only
        // refreshDeviceId stores an id.
        if (id == null) {
            id = DeviceIdUtils.getMacAddress();
            id = id != null ? id.replaceAll(":", "") : null;
            id += "|" + DeviceIdUtils.getImei(application);
            id += "|" + DeviceIdUtils.getSerialNumber();
            id += "|" + DeviceIdUtils.getAndroidId(application);
        }

        return id;
    }

    /**
     * @return {@code true} if the billing app exists and is enabled
     */
    public boolean isStoreEnabled() {
        try {
            // getApplicationInfo throws when the store package is not installed; that is logged
            // and reported as false.
            return application.getPackageManager().getApplicationInfo(provider.getStorePackage(), 0).enabled;
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
        return false;
    }

    /**
     * Runs a purchase flow and notifies the callback in case of success or failure
     */
    public void purchase(Activity activity, StoreProduct product, PurchaseResultCallback resultCallback) {
        final PurchaseCallback callback = createPurchaseCallback(product, resultCallback);

        // Products recognised by PurchaseHelper use its own flow with the product key. All others
        // go to the store provider, which expects its own product type.
        if (PurchaseHelper.isProductInfo(product)) {
            PurchaseHelper.launchPurchase(activity, product, getProductKey(), callback);

        } else {

            provider.launchPurchase(activity, product, callback);

        }
    }

    /**
     * Restores in-app purchases
     */
    public void restorePurchases(Activity activity, LicenseCallback callback) {
        // The owned-purchase result updates the premium flag like a license check, so a -1 from
        // the store leaves it unchanged.
        provider.queryOwnedPurchases(activity, createLicenseCallback(callback));
    }

    /**
     * Force checks user license on the server ignoring shared preferences
     */
    public void verifyWithServer(String uri, LicenseCallback resultCallback) {
        PurchaseHelper.checkLicense(application, uri, false, createLicenseCallback(resultCallback));
    }

    public abstract String getProductKey();

    public void loadProducts(Activity activity, ProductInfoCallback callback) {
        provider.loadProductInfo(activity, callback);
    }

    public void loadPriceList(ProductInfoCallback callback) {
        PurchaseHelper.loadProducts(getProductKey(), callback);
    }

    public boolean needsPurchaseFlow() {
        // True only when no activation code is set, since with a code the license server decides.
        // The wrapped provider always returns true for the first part.
        return provider.requiresStoreBilling() && TextUtils.isEmpty(config.getActivationCode());
    }

    public boolean isPremium() {
        // This is the same key setPremium writes, so it reflects the last 0 or 1 result.
        return prefs.getBoolean("premium" + application.getPackageName(), false);
    }

    public boolean isBillingSupported() {
        return provider.isSupported();
    }

    /**
     * Both bypass checks follow the ReviewMode remote flag and return true while it is unset.
     */
    public boolean shouldBypassCheck() {
        return isReviewModeOff();
    }

    public boolean shouldBypassTrial() {
        return isReviewModeOff();
    }

    public void clearPurchaseData() {
        PurchaseHelper.finishPurchase(application);
    }

    /**
     * @return {@code true} unless the "ReviewMode" remote config flag is set
     */
    public static boolean isReviewModeOff() {
        // Reads the activated remote value; with no fetched config, getBoolean yields false, so
        // review mode counts as off.
        return !FirebaseRemoteConfig.getInstance().getBoolean("ReviewMode");
    }

    public void addListener(OptionsReloadListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OptionsReloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Logs an analytics when the user purchases a product
     * Updates shared preferences to set user as premium
     */
    private void finishPurchase(StoreProduct product, PurchaseResultCallback callback, int result) {
        // Analytics records only successful purchases. Every result still goes through
        // handleStatusCode, where -1 from a failed flow leaves the flag unchanged.
        if (result == 0) {
            AnalyticsTracker.logPurchase(application, product.getStoreName(), product.getProductId(), product.getPriceAmount(), product.getCurrency());
        }

        handleStatusCode(result);
        callback.onResult(result == 0);
    }

    /**
     * Updates shared preferences to set user as premium
     */
    private void notifyLicenseResult(LicenseCallback callback, int result) {
        handleStatusCode(result);
        // The caller sees only a boolean, so 1 and -1 both reach it as false.
        callback.onLicenseChecked(result == 0);
    }

    private void saveDeviceId(String id) {
        // Null or empty ids are ignored, so a failed request keeps the previous id.
        if (!TextUtils.isEmpty(id)) {
            prefs.edit().putString("device_id", id).apply();
        }
    }

    /**
     * 0 - premium
     * 1 - not premium
     * other - stored state is left unchanged
     */
    private void handleStatusCode(int code) {

        if (code == 0) {
            setPremium(true);
        } else if (code == 1) {
            setPremium(false);
        }

    }

    private void setPremium(boolean premium) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("premium" + application.getPackageName(), premium);
        editor.apply();

        // Listeners run on every write, even when the value did not change.
        for (OptionsReloadListener listener : listeners) {
            listener.onOptionsReload();
        }
    }

    private PurchaseCallback createLicenseCallback(final LicenseCallback callback) {
        return new PurchaseCallback() {
            @Override
            public void onResult(int result) {
                notifyLicenseResult(callback, result);
            }
        };
    }

    private PurchaseCallback createPurchaseCallback(final StoreProduct product, final PurchaseResultCallback resultCallback) {
        return new PurchaseCallback() {
            @Override
            public void onResult(int result) {
                finishPurchase(product, resultCallback, result);
            }
        };
    }

    public void refreshDeviceId() {
        // The id arrives through PurchaseHelper's callback and is stored for later getDeviceId
        // calls.
        PurchaseHelper.requestPurchaseId(application, id -> saveDeviceId(id));
    }
}
