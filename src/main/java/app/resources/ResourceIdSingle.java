package app.resources;

/**
 * Holds one fixed integer identifier as a constant set when the class loads.
 */
public final class ResourceIdSingle {

    public static final int id;

    static {
        id = 2130969381;
    }
}
