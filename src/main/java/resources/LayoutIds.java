/*
 * Four layout ID constants; declaration order differs from value order, since layoutFourth is
 * listed second.
 */
package resources;

public final class LayoutIds {
    public static final int layoutFirst = 2131492945;
    public static final int layoutFourth = 2131492948;
    public static final int layoutSecond = 2131492946;
    public static final int layoutThird = 2131492947;
}
