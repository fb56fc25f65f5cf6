/*
 * Static helpers that read a driver's integer type code: one treats three codes as unsupported,
 * the other maps any code to a lowercase transport label.
 */
package app.print;

public final class DriverUtils {

    public static boolean isSupportedDriver(PrinterDriver driver) {
        int type = driver.getType();
        // Types 5, 8 and 11 are rejected, the same codes that typeToName labels printhand_network,
        // printhand_cloud and print_to_file.
        return type != 5 && type != 8 && type != 11;
    }

    public static String typeToName(int type) {
        switch (type) {
            case 0:
            case 6:
            case 9:
            case 10:
                return "network";
            case 1:
                return "bluetooth";
            case 2:
            case 7:
            // Codes 2 and 7 share this branch with any unlisted code, so 13 or -1 also yields
            // "unknown".
            default:
                return "unknown";
            case 3:
                return "windows_shared";
            case 4:
                return "usb";
            case 5:
                return "printhand_network";
            case 8:
                return "printhand_cloud";
            case 11:
                return "print_to_file";
            case 12:
                return "wifi_direct";
        }
    }
}
