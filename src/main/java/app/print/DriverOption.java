/*
 * Describes an option by string id, its current value and the full list of its values.
 */
package app.print;

import java.util.List;

public interface DriverOption {
    String getId();

    DriverOptionValue getValue();

    List<DriverOptionValue> getValuesList();
}
