/*
 * Fixed sizes chosen by a layout type that must be 10 or 11. Type 10 gives a 320x480 primary and a
 * 240x80 secondary area. Type 11 gives a 480x320 primary and a 320x160 secondary area.
 */
package layout;

public class PaperLayoutDimensions implements LayoutDimensions {
    private int layoutType = -1;

    public PaperLayoutDimensions(int layoutType) {
        // Any other value, e.g. 0 or 12, throws IllegalArgumentException, so the getters never see
        // the initial -1.
        if (layoutType == 10 || layoutType == 11) {
            this.layoutType = layoutType;
        } else {
            throw new IllegalArgumentException("Bad layout type detected: " + layoutType);
        }
    }

    @Override // layout.LayoutDimensions
    public int getPrimaryWidth() {
        // Every getter tests only for 10, so type 11 always takes the second branch.
        return this.layoutType == 10 ? 320 : 480;
    }

    @Override // layout.LayoutDimensions
    public int getPrimaryHeight() {
        return this.layoutType == 10 ? 480 : 320;
    }

    @Override // layout.LayoutDimensions
    public int getSecondaryWidth() {
        return this.layoutType == 10 ? 240 : 320;
    }

    @Override // layout.LayoutDimensions
    public int getSecondaryHeight() {
        return this.layoutType == 10 ? 80 : 160;
    }
}
