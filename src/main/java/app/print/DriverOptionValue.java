/*
 * An option value identified by a string id and comparable with other values, so value lists can
 * be sorted.
 */
package app.print;

public interface DriverOptionValue extends Comparable<DriverOptionValue> {
    String getId();
}
