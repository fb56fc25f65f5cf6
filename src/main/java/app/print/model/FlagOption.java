/*
 * Option with a fixed enabled flag and tag, plus a note that starts empty and is set through
 * chainable setNote. The first constructor argument becomes the option id and the third is stored
 * as tag. The shorter constructors pass an empty tag, and the one-argument form is disabled.
 */
package app.print.model;

public class FlagOption extends Option {
    public final boolean enabled;
    public final String tag;
    public String note;

    public FlagOption(String tag, boolean enabled, String id) {
        super(tag);
        this.tag = id;
        this.enabled = enabled;
        this.note = "";
    }

    public FlagOption(String tag, boolean state) {
        this(tag, state, "");
    }

    public FlagOption(String tag) {
        this(tag, false, "");
    }

    public FlagOption setNote(String note) {
        this.note = note;
        return this;
    }
}
