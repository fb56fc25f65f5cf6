/*
 * Typed wrappers over the default SharedPreferences of the given Context. Each field is an
 * inner-class preference bound to one key with a fallback. Each read goes to SharedPreferences
 * again, so nothing is cached in the wrapper. IntPreference stores any int, while StringPreference
 * accepts only values from its fixed option array. Field initializers run before the constructor
 * body assigns preferences, which works because the wrappers touch preferences only inside
 * getValue and setValue.
 */
package app.print;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;

public class PrintingPreferences {
    public final StringPreference defaultPaper;
    private final SharedPreferences preferences;
    /**
     * Timeouts and the delay are stored as plain ints with no unit enforced here; defaults such as
     * 15000 or 180000 are returned until setValue writes the key.
     */
    public final IntPreference wifiTimeout = new IntPreference("printing_wifi_timeout", 15000);
    public final IntPreference bluetoothTimeout = new IntPreference("printing_bluetooth_timeout", 15000);
    public final IntPreference wifiDirectTimeout = new IntPreference("printing_wifidirect_timeout", 15000);
    public final IntPreference wifiInitTimeout = new IntPreference("printing_wifi_init_timeout", 5000);
    public final IntPreference bluetoothInitTimeout = new IntPreference("printing_bluetooth_init_timeout", 10000);
    public final IntPreference wifiDirectInitTimeout = new IntPreference("printing_wifidirect_init_timeout", 10000);
    public final IntPreference bjnpConnectTimeout = new IntPreference("printing_bjnp_connect_timeout", 180000);
    public final IntPreference bjnpCheckTimeout = new IntPreference("printing_bjnp_check_timeout", 15000);
    public final IntPreference ippTimeout = new IntPreference("printing_ipp_timeout", 5000);
    public final IntPreference lpdTimeout = new IntPreference("printing_lpd_timeout", 15000);
    public final IntPreference rawTimeout = new IntPreference("printing_raw_timeout", 15000);
    public final IntPreference tplTimeout = new IntPreference("printing_tpl_timeout", 15000);
    public final IntPreference wprtTimeout = new IntPreference("printing_wprt_timeout", 15000);
    public final IntPreference usbDelay = new IntPreference("printing_usb_delay", 0);

    /**
     * Package-private, so only code inside app.print can create an instance.
     */
    PrintingPreferences(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default "None" is itself one of the options, so getValue on defaultPaper always
        // returns a member of this array.
        this.defaultPaper = new StringPreference("printing_default_paper", new String[]{"None", "A4", "Letter", "4\"x6\" (10x15 cm)"}, "None");
    }

    public class StringPreference {
        private final String defaultValue;
        private final String key;
        private final String[] options;

        public StringPreference(String key, String[] options, String defaultValue) {
            this.key = key;
            this.options = options;
            this.defaultValue = defaultValue;
        }

        public String getValue() {
            // An unset key reads as the empty string, which is not among the defaultPaper options,
            // so it falls through to the default.
            String selectedValue = PrintingPreferences.this.preferences.getString(this.key, "");
            // A stored value that is no longer an option, e.g. "Legal", is ignored and the default
            // is returned, though the stored text remains.
            if (!Arrays.asList(this.options).contains(selectedValue)) {
                return this.defaultValue;
            }
            return selectedValue;
        }

        public void setValue(String value) {
            // Values outside the option array are dropped silently, with no exception and no
            // write, so the previous stored value stays.
            if (Arrays.asList(this.options).contains(value)) {
                // apply() updates the in-memory preferences at once and persists in the
                // background, so an immediate getValue already sees the new value.
                PrintingPreferences.this.preferences.edit().putString(this.key, value).apply();
            }
        }

        public String[] getOptions() {
            // Returns the array itself, so a caller that changes it also changes what getValue and
            // setValue accept.
            return this.options;
        }
    }

    public class IntPreference {
        private final int defaultValue;
        private final String key;

        public IntPreference(String key, int defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public int getDefaultValue() {
            return this.defaultValue;
        }

        public int getValue() {
            // A key that was never written yields the constructor default; there is no range
            // check, so a 0 or negative value stored earlier comes back as is.
            return PrintingPreferences.this.preferences.getInt(this.key, this.defaultValue);
        }

        public void setValue(int value) {
            PrintingPreferences.this.preferences.edit().putInt(this.key, value).apply();
        }
    }
}
