/*
 * Three string ID constants, inlined into each class that reads them at compile time.
 */
package resources;

public final class StringIds {
    public static final int stringFirst = 2131821640;
    public static final int stringSecond = 2131821641;
    public static final int stringThird = 2131821643;
}
