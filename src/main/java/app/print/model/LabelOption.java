/*
 * Option with a fixed label, plus a description that starts empty and is set through chainable
 * setDescription.
 */
package app.print.model;

public class LabelOption extends Option {
    public final String label;
    public String description;

    public LabelOption(String id, String label) {
        super(id);
        this.label = label;
        this.description = "";
    }

    public LabelOption setDescription(String description) {
        this.description = description;
        return this;
    }
}
