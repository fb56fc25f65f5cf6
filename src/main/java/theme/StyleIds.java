/*
 * Style ID held as a compile-time int constant, inlined into each class that reads it.
 */
package theme;

public final class StyleIds {
    public static final int appTheme = 2131820833;
}
