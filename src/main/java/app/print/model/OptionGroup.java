/*
 * Holds one driver option's candidate values with a default and a current selection. addValue
 * appends a value and, when it is flagged as default, also selects it. select changes the
 * selection only for values already in the list and records whether the choice was explicit. copy
 * rebuilds a group from the same value objects.
 */
package app.print.model;

import app.log.AnalyticsTracker;
import app.print.DriverOption;
import app.print.DriverOptionValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class OptionGroup implements DriverOption {
    private List<DriverOptionValue> values;
    private Option defaultValue;
    private Option selectedValue;
    private String id;
    private boolean explicitSelection;
    private boolean allowsDefault;

    public OptionGroup(String id, boolean allowsDefault) {
        this.id = id;
        this.values = new ArrayList<>();
        this.allowsDefault = allowsDefault;
    }

    public void addValue(Option value, boolean isDefault) {
        appendValue(value);
        if (isDefault) {
            defaultValue = value;
            selectedValue = value;
        }
    }

    /**
     * The clone shares the Option objects. If nothing was ever selected, select throws on the null
     * value; the error is logged and the clone is still returned.
     */
    public OptionGroup copy() {
        OptionGroup clone = new OptionGroup(id, allowsDefault);
        for (DriverOptionValue entry : values) {
            clone.addValue((Option) entry, entry == defaultValue);
        }
        try {
            clone.select(selectedValue, explicitSelection);
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
        return clone;
    }

    public boolean select(DriverOptionValue value, boolean explicit) {
        Objects.requireNonNull(value);
        if (values.contains(value)) {
            selectedValue = (Option) value;
            explicitSelection = explicit;
        }
        return allowsDefault;
    }

    @Override
    public List<DriverOptionValue> getValuesList() {
        // Sorts the backing list in place by compareTo and returns it, so callers see, and can
        // change, the group's own list.
        Collections.sort(values);
        return values;
    }

    public void appendValue(Option value) {
        values.add(value);
    }

    public Option getDefaultValue() {
        return defaultValue;
    }

    @Override
    public Option getValue() {
        return selectedValue;
    }

    public boolean isExplicit() {
        return explicitSelection;
    }

    @Override
    public String getId() {
        return id;
    }

}
