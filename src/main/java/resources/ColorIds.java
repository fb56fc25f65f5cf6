/*
 * Color ID held as a compile-time int constant, inlined into each class that reads it.
 */
package resources;

public final class ColorIds {
    public static final int colorFirst = 2131099709;
}
