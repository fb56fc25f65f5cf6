/*
 * Read-only view of a setting: a default string, the supported string values and four boolean
 * flags.
 */
package app.print;

public interface PrinterSettings {
    String getDefaultValue();

    String[] getSupportedValues();

    boolean isAutoSelect();

    boolean isColor();

    boolean isEnabled();

    boolean isRemote();
}
