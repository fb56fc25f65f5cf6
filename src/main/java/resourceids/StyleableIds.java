/*
 * Holds small named int constants and several int arrays of attribute ids.
 */
package resourceids;

public final class StyleableIds {
    public static final int constZero = 0;
    public static final int constOne = 1;
    public static final int constTwo = 2;
    public static final int constZeroAlt = 0;
    public static final int constOneAlt = 1;
    /**
     * final fixes only the array reference, so any code with access can still change the elements.
     */
    public static final int[] attrsAll = new int[]{
            16843173,
            16843551,
            16844359,
            2130968624,
            2130969125
    };
    public static final int[] attrsGroup = new int[]{
            2130969030,
            2130969031,
            2130969032,
            2130969033,
            2130969034,
            2130969035,
            2130969036
    };
    public static final int[] attrsState = new int[]{
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969028,
            2130969037,
            2130969038,
            2130969039,
            2130969624
    };
    /**
     * Both values in attrsExtra below also appear here, in the same order.
     */
    public static final int[] attrsTheme = new int[]{
            16842755,
            16842960,
            16842961
    };
    public static final int[] attrsExtra = new int[]{
            16842755,
            16842961
    };
    /**
     * Twelve ids in ascending order, as in each of the arrays here.
     */
    public static final int[] attrsText = new int[]{
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };
    /**
     * Its first value also appears in attrsAll.
     */
    public static final int[] attrsPair = new int[]{
            16843173,
            16844052
    };
}
