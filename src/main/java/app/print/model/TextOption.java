/*
 * Option with a fixed value set at construction, plus a custom value that starts empty and is set
 * through chainable setCustomValue.
 */
package app.print.model;

public class TextOption extends Option {
    public final String value;
    public String customValue;

    public TextOption(String id, String value) {
        super(id);
        this.value = value;
        this.customValue = "";
    }

    public TextOption setCustomValue(String customValue) {
        this.customValue = customValue;
        return this;
    }
}
