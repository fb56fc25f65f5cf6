/*
 * Scales a value by resolution divided by 72 using integer math, truncating the result; e.g. 100
 * at resolution 300 gives 30000 / 72 = 416.
 */
package app.print;

public final class UnitConverter {

    public static int toPoints(int value, int resolution) {
        // Multiplying before dividing keeps precision, but a product above Integer.MAX_VALUE wraps
        // to a wrong result.
        return (value * resolution) / 72;
    }
}
