/*
 * Decides whether two Printer2 records describe the same printer. matches first rejects pairs
 * whose type codes are incompatible, treating 0, 9 and 10 as one family, then dispatches on
 * p1.type. Most types compare only the first entry of ids; type 3 compares model and owner name,
 * type 11 accepts any pair, and the name family compares normalized name parts. For names, the
 * rules loosen when the two records share a host in their active or pending transports, which is
 * found through PrinterStore.extractHost.
 */
package app.printer.details;

import android.util.Pair;

import app.printer.transport.ConnectionHolder;
import app.printer.job.Printer2;

import java.util.List;

public class PrinterMatcher {
    /**
     * Cuts the name at the first service marker found, checking markers in the listed order rather
     * than by position. Then it removes the discovery prefixes in sequence. Example:
     * "bonjour_HP_Office._ipp._tcp.local." is cut at "._ipp" to "bonjour_HP_Office", which then
     * becomes "HP_Office".
     */
    private static String normalizeName(String name) {
        int pos;

        pos = name.indexOf("._pdl");
        if (pos < 0) {
            pos = name.indexOf("._ipps");
        }
        if (pos < 0) {
            pos = name.indexOf("._ipp");
        }
        if (pos < 0) {
            pos = name.indexOf("._printer");
        }
        if (pos < 0) {
            pos = name.indexOf("._canon-bjnp1");
        }
        if (pos < 0) {
            pos = name.indexOf("._wprt");
        }
        if (pos < 0) {
            pos = name.indexOf("_printhand._tcp.local.");
        }
        if (pos < 0) {
            pos = name.indexOf(".scanner");
        }
        if (pos >= 0) {
            name = name.substring(0, pos);
        }
        if (!name.startsWith("sane://")) {
            if (name.startsWith("bonjour_")) {
                name = name.substring("bonjour_".length());
            }
            if (name.startsWith("snmp_")) {
                name = name.substring("snmp_".length());
            }
            if (name.startsWith("bjnp_")) {
                name = name.substring("bjnp_".length());
            }
            if (name.startsWith("wprt_")) {
                name = name.substring("wprt_".length());
            }
            if (name.startsWith("tpl_")) {
                name = name.substring("tpl_".length());
            }
        }
        return name;
    }

    public static boolean matches(Printer2 p1, Printer2 p2) {
        // Types that differ and are not both in the 0, 9, 10 family never match, whichever branch
        // below would apply.
        if (!sameConnectionType(p1, p2)) {
            return false;
        }

        switch (p1.type) {
            case 0:
            case 9:
            case 10: {
                return matchesNamePairs(p1, p2);
            }
            // Two type 11 records always match, without looking at ids.
            case 11: {
                return true;
            }
            case 1: {
                return matchesFirstUri(p1, p2);
            }
            case 8: {
                return matchesFirstHost(p1, p2);
            }
            case 6: {
                return matchesFirstSerial(p1, p2);
            }
            case 5: {
                return matchesFirstId(p1, p2);
            }
            case 3: {
                return matchesModelAndMac(p1, p2);
            }
            case 4: {
                return matchesFirstPath(p1, p2);
            }
            case 12: {
                return matchesFirstKey(p1, p2);
            }
            default:
                return false;
        }
    }

    private static boolean matchesNamePairs(Printer2 p1, Printer2 p2) {
        if (sharesHostAddress(p1, p2)) {
            for (String id1 : p1.ids) {
                Pair<String, String> nameParts1 = splitNameParts(id1);
                String firstPart1 = nameParts1.first;
                String secondPart1 = nameParts1.second;

                for (String id2 : p2.ids) {
                    Pair<String, String> nameParts2 = splitNameParts(id2);
                    String firstPart2 = nameParts2.first;
                    String secondPart2 = nameParts2.second;

                    // String.contains is true for an empty part, so an id whose normalized name
                    // starts with an underscore gives an empty first part that matches any other
                    // id here.
                    if (secondPart1.contains(secondPart2) || secondPart2.contains(secondPart1) ||
                            firstPart1.contains(firstPart2) || firstPart2.contains(firstPart1) ||
                            id1.startsWith("sane://") || id2.startsWith("sane://")) {
                        return true;
                    }
                }
            }
        } else {
            for (String id1 : p1.ids) {
                Pair<String, String> nameParts1 = splitNameParts(id1);
                String firstPart1 = nameParts1.first;
                String secondPart1 = nameParts1.second;

                for (String id2 : p2.ids) {
                    Pair<String, String> nameParts2 = splitNameParts(id2);
                    String firstPart2 = nameParts2.first;
                    String secondPart2 = nameParts2.second;

                    // Example: "HP_Office" and "hp_officejet" split to ("hp","office") and
                    // ("hp","officejet"). The first parts are equal and "officejet" contains
                    // "office", so they match when this transport condition holds.
                    if (p1.transports.isEmpty() || p2.transports.isEmpty() ||
                            hasOnlyLocalEntries(p1) ||
                            hasOnlyLocalEntries(p2)) {
                        if (firstPart1.contains(firstPart2) || firstPart2.contains(firstPart1)) {
                            if (secondPart1.contains(secondPart2) || secondPart2.contains(secondPart1)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks all four pairings of active and pending lists, so a host that one record has only as
     * pending still counts.
     */
    private static boolean sharesHostAddress(Printer2 p1, Printer2 p2) {
        if (sharesAddressEntry(p1.transports, p2.transports)) {
            return true;
        } else if (sharesAddressEntry(p1.transports, p2.pendingTransports)) {
            return true;
        } else if (sharesAddressEntry(p1.pendingTransports, p2.transports)) {
            return true;
        } else if (sharesAddressEntry(p1.pendingTransports, p2.pendingTransports)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares extracted hosts, not full connection strings, so URIs with different schemes or
     * ports on one address match. An empty list on either side gives false.
     */
    private static boolean sharesAddressEntry(List<ConnectionHolder> h1,
                                              List<ConnectionHolder> h2) {
        for (ConnectionHolder c1 : h1) {
            String ip = PrinterStore.extractHost(c1.connectionString);
            for (ConnectionHolder c2 : h2) {
                if (ip.equals(PrinterStore.extractHost(c2.connectionString))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Also true when both lists are empty, since then no entry fails isLocal.
     */
    private static boolean hasOnlyLocalEntries(Printer2 p1) {
        for (ConnectionHolder c1 : p1.transports) {
            if (!c1.isLocal()) {
                return false;
            }
        }
        for (ConnectionHolder c1 : p1.pendingTransports) {
            if (!c1.isLocal()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits at the first underscore: "HP_Office_Jet" gives ("hp", "office_jet"). A name without
     * an underscore, such as "Office", gives ("office", "office"), so both comparisons use the
     * whole name.
     */
    private static Pair<String, String> splitNameParts(String id) {
        String name = normalizeName(id);

        String firstPart = name;
        String secondPart = name;

        int separatorPos = name.indexOf("_");
        if (separatorPos != -1) {
            firstPart = name.substring(0, separatorPos);
            secondPart = name.substring(separatorPos + 1);
        }

        firstPart = firstPart.toLowerCase();
        secondPart = secondPart.toLowerCase();

        return new Pair<>(firstPart, secondPart);
    }

    /**
     * The relation is symmetric, so swapping p1 and p2 never changes the outcome of this check.
     */
    private static boolean sameConnectionType(Printer2 p1, Printer2 p2) {
        if (p1.type == p2.type) {
            return true;
        } else if ((p1.type == 10 ||
                p1.type == 0 || p1.type == 9) &&
                (p2.type == 10 || p2.type == 0 ||
                        p2.type == 9)) {
            // types 0, 9 and 10 are interchangeable
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each first-id comparison reads the first element in ids iteration order. An empty ids
     * collection makes next() throw NoSuchElementException.
     */
    private static boolean matchesFirstUri(Printer2 p1, Printer2 p2) {
        return p1.ids.iterator().next().equals(p2.ids.iterator().next());
    }

    private static boolean matchesFirstHost(Printer2 p1, Printer2 p2) {
        return p1.ids.iterator().next().equals(p2.ids.iterator().next());
    }

    private static boolean matchesFirstSerial(Printer2 p1, Printer2 p2) {
        return p1.ids.iterator().next().equals(p2.ids.iterator().next());
    }

    private static boolean matchesFirstId(Printer2 p1, Printer2 p2) {
        String id1 = p1.ids.iterator().next();
        String id2 = p2.ids.iterator().next();
        return id1.equals(id2);
    }

    /**
     * Compares model and owner name (the SMB server) ignoring case. The ids set is not used.
     */
    private static boolean matchesModelAndMac(Printer2 p1, Printer2 p2) {
        return p1.model.equalsIgnoreCase(p2.model) &&
                p1.owner.name.equalsIgnoreCase(p2.owner.name);
    }

    private static boolean matchesFirstPath(Printer2 p1, Printer2 p2) {
        return p1.ids.iterator().next().equals(p2.ids.iterator().next());
    }

    private static boolean matchesFirstKey(Printer2 p1, Printer2 p2) {
        return p1.ids.iterator().next().equals(p2.ids.iterator().next());
    }
}
