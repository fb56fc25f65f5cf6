/*
 * Holds fixed integer tables for attribute lookups. Each public int array lists attribute ids in a
 * set order, and each int constant names one position inside the array whose name shares its
 * prefix, so drawerAttrGroupIndex12 selects drawerAttrGroup[12]. An index constant only makes
 * sense against its own array, because the same number picks an unrelated entry in any other
 * array. The class has no methods and no instance state: the constants are compile-time values,
 * and the arrays are built once when the class initializes. Nothing here checks that an index and
 * its array still match, so that pairing has to be kept by hand whenever an array changes.
 */
package app.res;

/** Attribute id arrays for styled attribute lookups, and the indexes of entries within them. */
public final class AttrIds {

    /**
     * Picks position 12 of drawerAttrGroup, which holds 42 entries (positions 0 to 41); counting
     * from its start, position 12 holds 2130968736. The index constants are declared interleaved
     * across groups, so their order in the file says nothing about their values; only the name
     * prefix and the number matter. As a constant variable it is copied into any class that uses
     * it at compile time, so changing its value means rebuilding those classes as well.
     */
    public static final int drawerAttrGroupIndex12 = 12;

    /**
     * Picks position 3 of sliderAttrGroup, which holds 2130968858. sliderAttrGroup has 23 entries,
     * and every position from 0 through 22 has its own sliderAttrGroupIndexN constant in this
     * class. Inserting an entry anywhere in that array therefore means renumbering every slider
     * constant at or after the insertion point.
     */
    public static final int sliderAttrGroupIndex3 = 3;

    /**
     * Picks the last position of calendarAttrGroup, which has 10 entries; calendarAttrGroup[9] is
     * 2130969653. Reading position 10 or higher from that array throws
     * ArrayIndexOutOfBoundsException, so 9 is the upper bound for any calendar index.
     */
    public static final int calendarAttrGroupIndex9 = 9;

    /**
     * The number after Index is the position itself, not a count. textStyleAttrGroupIndex3 and
     * sliderAttrGroupIndex3 both hold 3, yet they pick unrelated entries from their own arrays:
     * 16842904 in textStyleAttrGroup and 2130968858 in sliderAttrGroup.
     */
    public static final int textStyleAttrGroupIndex3 = 3;

    /**
     * Picks position 39 of inputLayoutAttrGroup, which has 67 entries. Counting through that
     * array, positions 0 to 6 hold seven smaller ids, positions 7 to 37 end at 2130968967, and
     * position 38 holds 2130969050. This index therefore reaches 2130969051.
     */
    public static final int inputLayoutAttrGroupIndex39 = 39;

    public static final int drawerAttrGroupIndex13 = 13;

    public static final int sliderAttrGroupIndex4 = 4;

    public static final int textStyleAttrGroupIndex4 = 4;

    public static final int inputLayoutAttrGroupIndex40 = 40;

    public static final int drawerAttrGroupIndex14 = 14;

    public static final int sliderAttrGroupIndex5 = 5;

    /**
     * Picks dayAttrGroup[0], which is 16843191. dayAttrGroup has 10 entries, and each position 0
     * to 9 is named by a dayAttrGroupIndexN constant. The same value sits at
     * actionButtonAttrGroup[1], because the first four entries of dayAttrGroup equal positions 1
     * to 4 of actionButtonAttrGroup. Always pair a day index with dayAttrGroup rather than relying
     * on that overlap.
     */
    public static final int dayAttrGroupIndex0 = 0;

    public static final int textStyleAttrGroupIndex5 = 5;

    public static final int inputLayoutAttrGroupIndex41 = 41;

    public static final int drawerAttrGroupIndex15 = 15;

    public static final int sliderAttrGroupIndex6 = 6;

    public static final int dayAttrGroupIndex1 = 1;

    public static final int textStyleAttrGroupIndex6 = 6;

    public static final int inputLayoutAttrGroupIndex42 = 42;

    public static final int drawerAttrGroupIndex16 = 16;

    public static final int sliderAttrGroupIndex7 = 7;

    public static final int dayAttrGroupIndex2 = 2;

    public static final int textStyleAttrGroupIndex7 = 7;

    public static final int inputLayoutAttrGroupIndex43 = 43;

    /**
     * Picks chipAttrGroup[1], which is 2130969054. chipAttrGroup has nine entries, so chip indexes
     * stop at 8, where 2130969612 sits.
     */
    public static final int chipAttrGroupIndex1 = 1;

    public static final int drawerAttrGroupIndex17 = 17;

    public static final int sliderAttrGroupIndex8 = 8;

    public static final int dayAttrGroupIndex3 = 3;

    public static final int textStyleAttrGroupIndex8 = 8;

    public static final int inputLayoutAttrGroupIndex44 = 44;

    public static final int chipAttrGroupIndex2 = 2;

    public static final int drawerAttrGroupIndex18 = 18;

    public static final int sliderAttrGroupIndex9 = 9;

    public static final int dayAttrGroupIndex4 = 4;

    public static final int textStyleAttrGroupIndex9 = 9;

    public static final int inputLayoutAttrGroupIndex45 = 45;

    public static final int chipAttrGroupIndex3 = 3;

    public static final int drawerAttrGroupIndex19 = 19;

    public static final int sliderAttrGroupIndex10 = 10;

    public static final int dayAttrGroupIndex5 = 5;

    public static final int textStyleAttrGroupIndex10 = 10;

    public static final int inputLayoutAttrGroupIndex46 = 46;

    public static final int chipAttrGroupIndex4 = 4;

    public static final int drawerAttrGroupIndex20 = 20;

    public static final int sliderAttrGroupIndex11 = 11;

    public static final int dayAttrGroupIndex6 = 6;

    /**
     * Picks the only entry of overlayAttrGroup, 2130969257. The same id sits at
     * tooltipAttrGroup[1], so tooltipAttrGroupIndex1 and this constant read the same attribute,
     * but each one is valid only against its own array.
     */
    public static final int overlayAttrGroupIndex0 = 0;

    /**
     * Picks textStyleAttrGroup[12], which is 2130969029. The last four entries of
     * textStyleAttrGroup, positions 12 to 15, also appear in toolbarAttrGroup, but at positions
     * 16, 17, 20 and 21. For example 2130969029 is toolbarAttrGroup[16], so a text style index
     * cannot be reused on the toolbar array.
     */
    public static final int textStyleAttrGroupIndex12 = 12;

    public static final int inputLayoutAttrGroupIndex47 = 47;

    public static final int chipAttrGroupIndex5 = 5;

    public static final int drawerAttrGroupIndex21 = 21;

    public static final int sliderAttrGroupIndex12 = 12;

    public static final int dayAttrGroupIndex7 = 7;

    /**
     * Picks textStyleAttrGroup[14], which is 2130969507; in toolbarAttrGroup the same id sits at
     * position 20.
     */
    public static final int textStyleAttrGroupIndex14 = 14;

    public static final int inputLayoutAttrGroupIndex48 = 48;

    public static final int chipAttrGroupIndex6 = 6;

    public static final int drawerAttrGroupIndex22 = 22;

    public static final int sliderAttrGroupIndex13 = 13;

    public static final int dayAttrGroupIndex8 = 8;

    public static final int inputLayoutAttrGroupIndex49 = 49;

    public static final int chipAttrGroupIndex7 = 7;

    public static final int drawerAttrGroupIndex23 = 23;

    public static final int sliderAttrGroupIndex14 = 14;

    public static final int dayAttrGroupIndex9 = 9;

    /**
     * inputAttrGroup holds a single entry, 2130969551, so 0 is the only valid index. Any other
     * position throws ArrayIndexOutOfBoundsException.
     */
    public static final int inputAttrGroupIndex0 = 0;

    public static final int inputLayoutAttrGroupIndex50 = 50;

    public static final int chipAttrGroupIndex8 = 8;

    public static final int drawerAttrGroupIndex24 = 24;

    public static final int sliderAttrGroupIndex15 = 15;

    public static final int inputLayoutAttrGroupIndex51 = 51;

    public static final int drawerAttrGroupIndex25 = 25;

    public static final int sliderAttrGroupIndex16 = 16;

    /**
     * Picks inputLayoutAttrGroup[0], which is 16842766. The same id also opens bottomBarAttrGroup,
     * headerAttrGroup and thumbAttrGroup, so those arrays agree at position 0 only by coincidence
     * of content.
     */
    public static final int inputLayoutAttrGroupIndex0 = 0;

    public static final int inputLayoutAttrGroupIndex52 = 52;

    public static final int drawerAttrGroupIndex26 = 26;

    public static final int sliderAttrGroupIndex17 = 17;

    /**
     * Picks radioAttrGroup[0], which is 2130968708 and equals radioButtonAttrGroup[0]. The two
     * arrays then diverge: 2130969626 is radioAttrGroup[2] but radioButtonAttrGroup[1], which is
     * why each array carries its own index constants.
     */
    public static final int radioAttrGroupIndex0 = 0;

    /**
     * layerAttrGroup has one entry, 2130968670, so this is its only valid position.
     */
    public static final int layerAttrGroupIndex0 = 0;

    public static final int inputLayoutAttrGroupIndex1 = 1;

    public static final int inputLayoutAttrGroupIndex53 = 53;

    public static final int drawerAttrGroupIndex27 = 27;

    public static final int sliderAttrGroupIndex18 = 18;

    public static final int radioAttrGroupIndex1 = 1;

    public static final int inputLayoutAttrGroupIndex2 = 2;

    public static final int inputLayoutAttrGroupIndex54 = 54;

    /**
     * Picks navAttrGroup[0], which is 16843039. navAttrGroup has 22 entries, but nav indexes here
     * run only from 0 to 20. Position 20 holds 2130969405, and the final position 21 holds
     * 2130969408.
     */
    public static final int navAttrGroupIndex0 = 0;

    public static final int drawerAttrGroupIndex28 = 28;

    public static final int sliderAttrGroupIndex19 = 19;

    public static final int radioAttrGroupIndex2 = 2;

    public static final int inputLayoutAttrGroupIndex3 = 3;

    public static final int inputLayoutAttrGroupIndex55 = 55;

    public static final int navAttrGroupIndex1 = 1;

    public static final int drawerAttrGroupIndex29 = 29;

    public static final int sliderAttrGroupIndex20 = 20;

    /**
     * Picks pagerAttrGroup[0], which is 16843296. The same id sits at searchBarAttrGroup[2].
     */
    public static final int pagerAttrGroupIndex0 = 0;

    /**
     * Picks searchViewAttrGroup[0], which is 2130968862. The array's 10 entries ascend, ending at
     * 2130968872 in position 9.
     */
    public static final int searchViewAttrGroupIndex0 = 0;

    public static final int inputLayoutAttrGroupIndex4 = 4;

    public static final int inputLayoutAttrGroupIndex56 = 56;

    public static final int navAttrGroupIndex2 = 2;

    public static final int drawerAttrGroupIndex30 = 30;

    public static final int sliderAttrGroupIndex21 = 21;

    public static final int pagerAttrGroupIndex1 = 1;

    public static final int searchViewAttrGroupIndex1 = 1;

    public static final int inputLayoutAttrGroupIndex5 = 5;

    public static final int inputLayoutAttrGroupIndex59 = 59;

    public static final int navAttrGroupIndex3 = 3;

    public static final int drawerAttrGroupIndex31 = 31;

    public static final int sliderAttrGroupIndex22 = 22;

    public static final int pagerAttrGroupIndex2 = 2;

    /**
     * Picks radioButtonAttrGroup[0], which is 2130968708; radioButtonAttrGroup has two entries.
     */
    public static final int radioButtonAttrGroupIndex0 = 0;

    public static final int searchViewAttrGroupIndex2 = 2;

    public static final int inputLayoutAttrGroupIndex6 = 6;

    public static final int inputLayoutAttrGroupIndex60 = 60;

    public static final int navAttrGroupIndex4 = 4;

    public static final int drawerAttrGroupIndex32 = 32;

    public static final int radioButtonAttrGroupIndex1 = 1;

    public static final int searchViewAttrGroupIndex3 = 3;

    public static final int inputLayoutAttrGroupIndex7 = 7;

    public static final int inputLayoutAttrGroupIndex61 = 61;

    public static final int navAttrGroupIndex5 = 5;

    public static final int drawerAttrGroupIndex33 = 33;

    /**
     * Picks badgeAttrGroup[0], which is 2130969138; badge indexes are 0 and 1.
     */
    public static final int badgeAttrGroupIndex0 = 0;

    /**
     * Picks actionButtonAttrGroup[0], which is 16842964. viewAttrGroup and cellAttrGroup also
     * start with 16842964, so viewAttrGroupIndex0 reaches the same id in its own array.
     */
    public static final int actionButtonAttrGroupIndex0 = 0;

    public static final int searchViewAttrGroupIndex4 = 4;

    public static final int inputLayoutAttrGroupIndex8 = 8;

    public static final int inputLayoutAttrGroupIndex62 = 62;

    public static final int navAttrGroupIndex6 = 6;

    public static final int drawerAttrGroupIndex34 = 34;

    public static final int badgeAttrGroupIndex1 = 1;

    public static final int actionButtonAttrGroupIndex1 = 1;

    /**
     * Picks strokeAttrGroup[0], which is 2130969405, while strokeAttrGroupIndex1 picks 2130969408.
     * That same pair appears inside larger arrays at other offsets: positions 37 and 38 of
     * drawerAttrGroup, 20 and 21 of navAttrGroup, 57 and 58 of inputLayoutAttrGroup, and 17 and 18
     * of actionButtonAttrGroup. The stroke indexes are therefore valid only against
     * strokeAttrGroup.
     */
    public static final int strokeAttrGroupIndex0 = 0;

    public static final int searchViewAttrGroupIndex5 = 5;

    public static final int inputLayoutAttrGroupIndex9 = 9;

    public static final int inputLayoutAttrGroupIndex63 = 63;

    public static final int navAttrGroupIndex7 = 7;

    public static final int drawerAttrGroupIndex35 = 35;

    public static final int actionButtonAttrGroupIndex2 = 2;

    public static final int strokeAttrGroupIndex1 = 1;

    public static final int searchViewAttrGroupIndex6 = 6;

    public static final int inputLayoutAttrGroupIndex10 = 10;

    public static final int inputLayoutAttrGroupIndex64 = 64;

    public static final int navAttrGroupIndex8 = 8;

    public static final int drawerAttrGroupIndex36 = 36;

    public static final int actionButtonAttrGroupIndex3 = 3;

    public static final int searchViewAttrGroupIndex7 = 7;

    public static final int inputLayoutAttrGroupIndex11 = 11;

    public static final int inputLayoutAttrGroupIndex65 = 65;

    public static final int navAttrGroupIndex9 = 9;

    public static final int drawerAttrGroupIndex37 = 37;

    public static final int actionButtonAttrGroupIndex4 = 4;

    /**
     * Picks textAppearanceAttrGroup[0], which is 16843958. textViewAttrGroup shares 16844159 and
     * 2130969200 at positions 1 and 2, so those two indexes happen to agree across the arrays, but
     * position 0 holds 16842804 in textViewAttrGroup.
     */
    public static final int textAppearanceAttrGroupIndex0 = 0;

    public static final int searchViewAttrGroupIndex8 = 8;

    public static final int inputLayoutAttrGroupIndex12 = 12;

    public static final int inputLayoutAttrGroupIndex66 = 66;

    public static final int navAttrGroupIndex10 = 10;

    public static final int drawerAttrGroupIndex39 = 39;

    public static final int actionButtonAttrGroupIndex5 = 5;

    public static final int textAppearanceAttrGroupIndex1 = 1;

    public static final int searchViewAttrGroupIndex9 = 9;

    public static final int inputLayoutAttrGroupIndex13 = 13;

    public static final int navAttrGroupIndex11 = 11;

    public static final int drawerAttrGroupIndex40 = 40;

    public static final int actionButtonAttrGroupIndex6 = 6;

    public static final int textAppearanceAttrGroupIndex2 = 2;

    public static final int inputLayoutAttrGroupIndex14 = 14;

    /**
     * Picks overlayThemeAttrGroup[0], which is 16842804. That id also opens textViewAttrGroup,
     * recyclerAttrGroup, toolbarAttrGroup, drawerAttrGroup and bannerAttrGroup.
     */
    public static final int overlayThemeAttrGroupIndex0 = 0;

    public static final int navAttrGroupIndex12 = 12;

    public static final int drawerAttrGroupIndex41 = 41;

    public static final int actionButtonAttrGroupIndex7 = 7;

    public static final int inputLayoutAttrGroupIndex15 = 15;

    public static final int overlayThemeAttrGroupIndex1 = 1;

    public static final int navAttrGroupIndex13 = 13;

    public static final int actionButtonAttrGroupIndex8 = 8;

    public static final int textViewAttrGroupIndex0 = 0;

    public static final int inputLayoutAttrGroupIndex16 = 16;

    public static final int overlayThemeAttrGroupIndex2 = 2;

    public static final int navAttrGroupIndex14 = 14;

    /**
     * Picks listItemAttrGroup[0], which is 2130968726. listItemAttrGroup shares 2130969403 and
     * 2130969424 with toggleAttrGroup, but at positions 4 and 6 against toggle's 1 and 2.
     */
    public static final int listItemAttrGroupIndex0 = 0;

    public static final int actionButtonAttrGroupIndex9 = 9;

    public static final int textViewAttrGroupIndex1 = 1;

    public static final int inputLayoutAttrGroupIndex17 = 17;

    public static final int navAttrGroupIndex15 = 15;

    public static final int listItemAttrGroupIndex1 = 1;

    public static final int actionButtonAttrGroupIndex10 = 10;

    public static final int textViewAttrGroupIndex2 = 2;

    /**
     * Picks statusAttrGroup[0], which is 16843039. Status indexes run from 0 to 7 over the array's
     * eight entries, and position 6 holds 2130968943.
     */
    public static final int statusAttrGroupIndex0 = 0;

    public static final int inputLayoutAttrGroupIndex18 = 18;

    public static final int navAttrGroupIndex16 = 16;

    public static final int listItemAttrGroupIndex2 = 2;

    public static final int actionButtonAttrGroupIndex11 = 11;

    public static final int statusAttrGroupIndex1 = 1;

    public static final int inputLayoutAttrGroupIndex19 = 19;

    public static final int navAttrGroupIndex17 = 17;

    public static final int listItemAttrGroupIndex3 = 3;

    public static final int actionButtonAttrGroupIndex12 = 12;

    /**
     * Picks timePickerAttrGroup[0], which is 2130968761; the array has two entries.
     */
    public static final int timePickerAttrGroupIndex0 = 0;

    public static final int statusAttrGroupIndex2 = 2;

    public static final int inputLayoutAttrGroupIndex20 = 20;

    public static final int navAttrGroupIndex18 = 18;

    public static final int listItemAttrGroupIndex4 = 4;

    public static final int actionButtonAttrGroupIndex13 = 13;

    public static final int timePickerAttrGroupIndex1 = 1;

    public static final int statusAttrGroupIndex3 = 3;

    public static final int inputLayoutAttrGroupIndex21 = 21;

    public static final int navAttrGroupIndex19 = 19;

    public static final int listItemAttrGroupIndex5 = 5;

    public static final int actionButtonAttrGroupIndex14 = 14;

    public static final int statusAttrGroupIndex4 = 4;

    public static final int inputLayoutAttrGroupIndex22 = 22;

    public static final int navAttrGroupIndex20 = 20;

    public static final int listItemAttrGroupIndex6 = 6;

    /**
     * Picks iconAttrGroup[0], which is 2130968663, the same id held as the single entry of
     * indicatorAttrGroup. iconAttrGroupIndex0 and indicatorAttrGroupIndex0 therefore read the same
     * attribute. Only iconAttrGroup has a position 1, holding 2130968664.
     */
    public static final int iconAttrGroupIndex0 = 0;

    public static final int actionButtonAttrGroupIndex15 = 15;

    /**
     * Picks routeAttrGroup[0], which is 2130969221; route indexes cover all five positions, 0 to
     * 4.
     */
    public static final int routeAttrGroupIndex0 = 0;

    public static final int statusAttrGroupIndex5 = 5;

    public static final int inputLayoutAttrGroupIndex23 = 23;

    /**
     * Picks viewAttrGroup[0], which is 16842964. viewAttrGroup has eight entries, and view indexes
     * 0 to 7 cover each of them.
     */
    public static final int viewAttrGroupIndex0 = 0;

    public static final int iconAttrGroupIndex1 = 1;

    public static final int actionButtonAttrGroupIndex16 = 16;

    public static final int routeAttrGroupIndex1 = 1;

    public static final int statusAttrGroupIndex6 = 6;

    public static final int inputLayoutAttrGroupIndex24 = 24;

    public static final int viewAttrGroupIndex1 = 1;

    /**
     * Picks popupAttrGroup[0], which is 2130969083; popup indexes are 0 to 2.
     */
    public static final int popupAttrGroupIndex0 = 0;

    public static final int actionButtonAttrGroupIndex19 = 19;

    public static final int routeAttrGroupIndex2 = 2;

    public static final int statusAttrGroupIndex7 = 7;

    public static final int inputLayoutAttrGroupIndex25 = 25;

    public static final int viewAttrGroupIndex2 = 2;

    public static final int popupAttrGroupIndex1 = 1;

    public static final int actionButtonAttrGroupIndex20 = 20;

    public static final int routeAttrGroupIndex3 = 3;

    public static final int inputLayoutAttrGroupIndex26 = 26;

    public static final int viewAttrGroupIndex3 = 3;

    /**
     * Picks drawerAttrGroup[0], which is 16842804, the first of seven smaller ids before the array
     * moves on to 2130968727 at position 7.
     */
    public static final int drawerAttrGroupIndex0 = 0;

    public static final int popupAttrGroupIndex2 = 2;

    public static final int indicatorAttrGroupIndex0 = 0;

    public static final int routeAttrGroupIndex4 = 4;

    public static final int inputLayoutAttrGroupIndex27 = 27;

    public static final int viewAttrGroupIndex4 = 4;

    public static final int drawerAttrGroupIndex1 = 1;

    /**
     * Picks toggleAttrGroup[0], which is 2130968725; toggle indexes are 0 to 2.
     */
    public static final int toggleAttrGroupIndex0 = 0;

    public static final int inputLayoutAttrGroupIndex28 = 28;

    public static final int viewAttrGroupIndex5 = 5;

    public static final int drawerAttrGroupIndex2 = 2;

    /**
     * Picks snackbarAttrGroup[0], which is 2130968759; the array has two entries.
     */
    public static final int snackbarAttrGroupIndex0 = 0;

    /**
     * Picks hintAttrGroup[0], which is 2130969113; the array has two entries.
     */
    public static final int hintAttrGroupIndex0 = 0;

    public static final int toggleAttrGroupIndex1 = 1;

    public static final int inputLayoutAttrGroupIndex29 = 29;

    public static final int viewAttrGroupIndex6 = 6;

    public static final int drawerAttrGroupIndex3 = 3;

    public static final int snackbarAttrGroupIndex1 = 1;

    public static final int hintAttrGroupIndex1 = 1;

    public static final int toggleAttrGroupIndex2 = 2;

    public static final int inputLayoutAttrGroupIndex30 = 30;

    public static final int viewAttrGroupIndex7 = 7;

    public static final int drawerAttrGroupIndex4 = 4;

    public static final int inputLayoutAttrGroupIndex31 = 31;

    public static final int drawerAttrGroupIndex5 = 5;

    /**
     * Picks tooltipAttrGroup[0], which is 2130968760. Position 1 of the same array holds the id
     * that overlayAttrGroup keeps at position 0.
     */
    public static final int tooltipAttrGroupIndex0 = 0;

    public static final int calendarAttrGroupIndex0 = 0;

    public static final int inputLayoutAttrGroupIndex32 = 32;

    public static final int drawerAttrGroupIndex6 = 6;

    public static final int tooltipAttrGroupIndex1 = 1;

    public static final int calendarAttrGroupIndex1 = 1;

    public static final int inputLayoutAttrGroupIndex33 = 33;

    /**
     * Picks spinnerAttrGroup[0], which is 2130969194; its three entries are consecutive ids.
     * Spinner indexes apply only to spinnerAttrGroup, not to spinnerItemAttrGroup, whose position
     * 0 holds 16842930.
     */
    public static final int spinnerAttrGroupIndex0 = 0;

    public static final int drawerAttrGroupIndex7 = 7;

    public static final int tooltipAttrGroupIndex2 = 2;

    /**
     * Picks stateAttrGroup[0], which is 16843017; state indexes are 0 to 2.
     */
    public static final int stateAttrGroupIndex0 = 0;

    public static final int calendarAttrGroupIndex2 = 2;

    public static final int inputLayoutAttrGroupIndex34 = 34;

    public static final int spinnerAttrGroupIndex1 = 1;

    public static final int drawerAttrGroupIndex8 = 8;

    public static final int stateAttrGroupIndex1 = 1;

    public static final int calendarAttrGroupIndex4 = 4;

    public static final int inputLayoutAttrGroupIndex35 = 35;

    public static final int spinnerAttrGroupIndex2 = 2;

    public static final int drawerAttrGroupIndex9 = 9;

    /**
     * Picks sliderAttrGroup[0], which is 2130968774.
     */
    public static final int sliderAttrGroupIndex0 = 0;

    public static final int stateAttrGroupIndex2 = 2;

    public static final int calendarAttrGroupIndex6 = 6;

    /**
     * Picks textStyleAttrGroup[0], which is 16842901. In drawerAttrGroup the same id sits at
     * position 1.
     */
    public static final int textStyleAttrGroupIndex0 = 0;

    public static final int inputLayoutAttrGroupIndex36 = 36;

    public static final int drawerAttrGroupIndex10 = 10;

    public static final int sliderAttrGroupIndex1 = 1;

    public static final int calendarAttrGroupIndex7 = 7;

    public static final int textStyleAttrGroupIndex1 = 1;

    public static final int inputLayoutAttrGroupIndex37 = 37;

    public static final int drawerAttrGroupIndex11 = 11;

    public static final int sliderAttrGroupIndex2 = 2;

    public static final int calendarAttrGroupIndex8 = 8;

    public static final int textStyleAttrGroupIndex2 = 2;

    public static final int inputLayoutAttrGroupIndex38 = 38;

    /**
     * Holds 29 ids in ascending order. An insertion has to keep that order, which shifts the
     * positions of every later entry. Position 12 holds 2130968943, the id that makes up the whole
     * of elevationAttrGroup.
     */
    public static final int[] themeAttrGroup = {
            2130968642,
            2130968649,
            2130968650,
            2130968845,
            2130968846,
            2130968847,
            2130968848,
            2130968849,
            2130968850,
            2130968888,
            2130968906,
            2130968907,
            2130968943,
            2130969049,
            2130969056,
            2130969062,
            2130969063,
            2130969067,
            2130969081,
            2130969102,
            2130969220,
            2130969315,
            2130969362,
            2130969371,
            2130969372,
            2130969462,
            2130969466,
            2130969578,
            2130969591,
    };

    /**
     * Single-entry array holding 16842931. The same id opens flowAttrGroup, gridItemAttrGroup and
     * appearanceAttrGroup.
     */
    public static final int[] windowAttrGroup = {
            16842931,
    };

    /**
     * Single-entry array holding 16843071. The same id sits at position 0 of colorAttrGroup, 3 of
     * inputLayoutAttrGroup, 4 of bannerAttrGroup and 11 of constraintAttrGroup.
     */
    public static final int[] layoutAttrGroup = {
            16843071,
    };

    /**
     * Has length zero, so there is no valid index. Any indexed read throws
     * ArrayIndexOutOfBoundsException, and a loop over it runs no times. No index constant in this
     * class refers to it.
     */
    public static final int[] emptyAttrGroup = {
    };

    /**
     * Six ascending ids. Positions 0 and 1 equal themeAttrGroup[0] and themeAttrGroup[1];
     * 2130968770 at position 2 does not occur in themeAttrGroup, so the two arrays diverge from
     * there on.
     */
    public static final int[] buttonAttrGroup = {
            2130968642,
            2130968649,
            2130968770,
            2130969049,
            2130969466,
            2130969591,
    };

    public static final int[] switchAttrGroup = {
            2130968965,
            2130969087,
    };

    public static final int[] textAttrGroup = {
            16842994,
            2130968703,
            2130968704,
            2130969209,
            2130969210,
            2130969311,
            2130969418,
            2130969422,
    };

    /**
     * Holds the same six ids, in the same order, as stateListAttrGroup. They are still two
     * separate array objects, so a change to one leaves the other as it is.
     */
    public static final int[] progressAttrGroup = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533,
    };

    public static final int[] imageAttrGroup = {
            16842960,
            16843161,
    };

    public static final int[] checkAttrGroup = {
            16843161,
            16843849,
            16843850,
            16843851,
    };

    /**
     * Eight entries, each named by a viewAttrGroupIndexN constant. Position 3 holds 2130968943,
     * which elevationAttrGroup keeps at position 0.
     */
    public static final int[] viewAttrGroup = {
            16842964,
            16843919,
            16844096,
            2130968943,
            2130968966,
            2130969197,
            2130969198,
            2130969452,
    };

    public static final int[] dialogAttrGroup = {
            2130969446,
            2130969447,
            2130969449,
            2130969450,
    };

    public static final int[] spinnerAttrGroup = {
            2130969194,
            2130969195,
            2130969196,
    };

    public static final int[] seekBarAttrGroup = {
            16843033,
            2130969437,
            2130969576,
            2130969577,
    };

    public static final int[] ratingAttrGroup = {
            16843074,
            2130969572,
            2130969573,
            2130969574,
    };

    /**
     * Seven entries. It starts with 16842804, like toolbarAttrGroup and drawerAttrGroup, and
     * continues with ids those arrays do not hold.
     */
    public static final int[] recyclerAttrGroup = {
            16842804,
            16843117,
            16843118,
            16843119,
            16843120,
            16843666,
            16843667,
    };

    /**
     * 22 ascending entries. Positions 16, 17, 20 and 21 hold the ids that textStyleAttrGroup keeps
     * at positions 12 to 15. For example 2130969556 is toolbarAttrGroup[21] but
     * textStyleAttrGroup[15].
     */
    public static final int[] toolbarAttrGroup = {
            16842804,
            2130968636,
            2130968637,
            2130968638,
            2130968639,
            2130968640,
            2130968923,
            2130968924,
            2130968925,
            2130968926,
            2130968928,
            2130968929,
            2130968930,
            2130968931,
            2130968947,
            2130968995,
            2130969029,
            2130969038,
            2130969129,
            2130969200,
            2130969507,
            2130969556,
    };

    /**
     * The largest array here, with 127 ascending entries: two smaller ids, then a long run that
     * starts at 2130968577. An index into it has to be counted from the start of the list, and an
     * insertion has to keep the ascending order, which moves every later position by one.
     */
    public static final int[] marginAttrGroup = {
            16842839,
            16842926,
            2130968577,
            2130968578,
            2130968579,
            2130968580,
            2130968581,
            2130968582,
            2130968583,
            2130968584,
            2130968585,
            2130968586,
            2130968587,
            2130968588,
            2130968589,
            2130968591,
            2130968592,
            2130968593,
            2130968594,
            2130968595,
            2130968596,
            2130968597,
            2130968598,
            2130968599,
            2130968600,
            2130968601,
            2130968602,
            2130968603,
            2130968604,
            2130968605,
            2130968606,
            2130968607,
            2130968608,
            2130968609,
            2130968618,
            2130968619,
            2130968620,
            2130968621,
            2130968622,
            2130968635,
            2130968676,
            2130968696,
            2130968697,
            2130968698,
            2130968699,
            2130968700,
            2130968705,
            2130968706,
            2130968724,
            2130968734,
            2130968784,
            2130968785,
            2130968786,
            2130968788,
            2130968789,
            2130968790,
            2130968791,
            2130968808,
            2130968810,
            2130968820,
            2130968860,
            2130968902,
            2130968904,
            2130968905,
            2130968909,
            2130968914,
            2130968935,
            2130968937,
            2130968940,
            2130968941,
            2130968942,
            2130969062,
            2130969079,
            2130969205,
            2130969206,
            2130969207,
            2130969208,
            2130969211,
            2130969212,
            2130969213,
            2130969214,
            2130969215,
            2130969216,
            2130969217,
            2130969218,
            2130969219,
            2130969339,
            2130969341,
            2130969342,
            2130969361,
            2130969363,
            2130969376,
            2130969378,
            2130969379,
            2130969380,
            2130969399,
            2130969400,
            2130969401,
            2130969402,
            2130969434,
            2130969435,
            2130969473,
            2130969530,
            2130969532,
            2130969533,
            2130969534,
            2130969536,
            2130969537,
            2130969538,
            2130969539,
            2130969545,
            2130969546,
            2130969595,
            2130969596,
            2130969598,
            2130969599,
            2130969632,
            2130969641,
            2130969642,
            2130969643,
            2130969644,
            2130969645,
            2130969646,
            2130969647,
            2130969648,
            2130969649,
            2130969650,
    };

    /**
     * Twelve ascending entries, from 2130968643 at position 0 to 2130969630 at position 11.
     */
    public static final int[] tabAttrGroup = {
            2130968643,
            2130968653,
            2130968654,
            2130968656,
            2130968657,
            2130968658,
            2130969064,
            2130969065,
            2130969269,
            2130969321,
            2130969629,
            2130969630,
    };

    /**
     * Nine entries; chip indexes cover positions 1 to 8, and position 0 holds 16843065.
     */
    public static final int[] chipAttrGroup = {
            16843065,
            2130969054,
            2130969082,
            2130969280,
            2130969411,
            2130969413,
            2130969607,
            2130969610,
            2130969612,
    };

    public static final int[] cardAttrGroup = {
            2130968651,
            2130968943,
            2130968983,
            2130968984,
            2130968985,
            2130968986,
            2130968987,
            2130969057,
            2130969314,
            2130969332,
            2130969334,
            2130969335,
    };

    public static final int[] searchAttrGroup = {
            16843072,
            2130969096,
    };

    /**
     * 22 entries. Positions 13 to 19 hold exactly the seven ids of cornerAttrGroup in the same
     * order, so cornerAttrGroup[i] equals navAttrGroup[i + 13]; for example 2130969226 is corner
     * position 0 and nav position 13.
     */
    public static final int[] navAttrGroup = {
            16843039,
            16843040,
            16843840,
            2130968651,
            2130968665,
            2130968666,
            2130968667,
            2130968668,
            2130968669,
            2130968671,
            2130968672,
            2130968673,
            2130969044,
            2130969226,
            2130969227,
            2130969228,
            2130969332,
            2130969334,
            2130969335,
            2130969338,
            2130969405,
            2130969408,
    };

    public static final int[] fontAttrGroup = {
            2130968623,
    };

    /**
     * Thirteen entries. Positions 8 to 12 hold 2130968851, 2130968852, 2130968854, 2130968855 and
     * 2130968857, which sideSheetAttrGroup keeps at positions 0, 1, 3, 4 and 6. An index taken
     * from one array therefore cannot be reused on the other.
     */
    public static final int[] colorAttrGroup = {
            16843071,
            16843072,
            2130968711,
            2130968712,
            2130968713,
            2130968715,
            2130968716,
            2130968717,
            2130968851,
            2130968852,
            2130968854,
            2130968855,
            2130968857,
    };

    /**
     * 42 ascending entries, matched by drawerAttrGroupIndexN constants that run up to 41.
     * Positions 37 and 38 hold the same pair as strokeAttrGroup.
     */
    public static final int[] drawerAttrGroup = {
            16842804,
            16842901,
            16842904,
            16842923,
            16843039,
            16843087,
            16843237,
            2130968727,
            2130968728,
            2130968732,
            2130968733,
            2130968735,
            2130968736,
            2130968737,
            2130968739,
            2130968740,
            2130968741,
            2130968742,
            2130968743,
            2130968744,
            2130968745,
            2130968750,
            2130968751,
            2130968752,
            2130968754,
            2130968763,
            2130968764,
            2130968765,
            2130968766,
            2130968767,
            2130968768,
            2130968769,
            2130968957,
            2130969055,
            2130969070,
            2130969075,
            2130969390,
            2130969405,
            2130969408,
            2130969415,
            2130969547,
            2130969557,
    };

    /**
     * Seven entries, each named by a listItemAttrGroupIndexN constant from 0 to 6.
     */
    public static final int[] listItemAttrGroup = {
            2130968726,
            2130968746,
            2130968747,
            2130968748,
            2130969403,
            2130969423,
            2130969424,
    };

    public static final int[] popupAttrGroup = {
            2130969083,
            2130969085,
            2130969086,
    };

    public static final int[] snackbarAttrGroup = {
            2130968759,
            2130968762,
    };

    public static final int[] tooltipAttrGroup = {
            2130968760,
            2130969257,
            2130969404,
    };

    /**
     * 23 ascending entries; every position has a matching sliderAttrGroupIndexN constant.
     */
    public static final int[] sliderAttrGroup = {
            2130968774,
            2130968775,
            2130968776,
            2130968858,
            2130968968,
            2130968969,
            2130968970,
            2130968971,
            2130968972,
            2130968973,
            2130968974,
            2130968975,
            2130968982,
            2130969040,
            2130969272,
            2130969394,
            2130969396,
            2130969453,
            2130969578,
            2130969580,
            2130969581,
            2130969588,
            2130969594,
    };

    public static final int[] badgeAttrGroup = {
            2130969138,
            2130969139,
    };

    public static final int[] menuAttrGroup = {
            16843173,
            16843551,
            16844359,
            2130968624,
            2130969125,
    };

    public static final int[] menuItemAttrGroup = {
            16843015,
            2130968701,
            2130968708,
            2130968709,
    };

    /**
     * 109 ascending entries. Positions 0 to 12 are the same as in constraintSetAttrGroup, but the
     * arrays part after that. Here 16843551 sits at position 13, whereas constraintSetAttrGroup
     * places 16843189 and 16843190 first and keeps 16843551 at position 15. The final entry,
     * 2130969633, has no counterpart in constraintSetAttrGroup.
     */
    public static final int[] constraintAttrGroup = {
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130968627,
            2130968660,
            2130968661,
            2130968662,
            2130968720,
            2130968841,
            2130968922,
            2130969009,
            2130969010,
            2130969011,
            2130969012,
            2130969013,
            2130969014,
            2130969015,
            2130969016,
            2130969017,
            2130969018,
            2130969019,
            2130969020,
            2130969021,
            2130969023,
            2130969024,
            2130969025,
            2130969026,
            2130969027,
            2130969140,
            2130969141,
            2130969142,
            2130969143,
            2130969144,
            2130969145,
            2130969146,
            2130969147,
            2130969148,
            2130969149,
            2130969150,
            2130969151,
            2130969152,
            2130969153,
            2130969154,
            2130969155,
            2130969156,
            2130969157,
            2130969158,
            2130969159,
            2130969160,
            2130969161,
            2130969162,
            2130969163,
            2130969164,
            2130969165,
            2130969166,
            2130969167,
            2130969168,
            2130969169,
            2130969170,
            2130969171,
            2130969172,
            2130969173,
            2130969174,
            2130969175,
            2130969176,
            2130969177,
            2130969178,
            2130969179,
            2130969180,
            2130969181,
            2130969183,
            2130969184,
            2130969185,
            2130969186,
            2130969187,
            2130969188,
            2130969189,
            2130969190,
            2130969305,
            2130969306,
            2130969348,
            2130969355,
            2130969617,
            2130969619,
            2130969633,
    };

    /**
     * Ninety ascending entries. Among them are 16842965 through 16842969, which
     * constraintAttrGroup lacks, so positions past the first few do not line up with that array.
     */
    public static final int[] constraintLayoutAttrGroup = {
            16842948,
            16842965,
            16842966,
            16842967,
            16842968,
            16842969,
            16842972,
            16843039,
            16843040,
            16843071,
            16843072,
            16843699,
            16843700,
            16843840,
            2130968660,
            2130968661,
            2130968662,
            2130968720,
            2130968838,
            2130968841,
            2130969009,
            2130969010,
            2130969011,
            2130969012,
            2130969013,
            2130969014,
            2130969015,
            2130969016,
            2130969017,
            2130969018,
            2130969019,
            2130969020,
            2130969021,
            2130969023,
            2130969024,
            2130969025,
            2130969026,
            2130969027,
            2130969132,
            2130969140,
            2130969141,
            2130969142,
            2130969143,
            2130969144,
            2130969145,
            2130969146,
            2130969147,
            2130969148,
            2130969149,
            2130969150,
            2130969151,
            2130969152,
            2130969153,
            2130969154,
            2130969155,
            2130969156,
            2130969157,
            2130969158,
            2130969159,
            2130969160,
            2130969161,
            2130969162,
            2130969163,
            2130969164,
            2130969165,
            2130969166,
            2130969167,
            2130969168,
            2130969169,
            2130969170,
            2130969171,
            2130969172,
            2130969173,
            2130969174,
            2130969175,
            2130969176,
            2130969177,
            2130969178,
            2130969179,
            2130969180,
            2130969181,
            2130969183,
            2130969184,
            2130969185,
            2130969186,
            2130969187,
            2130969188,
            2130969189,
            2130969190,
            2130969193,
    };

    public static final int[] guidelineAttrGroup = {
            2130968843,
            2130969359,
    };

    /**
     * 111 ascending entries. It holds 16843189, 16843190 and 2130968901, which constraintAttrGroup
     * lacks, and it lacks that array's final 2130969633. Worked through, 109 + 3 - 1 gives the 111
     * entries here, and any shared id after position 12 sits two or three places later than in
     * constraintAttrGroup.
     */
    public static final int[] constraintSetAttrGroup = {
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843189,
            16843190,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130968627,
            2130968660,
            2130968661,
            2130968662,
            2130968720,
            2130968841,
            2130968901,
            2130968922,
            2130969009,
            2130969010,
            2130969011,
            2130969012,
            2130969013,
            2130969014,
            2130969015,
            2130969016,
            2130969017,
            2130969018,
            2130969019,
            2130969020,
            2130969021,
            2130969023,
            2130969024,
            2130969025,
            2130969026,
            2130969027,
            2130969140,
            2130969141,
            2130969142,
            2130969143,
            2130969144,
            2130969145,
            2130969146,
            2130969147,
            2130969148,
            2130969149,
            2130969150,
            2130969151,
            2130969152,
            2130969153,
            2130969154,
            2130969155,
            2130969156,
            2130969157,
            2130969158,
            2130969159,
            2130969160,
            2130969161,
            2130969162,
            2130969163,
            2130969164,
            2130969165,
            2130969166,
            2130969167,
            2130969168,
            2130969169,
            2130969170,
            2130969171,
            2130969172,
            2130969173,
            2130969174,
            2130969175,
            2130969176,
            2130969177,
            2130969178,
            2130969179,
            2130969180,
            2130969181,
            2130969183,
            2130969184,
            2130969185,
            2130969186,
            2130969187,
            2130969188,
            2130969189,
            2130969190,
            2130969305,
            2130969306,
            2130969348,
            2130969355,
            2130969617,
            2130969619,
    };

    public static final int[] barrierAttrGroup = {
            2130969124,
            2130969451,
    };

    public static final int[] flowAttrGroup = {
            16842931,
            2130969135,
            2130969136,
            2130969137,
            2130969182,
            2130969191,
            2130969192,
    };

    public static final int[] paletteAttrGroup = {
            2130968634,
            2130968882,
            2130968883,
            2130968884,
            2130968885,
            2130968886,
            2130968887,
            2130968889,
            2130968890,
    };

    public static final int[] motionAttrGroup = {
            2130968632,
            2130968633,
            2130968659,
            2130968783,
            2130968927,
            2130969043,
            2130969433,
            2130969560,
    };

    /**
     * Single entry, 2130968943, the id that also sits at position 12 of themeAttrGroup, 3 of
     * viewAttrGroup, 1 of cardAttrGroup, 4 of bottomBarAttrGroup and 9 of actionButtonAttrGroup.
     */
    public static final int[] elevationAttrGroup = {
            2130968943,
    };

    public static final int[] sheetAttrGroup = {
            2130968773,
            2130968943,
            2130968976,
            2130969055,
            2130969415,
            2130969419,
    };

    public static final int[] iconAttrGroup = {
            2130968663,
            2130968664,
    };

    public static final int[] bottomBarAttrGroup = {
            16842766,
            2130968651,
            2130968652,
            2130968675,
            2130968943,
            2130968957,
            2130968988,
            2130968989,
            2130969055,
            2130969066,
            2130969271,
            2130969368,
            2130969390,
            2130969405,
            2130969408,
            2130969415,
            2130969625,
    };

    public static final int[] indicatorAttrGroup = {
            2130968663,
    };

    public static final int[] hintAttrGroup = {
            2130969113,
            2130969201,
    };

    public static final int[] gradientAttrGroup = {
            2130969030,
            2130969031,
            2130969032,
            2130969033,
            2130969034,
            2130969035,
            2130969036,
    };

    public static final int[] shapeAttrGroup = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969028,
            2130969037,
            2130969038,
            2130969039,
            2130969624,
    };

    public static final int[] stateAttrGroup = {
            16843017,
            16843264,
            2130969041,
    };

    public static final int[] gradientItemAttrGroup = {
            16842755,
            16842960,
            16842961,
    };

    /**
     * Equals gradientItemAttrGroup with its middle entry, 16842960, removed. 16842961 is therefore
     * position 1 here but position 2 there.
     */
    public static final int[] colorStateAttrGroup = {
            16842755,
            16842961,
    };

    public static final int[] listAttrGroup = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051,
    };

    /**
     * Two entries. 16843173 at position 0 is also menuAttrGroup[0] and circleAttrGroup[2].
     */
    public static final int[] listPopupAttrGroup = {
            16843173,
            16844052,
    };

    public static final int[] transitionAttrGroup = {
            2130968626,
            2130968694,
            2130968859,
            2130968879,
            2130969330,
            2130969391,
            2130969392,
            2130969393,
            2130969635,
    };

    public static final int[] cornerAttrGroup = {
            2130969226,
            2130969227,
            2130969228,
            2130969332,
            2130969334,
            2130969335,
            2130969338,
    };

    /**
     * Eighteen entries. Positions 1 to 11 are exactly marginSetAttrGroup, so marginSetAttrGroup[i]
     * equals keyFrameAttrGroup[i + 1].
     */
    public static final int[] keyFrameAttrGroup = {
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968881,
            2130969042,
            2130969305,
            2130969307,
            2130969617,
            2130969619,
    };

    /**
     * Twenty entries. The first 16 match keyCycleAttrGroup position for position, and the arrays
     * part only in the last four. Position 16 here holds 2130969637 while keyCycleAttrGroup[16]
     * holds 2130969636, so a shared index stays correct only below 16.
     */
    public static final int[] keyAttributeAttrGroup = {
            16843551,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968881,
            2130969042,
            2130969305,
            2130969307,
            2130969617,
            2130969619,
            2130969637,
            2130969638,
            2130969639,
            2130969640,
    };

    public static final int[] keyPositionAttrGroup = {
            2130968881,
            2130968922,
            2130969042,
            2130969122,
            2130969307,
            2130969348,
            2130969350,
            2130969351,
            2130969352,
            2130969353,
            2130969425,
            2130969617,
    };

    /**
     * Twenty entries that share their first 16 positions with keyAttributeAttrGroup. The tail runs
     * 2130969636 to 2130969639, one id lower at each position than that array's tail.
     */
    public static final int[] keyCycleAttrGroup = {
            16843551,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130968881,
            2130969042,
            2130969305,
            2130969307,
            2130969617,
            2130969619,
            2130969636,
            2130969637,
            2130969638,
            2130969639,
    };

    public static final int[] keyTriggerAttrGroup = {
            2130969042,
            2130969307,
            2130969308,
            2130969309,
            2130969323,
            2130969325,
            2130969326,
            2130969621,
            2130969622,
            2130969623,
    };

    /**
     * 67 ascending entries, most of them drawn from the same run of ids that fills
     * constraintAttrGroup, though at different positions.
     */
    public static final int[] layoutParamsAttrGroup = {
            16842948,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843701,
            16843702,
            2130968660,
            2130968661,
            2130968662,
            2130968720,
            2130968841,
            2130969140,
            2130969141,
            2130969142,
            2130969143,
            2130969144,
            2130969145,
            2130969146,
            2130969147,
            2130969148,
            2130969149,
            2130969150,
            2130969151,
            2130969152,
            2130969153,
            2130969154,
            2130969155,
            2130969156,
            2130969157,
            2130969158,
            2130969159,
            2130969160,
            2130969161,
            2130969162,
            2130969163,
            2130969164,
            2130969165,
            2130969166,
            2130969167,
            2130969168,
            2130969169,
            2130969170,
            2130969172,
            2130969173,
            2130969174,
            2130969175,
            2130969176,
            2130969177,
            2130969178,
            2130969179,
            2130969180,
            2130969181,
            2130969183,
            2130969184,
            2130969185,
            2130969186,
            2130969187,
            2130969188,
            2130969189,
            2130969190,
            2130969270,
            2130969274,
            2130969279,
            2130969283,
    };

    public static final int[] gridAttrGroup = {
            16842927,
            16842948,
            16843046,
            16843047,
            16843048,
            2130968907,
            2130968912,
            2130969276,
            2130969414,
    };

    public static final int[] gridItemAttrGroup = {
            16842931,
            16842996,
            16842997,
            16843137,
    };

    public static final int[] lineAttrGroup = {
            2130969080,
            2130969084,
    };

    public static final int[] placeholderAttrGroup = {
            16843436,
            16843437,
    };

    public static final int[] springAttrGroup = {
            2130968644,
            2130968645,
            2130968646,
            2130968647,
    };

    public static final int[] paddingAttrGroup = {
            2130969229,
            2130969230,
            2130969231,
            2130969232,
            2130969233,
            2130969234,
    };

    public static final int[] pagerAttrGroup = {
            16843296,
            2130969420,
            2130969421,
    };

    public static final int[] actionButtonAttrGroup = {
            16842964,
            16843191,
            16843192,
            16843193,
            16843194,
            16843237,
            2130968651,
            2130968652,
            2130968867,
            2130968943,
            2130969067,
            2130969071,
            2130969072,
            2130969074,
            2130969076,
            2130969077,
            2130969390,
            2130969405,
            2130969408,
            2130969454,
            2130969455,
    };

    public static final int[] toggleAttrGroup = {
            2130968725,
            2130969403,
            2130969424,
    };

    public static final int[] calendarAttrGroup = {
            16843277,
            2130968892,
            2130968893,
            2130968894,
            2130968895,
            2130969320,
            2130969377,
            2130969651,
            2130969652,
            2130969653,
    };

    public static final int[] dayAttrGroup = {
            16843191,
            16843192,
            16843193,
            16843194,
            2130969094,
            2130969106,
            2130969107,
            2130969114,
            2130969115,
            2130969119,
    };

    public static final int[] checkBoxAttrGroup = {
            16843237,
            2130968714,
            2130968727,
            2130968729,
            2130968730,
            2130968731,
            2130968732,
            2130969390,
            2130969405,
            2130969408,
            2130969448,
            2130969454,
            2130969455,
    };

    public static final int[] radioAttrGroup = {
            2130968708,
            2130968719,
            2130969626,
    };

    public static final int[] compoundAttrGroup = {
            2130968908,
            2130968910,
            2130968911,
            2130968913,
            2130969130,
    };

    public static final int[] radioButtonAttrGroup = {
            2130968708,
            2130969626,
    };

    /**
     * Two entries, the same pair that sits at positions 37 and 38 of drawerAttrGroup and 57 and 58
     * of inputLayoutAttrGroup.
     */
    public static final int[] strokeAttrGroup = {
            2130969405,
            2130969408,
    };

    public static final int[] textAppearanceAttrGroup = {
            16843958,
            16844159,
            2130969200,
    };

    public static final int[] textViewAttrGroup = {
            16842804,
            16844159,
            2130969200,
    };

    public static final int[] timePickerAttrGroup = {
            2130968761,
            2130969123,
    };

    public static final int[] routeAttrGroup = {
            2130969221,
            2130969223,
            2130969314,
            2130969463,
            2130969579,
    };

    public static final int[] headerAttrGroup = {
            16842766,
            16842960,
            16843156,
            16843230,
            16843231,
            16843232,
    };

    public static final int[] menuEntryAttrGroup = {
            16842754,
            16842766,
            16842960,
            16843014,
            16843156,
            16843230,
            16843231,
            16843233,
            16843234,
            16843235,
            16843236,
            16843237,
            16843375,
            2130968590,
            2130968610,
            2130968612,
            2130968625,
            2130968844,
            2130969076,
            2130969077,
            2130969322,
            2130969412,
            2130969601,
    };

    public static final int[] scrollAttrGroup = {
            16842926,
            16843052,
            16843053,
            16843054,
            16843055,
            16843056,
            16843057,
            2130969367,
            2130969456,
    };

    public static final int[] insetsAttrGroup = {
            2130969284,
            2130969285,
            2130969286,
            2130969287,
            2130969288,
            2130969289,
    };

    public static final int[] railAttrGroup = {
            2130968627,
            2130968922,
            2130969304,
            2130969306,
            2130969348,
            2130969617,
    };

    public static final int[] scrimAttrGroup = {
            2130969324,
            2130969327,
    };

    public static final int[] swipeAttrGroup = {
            2130968630,
            2130968880,
            2130969132,
            2130969290,
            2130969305,
            2130969416,
    };

    public static final int[] behaviorAttrGroup = {
            2130968896,
            2130969133,
    };

    public static final int[] opacityAttrGroup = {
            2130969504,
            2130969505,
            2130969506,
    };

    public static final int[] circleAttrGroup = {
            16843093,
            16843097,
            16843173,
            2130969225,
            2130969405,
    };

    public static final int[] expandAttrGroup = {
            2130968651,
            2130968943,
            2130969092,
            2130969093,
            2130969098,
            2130969099,
            2130969103,
            2130969104,
            2130969105,
            2130969117,
            2130969118,
            2130969119,
            2130969128,
            2130969277,
    };

    public static final int[] collapseAttrGroup = {
            2130969048,
            2130969101,
            2130969278,
            2130969332,
            2130969338,
    };

    /**
     * 35 ascending entries; the stroke pair 2130969405 and 2130969408 sits at positions 28 and 29.
     */
    public static final int[] appearanceAttrGroup = {
            16842931,
            16842964,
            16842973,
            16843039,
            2130968678,
            2130968910,
            2130968911,
            2130968933,
            2130968943,
            2130969048,
            2130969093,
            2130969095,
            2130969097,
            2130969098,
            2130969099,
            2130969100,
            2130969105,
            2130969106,
            2130969107,
            2130969108,
            2130969109,
            2130969110,
            2130969111,
            2130969112,
            2130969116,
            2130969119,
            2130969120,
            2130969277,
            2130969405,
            2130969408,
            2130969457,
            2130969458,
            2130969459,
            2130969460,
            2130969602,
    };

    public static final int[] focusAttrGroup = {
            2130968757,
            2130969503,
    };

    public static final int[] layoutManagerAttrGroup = {
            2130968915,
            2130968916,
            2130968917,
            2130969199,
            2130969266,
            2130969273,
            2130969310,
            2130969318,
            2130969328,
            2130969603,
            2130969604,
            2130969605,
    };

    public static final int[] imageFilterAttrGroup = {
            16843126,
            16843465,
            2130969329,
    };

    public static final int[] panelAttrGroup = {
            2130969445,
    };

    public static final int[] sizeAttrGroup = {
            16842972,
            16843551,
            2130969171,
            2130969305,
            2130969633,
    };

    public static final int[] overlayAttrGroup = {
            2130969257,
    };

    public static final int[] fragmentAttrGroup = {
            2130969281,
            2130969628,
    };

    public static final int[] containerAttrGroup = {
            2130969331,
            2130969337,
    };

    public static final int[] pageAttrGroup = {
            16842948,
            16842987,
            16842993,
            2130968990,
            2130968991,
            2130968992,
            2130968993,
            2130968994,
            2130969134,
            2130969389,
            2130969432,
            2130969438,
    };

    public static final int[] surfaceAttrGroup = {
            2130969088,
    };

    public static final int[] layerAttrGroup = {
            2130968670,
    };

    public static final int[] searchBarAttrGroup = {
            16842970,
            16843039,
            16843296,
            16843364,
            2130968763,
            2130968837,
            2130968897,
            2130969045,
            2130969078,
            2130969131,
            2130969373,
            2130969374,
            2130969397,
            2130969398,
            2130969461,
            2130969470,
            2130969634,
    };

    public static final int[] searchViewAttrGroup = {
            2130968862,
            2130968863,
            2130968864,
            2130968865,
            2130968866,
            2130968868,
            2130968869,
            2130968870,
            2130968871,
            2130968872,
    };

    /**
     * Eleven entries. The first seven are the consecutive ids 2130968851 to 2130968857, and the
     * stroke pair follows at positions 7 and 8.
     */
    public static final int[] sideSheetAttrGroup = {
            2130968851,
            2130968852,
            2130968853,
            2130968854,
            2130968855,
            2130968856,
            2130968857,
            2130969405,
            2130969408,
            2130969454,
            2130969455,
    };

    public static final int[] thumbAttrGroup = {
            16842766,
            16842788,
            16843078,
            16843486,
            16843487,
            2130969046,
            2130969047,
            2130969126,
            2130969127,
            2130969561,
            2130969562,
            2130969563,
            2130969564,
            2130969565,
            2130969569,
            2130969570,
            2130969571,
            2130969575,
            2130969607,
            2130969608,
            2130969609,
            2130969611,
    };

    public static final int[] trackAttrGroup = {
            2130969428,
            2130969429,
            2130969430,
    };

    public static final int[] statusAttrGroup = {
            16843039,
            2130968611,
            2130968628,
            2130968648,
            2130968651,
            2130968652,
            2130968943,
            2130969267,
    };

    public static final int[] spinnerItemAttrGroup = {
            16842930,
            16843126,
            16843131,
            16843362,
            2130969362,
    };

    public static final int[] stateItemAttrGroup = {
            16842960,
            2130968842,
    };

    /**
     * Same six ids in the same order as progressAttrGroup, held in a separate array object.
     */
    public static final int[] stateListAttrGroup = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533,
    };

    /**
     * Single entry 16843161, which is also imageAttrGroup[1] and checkAttrGroup[0].
     */
    public static final int[] stateEntryAttrGroup = {
            16843161,
    };

    public static final int[] stateSetAttrGroup = {
            2130968898,
    };

    public static final int[] switchTrackAttrGroup = {
            16843044,
            16843045,
            16843074,
            2130969417,
            2130969436,
            2130969471,
            2130969472,
            2130969474,
            2130969566,
            2130969567,
            2130969568,
            2130969606,
            2130969613,
            2130969614,
    };

    /**
     * Single entry 2130969626, the id found at radioAttrGroup[2] and radioButtonAttrGroup[1].
     */
    public static final int[] tabItemAttrGroup = {
            2130969626,
    };

    public static final int[] tabEntryAttrGroup = {
            16842754,
            16842994,
            16843087,
    };

    /**
     * 26 ascending entries. Positions 0 to 21 are the consecutive ids 2130969475 to 2130969496,
     * and positions 22 to 25 continue with 2130969498, 2130969500, 2130969501 and 2130969502.
     */
    public static final int[] tabLayoutAttrGroup = {
            2130969475,
            2130969476,
            2130969477,
            2130969478,
            2130969479,
            2130969480,
            2130969481,
            2130969482,
            2130969483,
            2130969484,
            2130969485,
            2130969486,
            2130969487,
            2130969488,
            2130969489,
            2130969490,
            2130969491,
            2130969492,
            2130969493,
            2130969494,
            2130969495,
            2130969496,
            2130969498,
            2130969500,
            2130969501,
            2130969502,
    };

    public static final int[] textStyleAttrGroup = {
            16842901,
            16842902,
            16842903,
            16842904,
            16842906,
            16842907,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            16844165,
            2130969029,
            2130969038,
            2130969507,
            2130969556,
    };

    public static final int[] inputAttrGroup = {
            2130969551,
    };

    /**
     * 67 ascending entries, matched by inputLayoutAttrGroupIndexN constants whose highest value,
     * 66, picks the last entry, 2130969469.
     */
    public static final int[] inputLayoutAttrGroup = {
            16842766,
            16842906,
            16843039,
            16843071,
            16843088,
            16843095,
            16843098,
            2130968683,
            2130968684,
            2130968685,
            2130968686,
            2130968687,
            2130968688,
            2130968689,
            2130968690,
            2130968691,
            2130968692,
            2130968693,
            2130968873,
            2130968874,
            2130968875,
            2130968876,
            2130968877,
            2130968878,
            2130968949,
            2130968950,
            2130968951,
            2130968952,
            2130968953,
            2130968954,
            2130968958,
            2130968959,
            2130968960,
            2130968961,
            2130968962,
            2130968963,
            2130968964,
            2130968967,
            2130969050,
            2130969051,
            2130969052,
            2130969053,
            2130969058,
            2130969059,
            2130969060,
            2130969061,
            2130969343,
            2130969344,
            2130969345,
            2130969346,
            2130969347,
            2130969356,
            2130969357,
            2130969358,
            2130969364,
            2130969365,
            2130969366,
            2130969405,
            2130969408,
            2130969440,
            2130969441,
            2130969442,
            2130969443,
            2130969444,
            2130969467,
            2130969468,
            2130969469,
    };

    public static final int[] overlayThemeAttrGroup = {
            16842804,
            2130968955,
            2130968956,
    };

    public static final int[] titleBarAttrGroup = {
            16842927,
            16843072,
            2130968702,
            2130968771,
            2130968772,
            2130968845,
            2130968846,
            2130968847,
            2130968848,
            2130968849,
            2130968850,
            2130969220,
            2130969222,
            2130969268,
            2130969277,
            2130969312,
            2130969313,
            2130969362,
            2130969462,
            2130969464,
            2130969465,
            2130969578,
            2130969582,
            2130969583,
            2130969584,
            2130969585,
            2130969586,
            2130969587,
            2130969589,
            2130969590,
    };

    public static final int[] bannerAttrGroup = {
            16842804,
            16842904,
            16842965,
            16842998,
            16843071,
            16843072,
            16843087,
            2130968651,
    };

    /**
     * Eleven entries equal to positions 1 to 11 of keyFrameAttrGroup. Its position 0, 16843552, is
     * keyFrameAttrGroup[1].
     */
    public static final int[] marginSetAttrGroup = {
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
    };

    public static final int[] frameAttrGroup = {
            16842960,
            2130968641,
            2130968839,
            2130968840,
            2130968938,
            2130969133,
            2130969302,
            2130969348,
            2130969439,
            2130969616,
            2130969618,
    };

    /**
     * Five entries. Position 0, 2130968842, is also stateItemAttrGroup[1].
     */
    public static final int[] clockAttrGroup = {
            2130968842,
            2130969382,
            2130969383,
            2130969384,
            2130969385,
    };

    public static final int[] rowAttrGroup = {
            16842752,
            16842970,
            2130969333,
            2130969336,
            2130969558,
    };

    public static final int[] cellAttrGroup = {
            16842964,
            2130968651,
            2130968652,
    };

    public static final int[] stackAttrGroup = {
            16842948,
    };

    /**
     * Three entries. Position 0, 16842960, also appears in frameAttrGroup, gradientItemAttrGroup
     * and stateItemAttrGroup, but each time at its own position within those arrays.
     */
    public static final int[] columnAttrGroup = {
            16842960,
            16842994,
            16842995,
    };

}
