/*
 * Contract for a driver object. It exposes identity strings and an integer type code that
 * DriverUtils reads. It also lists options and validates them with a selected value per option,
 * lists library packs and installs them while reporting through LibraryInstallListener. An init
 * step takes the application, a ScanRequest and a PrintJobListener.
 */
package app.print;

import android.app.Application;
import android.content.Context;

import com.torrofen.printservice.ScanRequest;

import java.util.List;

public interface PrinterDriver {
    DriverOptionValue getSelectedValue(DriverOption option);

    String getVendor();

    void init(Application application, ScanRequest request, PrintJobListener listener);

    boolean validateOption(Context context, DriverOption option, DriverOptionValue value);

    String getDescription();

    String getFullPath();

    String getIdentifier();

    String getName();

    List<DriverOption> getOptions();

    List<DriverOptionValue> getOptionValues(DriverOption option);

    String getOwner();

    List<LibraryPack> getPackages();

    PrinterCapabilities getContext();

    /**
     * Integer code read by DriverUtils.isSupportedDriver and typeToName; for example, 4 is
     * labelled usb and 5 counts as unsupported.
     */
    int getType();

    void installLibraryPack(Context context, int pack, LibraryInstallListener listener);

    void setPathName(String pathName);
}
