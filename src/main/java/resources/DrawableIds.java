/*
 * Two drawable ID constants, inlined into each class that reads them at compile time.
 */
package resources;

public final class DrawableIds {
    public static final int drawableFirst = 2131230849;
    public static final int drawableSecond = 2131230852;
}
