/*
 * Wraps the app's default SharedPreferences in typed handles, one per setting, each keeping a key
 * and a default and reading or writing through the outer instance's prefs field. The constructor
 * fetches the prefs first, then builds each handle; for several settings it first turns an older
 * opt-out flag into the newer opt-in key. BooleanPref returns its default when a key is missing.
 * StringPref also rejects values outside its allowed list, on read and on write. The nested
 * Companion holds no members.
 */
package app.attrs;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AppPreferences {
    public static final Companion Companion = new Companion(null);
    public final BooleanPref keepScreenOnPref;
    public final StringPref pdfRendererPref;
    /**
     * Shared by every StringPref and BooleanPref through access$getPrefs; the handles keep no copy
     * of their values, so each getValue reads the current stored state.
     */
    private SharedPreferences prefs;
    public final BooleanPref showEthernetCheckPref;
    public final BooleanPref showPrintResultPref;
    public final BooleanPref showScanCompleted;
    public final BooleanPref showWelcomePref;

    public AppPreferences(Application app) {
        Intrinsics.checkNotNullParameter(app, "app");
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(app);
        Intrinsics.checkNotNullExpressionValue(defaultSharedPreferences, "getDefaultSharedPreferences(app)");
        // Assigned before any handle is created or migrated, because setValue on the handles below
        // reads this field through the outer instance.
        this.prefs = defaultSharedPreferences;
        // The allowed list depends on the platform level: from API 21 it has three entries
        // including System, below that only two. Default is in both, so getValue can always fall
        // back to it.
        StringPref stringPref = new StringPref("app_pdf_renderer", Build.VERSION.SDK_INT >= 21 ? new String[]{"Default", "", "System"} : new String[]{"Default", ""}, "Default");
        if (this.prefs.getBoolean("", false)) {
            SharedPreferences.Editor editor = this.prefs.edit();
            Intrinsics.checkNotNullExpressionValue(editor, "editor");
            editor.remove("");
            editor.apply();
            stringPref.setValue("");
        }
        this.pdfRendererPref = stringPref;
        this.keepScreenOnPref = new BooleanPref("keep_sreen_on", true);
        BooleanPref booleanPref = new BooleanPref("show_print_result", true);
        // Migration of an old opt-out flag: when it is stored true, the old key is removed and the
        // new opt-in key is written false. Example: dontshowprintsuccess=true leaves
        // show_print_result=false and no old key, so the next construction skips this branch. If
        // the old flag was false or absent, nothing is written and getValue returns the default
        // true.
        if (this.prefs.getBoolean("dontshowprintsuccess", false)) {
            SharedPreferences.Editor editor2 = this.prefs.edit();
            Intrinsics.checkNotNullExpressionValue(editor2, "editor");
            editor2.remove("dontshowprintsuccess");
            editor2.apply();
            booleanPref.setValue(false);
        }
        this.showPrintResultPref = booleanPref;
        BooleanPref booleanPref2 = new BooleanPref("show_welcome", true);
        if (this.prefs.getBoolean("DontAskSetupPrinter", false)) {
            SharedPreferences.Editor editor3 = this.prefs.edit();
            Intrinsics.checkNotNullExpressionValue(editor3, "editor");
            editor3.remove("DontAskSetupPrinter");
            editor3.apply();
            booleanPref2.setValue(false);
        }
        this.showWelcomePref = booleanPref2;
        BooleanPref booleanPref3 = new BooleanPref("show_enable_wifi_with_ethernet", true);
        if (this.prefs.getBoolean("dont_show_ethernet_check_dialog", false)) {
            SharedPreferences.Editor editor4 = this.prefs.edit();
            Intrinsics.checkNotNullExpressionValue(editor4, "editor");
            editor4.remove("dont_show_ethernet_check_dialog");
            editor4.apply();
            booleanPref3.setValue(false);
        }
        this.showEthernetCheckPref = booleanPref3;
        this.showScanCompleted = new BooleanPref("show_scan_completed", true);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public final class StringPref {
        private final String[] allowedValues;
        private final String defaultValue;
        private final String key;

        public StringPref(String key, String[] allowedValues, String defaultValue) {
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(allowedValues, "allowedValues");
            Intrinsics.checkNotNullParameter(defaultValue, "defaultValue");
            this.key = key;
            this.allowedValues = allowedValues;
            this.defaultValue = defaultValue;
        }

        public final String[] getAllowedValues() {
            return this.allowedValues;
        }

        public final String getValue() {
            String saved = AppPreferences.access$getPrefs(AppPreferences.this).getString(this.key, "");
            // Stored values outside the allowed list fall back to the default
            if (saved == null || !ArraysKt.contains(this.allowedValues, saved)) {
                saved = null;
            }
            // Example: with the two-entry list, a stored System is not allowed, so saved becomes
            // null and Default is returned.
            return saved != null ? saved : this.defaultValue;
        }

        public final void setValue(String value) {
            Intrinsics.checkNotNullParameter(value, "value");
            // Values not in allowedValues are dropped silently, leaving the stored value
            // unchanged.
            if (ArraysKt.contains(this.allowedValues, value)) {
                SharedPreferences.Editor editor = AppPreferences.access$getPrefs(AppPreferences.this).edit();
                Intrinsics.checkNotNullExpressionValue(editor, "editor");
                editor.putString(this.key, value);
                editor.apply();
            }
        }
    }

    public final class BooleanPref {
        private final boolean defaultValue;
        private final String key;

        public BooleanPref(String key, boolean defaultValue) {
            Intrinsics.checkNotNullParameter(key, "key");
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public final boolean getValue() {
            return AppPreferences.access$getPrefs(AppPreferences.this).getBoolean(this.key, this.defaultValue);
        }

        public final void setValue(boolean value) {
            SharedPreferences.Editor editor = AppPreferences.access$getPrefs(AppPreferences.this).edit();
            Intrinsics.checkNotNullExpressionValue(editor, "editor");
            editor.putBoolean(this.key, value);
            // apply updates the in-memory prefs at once and writes to disk in the background, so a
            // getValue right after sees the new value.
            editor.apply();
        }
    }

    public static final SharedPreferences access$getPrefs(AppPreferences appPreferences) {
        return appPreferences.prefs;
    }
}
