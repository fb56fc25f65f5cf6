/*
 * Option with three public text fields that start null and are set directly.
 */
package app.print.model;

public class ExtendedOption extends Option {
    public String primary = null;
    public String secondary = null;
    public String tertiary = null;

    public ExtendedOption(String id) {
        super(id);
    }
}
