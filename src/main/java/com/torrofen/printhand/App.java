/*
 * Application subclass that sets up the app's shared services and process-wide behaviour. The
 * constructor only registers Kotlin lazy holders, so each service is built the first time its
 * getter runs. Several of the holders pass in the App itself or the FeatureFlags instance, so
 * asking for one service can create another. onCreate then touches the purchase manager,
 * initializes PrintHand, configures analytics and Remote Config, and redirects System.out and
 * System.err to logcat through LogPrintStream. detectCountryCode supplies the product key that
 * CountryAwareConfig and PurchaseManagerWithCountry read through countryCodeOf.
 */
package com.torrofen.printhand;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;

import app.log.AnalyticsTracker;

import android.app.Application;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import kotlin.collections.MapsKt;

import com.torrofen.printhand.purchasing.PurchaseManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.attrs.AppPreferences;
import app.attrs.FeatureFlags;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;

import library.LibraryManager;

import license.LicenseManager;

import kotlin.jvm.internal.Intrinsics;

import app.print.PrintManager;

import app.printer.details.PrinterStore;

import settings.SettingsStore;

public final class App extends Application {
    public App() {
        // Nothing is built here: each lazy runs its lambda on the first getValue and then returns
        // the cached result, so construction stays cheap.
        this.appComponent = LazyKt.lazy(() -> new FeatureFlags(this));
        // Building the purchase manager also forces FeatureFlags into existence through
        // getAppComponent, and the PrintManager holder below does the same.
        this.purchaseManager = LazyKt.lazy(() -> new PurchaseManagerWithCountry(this, this.getAppComponent()));
        this.settingsStore = LazyKt.lazy(SettingsStoreFactory.INSTANCE);
        this.preferences = LazyKt.lazy(() -> new AppPreferences(this));
        // The LibraryManager slot holds CountryAwareConfig, so its product key comes from
        // detectCountryCode.
        this.printerManager = LazyKt.lazy(() -> new CountryAwareConfig(this));
        this.driverInstaller = LazyKt.lazy(() -> new PrintManager(this, this.getAppComponent(), new DriverIdInstaller(this)));
        this.licenseManager = LazyKt.lazy(() -> new LicenseManager(this));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is normally the first access, so it creates the purchase manager and FeatureFlags;
        // the device id is refreshed before the premium check runs.
        PurchaseManager pm = this.getPurchaseManager();
        pm.refreshDeviceId();
        // onPremiumChecked has an empty body, so the premium result is not acted on here.
        this.getPurchaseManager().checkPremium(App::onPremiumChecked);
        PrintHand.init(this);
        AnalyticsTracker analytics = AnalyticsTracker.instance;
        analytics.setCollectionEnabled(this, true);
        // These fixed strings tag analytics data with this build flavor's product, type, region,
        // store and customer.
        analytics.setUserProperties(this, MapsKt.mapOf(TuplesKt.to("flavor", "printhandFreemiumWwHuaweiRetail"), TuplesKt.to("flavor_product", "printhand"), TuplesKt.to("flavor_type", "freemium"), TuplesKt.to("flavor_region", "ww"), TuplesKt.to("flavor_store", "huawei"), TuplesKt.to("flavor_customer", "retail")));
        FirebaseRemoteConfig cfg = FirebaseRemoteConfig.getInstance();
        // Until a fetch activates, ReviewMode reads as false; fetchAndActivate runs asynchronously
        // and its result is not awaited.
        cfg.setDefaultsAsync(MapsKt.mapOf(TuplesKt.to("ReviewMode", false)));
        cfg.fetchAndActivate();
        // Priorities 6 and 4 are Log.ERROR and Log.INFO, so stderr lines appear as errors and
        // stdout lines as info under their tags.
        System.setErr(new LogPrintStream(6, "stderr"));
        System.setOut(new LogPrintStream(4, "stdout"));
        // The method exists only from API 21, and it must run before any WebView is created to
        // take effect, which is why it sits in onCreate.
        if(Build.VERSION.SDK_INT >= 21) {
            WebView.enableSlowWholeDocumentDraw();
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        PrinterStore.forceGarbageCollection();
    }

    /**
     * Each getter casts the cached Lazy value; the first call runs the matching lambda from the
     * constructor.
     */
    public final FeatureFlags getAppComponent() {
        return (FeatureFlags) this.appComponent.getValue();
    }

    private final Lazy appComponent;
    private final Lazy purchaseManager;
    private final Lazy settingsStore;
    private final Lazy preferences;
    private final Lazy printerManager;
    private final Lazy driverInstaller;
    private final Lazy licenseManager;

    private final String detectCountryCode() {
        String code = null;

        // Any exception while querying telephony is logged rather than thrown, and control moves
        // on to the locale fallback.
        try {
            TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
            // The SIM country is tried first; a null value or one that is not two characters falls
            // back to the network country.
            code = tm == null?null:tm.getSimCountryIso();
            if(code == null || code.length() != 2) {
                if(tm != null) {
                    code = tm.getNetworkCountryIso();
                }
            }
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }

        // This fallback also catches a network country that is still not two characters, as well
        // as the case where an exception was thrown.
        if(code == null || code.length() != 2) {
            code = Locale.getDefault().getCountry();
        }

        Intrinsics.checkNotNull(code);
        // strip leading and trailing whitespace and control characters
        int end = code.length() - 1;
        int start = 0;
        boolean startFound = false;
        // This loop trims characters at or below space from both ends: start advances to the first
        // visible character, then end retreats. For a tab followed by gb and a space, start stops
        // at 1 and end at 2, giving gb, which becomes GB.
        while(start <= end) {
            int index = startFound?end:start;
            boolean match = Intrinsics.compare(code.charAt(index), 32) <= 0;
            if(!startFound) {
                if(!match) {
                    startFound = true;
                } else {
                    ++start;
                }
            } else {
                if(!match) {
                    break;
                }
                --end;
            }
        }

        // Locale.ROOT keeps the uppercasing independent of the device language.
        String result = code.subSequence(start, end + 1).toString().toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(result, "this as java.lang.String).toUpperCase(Locale.ROOT)");
        return result;
    }

    public final LicenseManager getLicenseManager() {
        return (LicenseManager) this.licenseManager.getValue();
    }

    public final LibraryManager getPrinterManager() {
        return (LibraryManager) this.printerManager.getValue();
    }

    public final PrintManager getDriverInstaller() {
        return (PrintManager) this.driverInstaller.getValue();
    }

    public final PurchaseManager getPurchaseManager() {
        return (PurchaseManager) this.purchaseManager.getValue();
    }

    public final AppPreferences getPreferences() {
        return (AppPreferences) this.preferences.getValue();
    }

    public final SettingsStore getSettingsStore() {
        return (SettingsStore) this.settingsStore.getValue();
    }

    private static final void onPremiumChecked(boolean premium) {
    }

    /**
     * This static bridge lets the product-key classes reach the private detector. Nothing is
     * cached, so each call queries telephony and the locale again.
     */
    public static final String countryCodeOf(App app) {
        return app.detectCountryCode();
    }

    // Sends everything written to the stream to logcat, one line per entry
    private static final class LogPrintStream extends PrintStream {
        public LogPrintStream(int priority, String tag) {
            // Bytes are buffered until a newline byte (10). The newline itself is dropped, and the
            // buffered text is logged and then cleared. Text with no trailing newline stays
            // buffered until a newline arrives.
            super(new ByteArrayOutputStream() {
                private final void flushLine() {
                    // toString decodes the buffer with the platform default charset.
                    Log.println(priority, tag, this.toString());
                    this.reset();
                }

                @Override
                public void write(int b) {
                    if(b == 10) {
                        this.flushLine();
                    } else {
                        super.write(b);
                    }

                }

                @Override
                public void write(byte[] bytes, int off, int len) {
                    Intrinsics.checkNotNullParameter(bytes, "bytes");
                    int end = off + len;
                    int lineStart = off;

                    // Each newline logs the text before it, including bytes held from earlier
                    // writes; writing a, newline, b, c logs a and leaves bc buffered.
                    for(int i = off; i < end; ++i) {
                        if(bytes[i] == 10) {
                            super.write(bytes, lineStart, i - lineStart);
                            this.flushLine();
                            lineStart = i + 1;
                        }
                    }

                    // The tail after the last newline is kept for a later write.
                    if(lineStart < end) {
                        super.write(bytes, lineStart, end - lineStart);
                    }

                }
            });
            Intrinsics.checkNotNullParameter(tag, "tag");
        }
    }
}
