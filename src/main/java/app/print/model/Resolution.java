/*
 * Print-mode option carrying horizontal and vertical resolution values, which PrinterConfig's
 * resolution getters read. It also holds a profile fixed at construction and a mode string set
 * afterwards through chainable setMode.
 */
package app.print.model;

public class Resolution extends Option {
    public final int hResolution;
    public final int vResolution;
    public  String mode;
    public final String profile;


    public Resolution(String id, int horizontalResolution, int verticalResolution, String profile) {
        super(id);
        this.hResolution = horizontalResolution;
        this.vResolution = verticalResolution;
        this.mode = "";
        this.profile = profile;
    }

    /**
     * Uses an empty profile.
     */
    public Resolution(String id, int horizontalResolution, int verticalResolution) {
        this(id, horizontalResolution, verticalResolution, "");
    }

    public Resolution setMode(String mode) {
        this.mode = mode;
        return this;
    }
}
