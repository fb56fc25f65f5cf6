/*
 * Holds three named integer resource id constants.
 */
package resourceids;

public final class ResourceIds {
    public static final int primaryId = 2131296593;
    public static final int secondaryId = 2131296930;
    public static final int tertiaryId = 2131297054;
}
