/*
 * Contract supplying int width and height for a primary and a secondary area.
 */
package layout;

public interface LayoutDimensions {
    int getPrimaryHeight();

    int getPrimaryWidth();

    int getSecondaryHeight();

    int getSecondaryWidth();
}
