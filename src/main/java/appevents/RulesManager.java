/*
 * Turns on rule-driven tracking once at startup. initializeAsync passes doInitialize as a Runnable
 * to d0_2.t().execute. doInitialize checks DeviceRestrictions for the Context taken from d0_2.l().
 * If the device is not restricted, it loads rules from the app settings via refreshRules and then
 * sets the enabled flag. onActivityResumed starts tracking for an activity only after that flag is
 * set and at least one rule is loaded.
 */
package appevents;

import android.app.Activity;
import android.content.Context;

import com.facebook.d0_2;

import kotlin.jvm.internal.Intrinsics;

import core.AppSettings;
import core.AppSettingsManager;
import core.DeviceRestrictions;
import core.LogUtils;

import safety.CrashGuard;

public final class RulesManager {

    public static final RulesManager INSTANCE = new RulesManager();
    /**
     * volatile, so a write by the initializing task is visible to threads that call
     * onActivityResumed; it stays false on restricted devices or if initialization fails.
     */
    private static volatile boolean enabled = false;
    private static final String tag = RulesManager.class.getCanonicalName();

    private RulesManager() {
    }

    public static final void initializeAsync() {
        if (CrashGuard.isBlocked(RulesManager.class)) {
            return;
        }
        try {
            try {
                d0_2 sdk = d0_2.a;
                d0_2.t().execute(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        RulesManager.doInitialize();
                    }
                });
            } catch (Exception e) {
                // A failure to submit the task is logged and swallowed, leaving enabled false.
                LogUtils logUtils = LogUtils.INSTANCE;
                LogUtils.logException(tag, e);
            }
        } catch (Throwable th) {
            CrashGuard.handle(th, RulesManager.class);
        }
    }

    private static final void doInitialize() {
        if (CrashGuard.isBlocked(RulesManager.class)) {
            return;
        }
        try {
            d0_2 sdk = d0_2.a;
            Context context = d0_2.l();
            // Rules are only loaded and used when the device is not restricted
            if (!DeviceRestrictions.Companion.isRestricted(context)) {
                // Loading comes before the volatile write of enabled, so a thread that reads
                // enabled as true also sees the loaded set. enabled is set even when refreshRules
                // loaded nothing, which the emptiness check in onActivityResumed covers.
                INSTANCE.refreshRules();
                enabled = true;
            }
        } catch (Throwable th) {
            CrashGuard.handle(th, RulesManager.class);
        }
    }

    public static final void onActivityResumed(final Activity activity) {
        if (CrashGuard.isBlocked(RulesManager.class)) {
            return;
        }
        try {
            Intrinsics.checkNotNullParameter(activity, "activity");
            try {
                // Both must hold: initialization finished on an unrestricted device, and at least
                // one rule is loaded. copyRules builds a snapshot here only to test for emptiness.
                if (enabled && !AppRule.Companion.copyRules().isEmpty()) {
                    ProgressBaseActivity.Companion.startTracking(activity);
                }
            } catch (Exception e) {
            }
        } catch (Throwable th) {
            CrashGuard.handle(th, RulesManager.class);
        }
    }

    private final void refreshRules() {
        String ruleText;
        if (CrashGuard.isBlocked(this)) {
            return;
        }
        try {
            AppSettingsManager settingsManager = AppSettingsManager.INSTANCE;
            d0_2 sdk = d0_2.a;
            AppSettings appSettings = AppSettingsManager.querySettings(d0_2.m(), false);
            // Missing settings or missing raw rule text return early and leave the current rule
            // set untouched, whereas loadRules would clear it first.
            if (appSettings == null || (ruleText = appSettings.getRawRules()) == null) {
                return;
            }
            AppRule.Companion.loadRules(ruleText);
        } catch (Throwable th) {
            CrashGuard.handle(th, this);
        }
    }
}
