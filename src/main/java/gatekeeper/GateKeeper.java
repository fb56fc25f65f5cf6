/*
 * Immutable pair of a gate name and its boolean value, stored by GateKeeperRegistry under the
 * name.
 */
package gatekeeper;

import java.util.Objects;

public final class GateKeeper {
    private final String name;
    private final boolean value;

    public GateKeeper(String name, boolean value) {
        super();
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return name;
    }

    public final boolean getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) return true;
        if(!(other instanceof GateKeeper)) return false;

        // Two gates are equal only when both name and value match, so one name with opposite
        // values gives two unequal objects; hashCode combines the same two fields.
        if(!Objects.equals(name, ((GateKeeper) other).name)) return false;
        return value == ((GateKeeper) other).value;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + (value ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GateKeeper(name=" + name + ", value=" + value + ")";
    }
}
