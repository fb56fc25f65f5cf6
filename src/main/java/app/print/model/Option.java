/*
 * Base for every driver option value, holding the id that identifies it and sets its natural
 * order.
 */
package app.print.model;

import app.print.DriverOptionValue;

abstract public class Option implements DriverOptionValue {
    private final String id;

    public Option(String id) {
        this.id = id;
    }

    @Override
    public int compareTo(DriverOptionValue o) {
        return getId().compareTo(o.getId());
    }

    @Override
    public String getId() {
        return this.id;
    }
}
