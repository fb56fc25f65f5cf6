package app.resources;

/**
 * Holds three fixed integer identifiers as constants assigned once when the class loads.
 */
public final class ResourceIdTriple {

    public static final int id1;
    public static final int id2;
    public static final int id3;

    static {
        id1 = 2131165351;
        id2 = 2131165352;
        id3 = 2131165353;
    }
}
