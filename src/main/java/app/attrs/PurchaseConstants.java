/*
 * Holds fixed purchase product identifiers as static arrays, plus null or empty constants.
 */
package app.attrs;

public final class PurchaseConstants {
    public static final String[] inAppSkus = {"", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""};
    public static final int[] noIds = new int[0];
    public static final String noName = null;
    /**
     * Entries line up by index with subscriptionSkuBases: the one-month product comes first in
     * both arrays and the twelve-month one second.
     */
    public static final String[] subscriptionSkus = {"premium.subs.month_1", "premium.subs.month_12"};
    public static final String noDescription = null;
    public static final String[] subscriptionSkuBases = {"printhand_sub_m1#month", "printhand_sub_m12#year"};
    public static final String[] noValues = null;
    public static final String noValue = null;
    public static final String noText = null;
    public static final String noLabel = null;
}
