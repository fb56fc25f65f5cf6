/*
 * Decides which document sources, printer connection types and fixed defaults the app offers by
 * combining device capabilities, managed app restrictions and hard-coded values. Device
 * capabilities are probed once in the constructor and kept in fields: Wi-Fi Direct, USB host,
 * Bluetooth, telephony, the MMS and call log providers, and manifest permissions. Restriction
 * values live in a RestrictionsState. When the manifest declares restriction metadata, it loads
 * them from RestrictionsManager during construction and reloads them whenever the
 * restrictions-changed broadcast arrives. Getters read those fields on each call, so a later
 * broadcast shows up at once, and several flags require both the hardware check and the
 * restriction to be true.
 */
package app.attrs

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.RestrictionsManager
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.CallLog
import android.telephony.TelephonyManager
import android.text.TextUtils
import app.config.AppConfig
import app.files.NetworkUtils
import app.log.AnalyticsTracker
import app.print.PrinterSettings
import app.printer.details.BluetoothAdapters

class FeatureFlags(private val app: Application) : AppConfig, PrinterSettings {

    /**
     * Created during construction, which loads the current restrictions and registers the change
     * receiver before any getter can run.
     */
    private val restrictions = RestrictionsState()

    private val hasWifiDirect = app.packageManager.hasSystemFeature(
        PackageManager.FEATURE_WIFI_DIRECT)
    /**
     * USB counts only if the feature is declared and the USB system service also exists.
     */
    private val hasUsbHost = app.packageManager.hasSystemFeature(
        PackageManager.FEATURE_USB_HOST) &&
            (app.getSystemService(Context.USB_SERVICE) != null)
    private val hasBluetooth = BluetoothAdapters.getBluetoothAdapter(app) != null
    /**
     * Any phone type other than PHONE_TYPE_NONE counts, so GSM, CDMA and SIP devices all report
     * telephony.
     */
    private val hasTelephony = (app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        .phoneType != TelephonyManager.PHONE_TYPE_NONE
    /**
     * A non-null MIME type from the content resolver is taken to mean a provider answers for the
     * URI; no rows are queried.
     */
    private val hasMms = app.contentResolver.getType(Uri.parse("content://mms-sms/")) != null
    private val hasCallLog = app.contentResolver.getType(CallLog.Calls.CONTENT_URI) != null
    
    /**
     * True only when the manifest does not request the permission; see lacksPermission.
     */
    private val lacksSms = lacksPermission(app, "android.permission.READ_SMS")
    /**
     * Computed with the same rule as lacksSms, once at construction.
     */
    private val lacksCallLog = lacksPermission(app, "android.permission.READ_CALL_LOG")

    fun getIsSourceDropbox() : Boolean {
        return restrictions.isSourceDropbox
    }

    fun getIsSourceMail() : Boolean {
        return restrictions.isSourceMail
    }

    fun getIsSourceEvernote() : Boolean {
        return restrictions.isSourceEvernote
    }

    val isSourceFacebook: Boolean get() {
        return restrictions.isSourceFacebook
    }

    /**
     * Local storage, camera, scanner and many other sources below return true unconditionally and
     * ignore restrictions.
     */
    fun getIsSourceLocalStorage() : Boolean {
        return true
    }

    fun getIsSourceFiles() : Boolean {
        return restrictions.isSourceFiles
    }

    fun getIsPrintersLocal(): Boolean {
        return true
    }

    val isSourceGmail: Boolean get() {
        return restrictions.isSourceGmail
    }

    val isSourceDrive: Boolean get() {
        return restrictions.isSourceDrive
    }

    val isSourceImages: Boolean get() {
        return restrictions.isSourceImages
    }

    fun getIsLegacyPrinterSupported() = false

    fun getIsSourceCamera(): Boolean {
        return true
    }

    fun getIsSourceScanner() : Boolean {
        return true
    }

    /**
     * All three must hold: a phone radio, an MMS provider, and source_messages not switched off. A
     * tablet without telephony gets false even when the restriction allows messages.
     */
    val hasMessagingSupport: Boolean get() = hasTelephony && hasMms && restrictions.isSourceMessages

    val lacksSmsPermission: Boolean get() {
        return lacksSms
    }

    val isPrintersNetwork: Boolean get() {
        return restrictions.isPrintersNetwork
    }

    val isSourceOnedrive: Boolean get() {
        return restrictions.isSourceOnedrive
    }

    val isPrintersRemote: Boolean get() {
        return restrictions.isPrintersRemote
    }

    fun isPrintersPrintToFile(): Boolean {
        return restrictions.isPrintersPrintToFile
    }

    val isSourceDocuments: Boolean get() {
        return true
    }

    val isSourceNotes: Boolean get() {
        return true
    }

    fun getIsSourceCloudStorage(): Boolean {
        return true
    }

    val isSourceTasks: Boolean get() {
        return true
    }

    val isScan: Boolean get() {
        return restrictions.isScan
    }

    val isSourceBookmarks: Boolean get() {
        return true
    }

    val isSourceHistory: Boolean get() {
        return true
    }

    val isSourceSearch: Boolean get() {
        return true
    }

    fun getIsSourceAppData(): Boolean = true

    val isSourceClipboardHistory: Boolean get() {
        return true
    }

    val isSourceDownloads: Boolean get() {
        return true
    }

    val isSloganVisible: Boolean get() {
        return true
    }

    /**
     * Example: on a device with USB host support where an administrator sets printers_usb to
     * false, this returns false; without USB host it is false whatever the restriction says.
     */
    fun isUsbPrintingEnabled(): Boolean {
        return hasUsbHost && restrictions.isPrintersUsb
    }

    val isSourceRecent: Boolean get() {
        return true
    }

    fun getIsSourceWeb(): Boolean {
        return restrictions.isSourceWeb
    }

    val isSourceGallery: Boolean get() {
        return true
    }

    /**
     * Wi-Fi Direct needs both the system feature and printers_wifi_direct; the same pattern gates
     * Bluetooth and USB.
     */
    val isWifiDirectPrintingEnabled: Boolean get() {
        return hasWifiDirect && restrictions.isPrintersWifiDirect
    }

    /**
     * Windows shared printing depends only on the restriction, with no hardware check.
     */
    fun getIsWindowsSharedPrintingEnabled(): Boolean {
        return restrictions.isPrintersWindowsShared
    }

    fun getIsSourceCalendarEvents(): Boolean = true

    /**
     * Layout defaults are returned as strings rather than numbers or enums, so callers get text
     * such as "1" for copies and "0" for offset.
     */
    fun getDefaultHorizontalAlign(): String {
        return "left"
    }

    fun getDefaultCopies(): String {
        return "1"
    }

    fun getDefaultOffset(): String {
        return "0"
    }

    fun getDefaultAutoMode(): String {
        return "auto"
    }

    fun getDefaultFitMode(): String {
        return "crop"
    }

    fun getDefaultPaperSize(): String {
        return "4_6"
    }

    fun getDefaultVerticalAlign(): String {
        return "top"
    }

    val isPrintingAllowed: Boolean get() {
        return true
    }

    val isSharingAllowed: Boolean get() {
        return true
    }

    fun isBluetoothPrintingEnabled(): Boolean {
        return hasBluetooth && restrictions.isPrintersBluetooth
    }

    fun getIsSourceBox(): Boolean {
        return restrictions.isSourceBox
    }

    fun getIsSourceCalendar(): Boolean {
        return restrictions.isSourceCalendar
    }

    /**
     * Built like hasMessagingSupport, but it uses the call log content URI and the source_callLog
     * restriction. The missing-permission case is reported separately by lacksCallLogPermission.
     */
    val hasCallLogSourceEnabled: Boolean get() = hasTelephony && hasCallLog && restrictions.isSourceCallLog

    val lacksCallLogPermission: Boolean get() = lacksCallLog

    val isSourceClipboard get() = restrictions.isSourceClipboard

    val isSourceContacts get() = restrictions.isSourceContacts

    /**
     * These overrides answer the implemented interfaces with fixed values, except the activation
     * code, which comes from restrictions.
     */
    override fun getDefaultValue() : String? {
        return PurchaseConstants.noLabel
    }

    override fun isEnabled() : Boolean {
        return true
    }

    override fun isColor() : Boolean {
        return false
    }

    override fun getSupportedValues() : Array<String>? {
        return PurchaseConstants.noValues
    }

    override fun isAutoSelect(): Boolean {
        return true
    }

    override fun isRemote(): Boolean = true

    /**
     * A non-empty restriction value wins; otherwise PurchaseConstants.noValue is returned.
     * TextUtils.isEmpty is true for null, so the !! branch runs only with a non-null string.
     */
    val remotePassword: String?
        get() = if (!TextUtils.isEmpty(restrictions.remotePassword)) {
            restrictions.remotePassword!!
        } else {
            PurchaseConstants.noValue
        }

    /**
     * Same rule as remotePassword, falling back to PurchaseConstants.noText instead.
     */
    val remoteUsername: String?
        get() = if (!TextUtils.isEmpty(restrictions.remoteUsername)) {
            restrictions.remoteUsername!!
        } else {
            PurchaseConstants.noText
        }

    /**
     * Null unless the restrictions bundle carries activation_code.
     */
    override fun getActivationCode(): String? {
        return restrictions.activationCode
    }

    // Plain switches: features this build always offers
    fun isBusinessEnabled() = true
    fun isContactSupportEnabled() = true
    fun isSupportEnabled() = true
    fun isLargePreviewEnabled() = true
    fun isManualSetupEnabled() = true
    fun isPageSelectionEnabled() = true
    fun isWifiRequired() = true
    fun isWifiRequiredOnEthernet() = true
    fun isSmbWifiRequired() = true
    fun isSmbWifiRequiredOnEthernet() = true
    fun canCustomizeMenu() = true
    fun canShowLibraries() = true
    fun canShowDialogs() = true
    fun hasEscprDriver() = true
    fun hasGutenprintDriver() = true
    fun hasHplipDriver() = true
    fun hasSplixDriver() = true
    fun hasCupsDriver() = true
    fun hasEthernetCheck() = true
    fun hasGeneralSettings() = true
    fun hasProtocolSettings() = true
    fun isDeviceIdChecked() = true
    fun hasWebSite() = true
    fun hasFeedback() = true
    fun hasSubscriptionTerms() = true

    // Driver downloads are not held back for confirmation in this build
    fun isDriverDownloadConfirmationEnabled() = false
    fun isRestrictedVersion() = false

    /**
     * Unlike the hardware fields, this is checked on each call through NetworkUtils, so it follows
     * the current network state.
     */
    fun hasEthernetActive() = NetworkUtils.hasEthernetConnection(app)

    inner class RestrictionsState {

        // True when the application's manifest meta-data contains the APP_RESTRICTIONS key. If the
        // package cannot be found, the error is logged and false is returned, which leaves every
        // restriction at its default.
        fun hasRestrictionsMetadata(context: Context): Boolean {
            try {
                val ai = context.packageManager.getApplicationInfo(
                    context.packageName, PackageManager.GET_META_DATA)
                return ai.metaData.containsKey("android.content.APP_RESTRICTIONS")
            } catch (e: PackageManager.NameNotFoundException) {
                AnalyticsTracker.logError(e)
            }
            return false
        }

        // Defaults apply when no restrictions are declared or a key is absent: every flag is true,
        // and the activation code and remote credentials are null.
        var activationCode: String? = null

        var isSourceImages: Boolean = true
        var isSourceFiles: Boolean = true
        var isSourceWeb: Boolean = true
        var isSourceDrive: Boolean = true
        var isSourceMessages: Boolean = true
        var isSourceGmail: Boolean = true
        var isSourceMail: Boolean = true
        var isSourceContacts: Boolean = true
        var isSourceCalendar: Boolean = true
        var isSourceCallLog: Boolean = true
        var isSourceFacebook: Boolean = true
        var isSourceBox: Boolean = true
        var isSourceDropbox: Boolean = true
        var isSourceOnedrive: Boolean = true
        var isSourceEvernote: Boolean = true
        var isSourceClipboard: Boolean = true
        var isPrintersNetwork: Boolean = true
        var isPrintersBluetooth: Boolean = true
        var isPrintersWifiDirect: Boolean = true
        var isPrintersUsb: Boolean = true
        var isPrintersWindowsShared: Boolean = true
        var isPrintersRemote: Boolean = true
        var remoteUsername: String? = null
        var remotePassword: String? = null
        var isPrintersPrintToFile: Boolean = true
        var isScan: Boolean = true

        // Managed app restrictions are read once now and again on every change
        init {
            // onReceive is called directly with a null intent to load the current restrictions
            // synchronously. The same receiver is then registered, so later changes overwrite
            // these fields in place. Without restriction metadata, nothing is read or registered
            // and the defaults stay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasRestrictionsMetadata(app)) {
                run {
                    val bReceiver = Receiver()
                    bReceiver.onReceive(app, null)
                    app.registerReceiver(bReceiver,
                        IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
                }
            }
        }

        inner class Receiver: BroadcastReceiver() {
            /**
             * The intent is ignored. Each call rereads the whole restrictions bundle, so every
             * field is reset from the latest values, and a removed key falls back to its default
             * of true or null.
             */
            override fun onReceive(context: Context, intent: Intent?) {
                val restrictionsManager = context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
                val applicationRestrictions = restrictionsManager.applicationRestrictions

                activationCode = applicationRestrictions.getString("activation_code", null)

                isSourceImages = applicationRestrictions.getBoolean("source_images", true)
                isSourceFiles = applicationRestrictions.getBoolean("source_files", true)
                isSourceWeb = applicationRestrictions.getBoolean("source_web", true)
                isSourceDrive = applicationRestrictions.getBoolean("source_drive", true)
                isSourceMessages = applicationRestrictions.getBoolean("source_messages", true)
                isSourceGmail = applicationRestrictions.getBoolean("source_gmail", true)
                isSourceMail = applicationRestrictions.getBoolean("source_mail", true)
                isSourceContacts = applicationRestrictions.getBoolean("source_contacts", true)
                isSourceCalendar = applicationRestrictions.getBoolean("source_calendar", true)
                isSourceCallLog = applicationRestrictions.getBoolean("source_callLog", true)
                isSourceFacebook = applicationRestrictions.getBoolean("source_facebook", true)
                isSourceBox = applicationRestrictions.getBoolean("source_box", true)
                isSourceDropbox = applicationRestrictions.getBoolean("source_dropbox", true)
                isSourceOnedrive = applicationRestrictions.getBoolean("source_onedrive", true)
                isSourceEvernote = applicationRestrictions.getBoolean("source_evernote", true)
                isSourceClipboard = applicationRestrictions.getBoolean("source_clipboard", true)

                isPrintersNetwork = applicationRestrictions.getBoolean("printers_network", true)
                isPrintersBluetooth = applicationRestrictions.getBoolean("printers_bluetooth", true)
                isPrintersWifiDirect = applicationRestrictions.getBoolean("printers_wifi_direct", true)
                isPrintersUsb = applicationRestrictions.getBoolean("printers_usb", true)
                isPrintersWindowsShared = applicationRestrictions.getBoolean("printers_windows_shared", true)

                // Remote printing and its credentials are read together. The outer remoteUsername
                // and remotePassword getters apply their own fallbacks when these strings are null
                // or empty.
                isPrintersRemote = applicationRestrictions.getBoolean("printers_printhand_remote", true)
                remoteUsername = applicationRestrictions.getString("printhand_remote_username", null)
                remotePassword = applicationRestrictions.getString("printhand_remote_password", null)

                isPrintersPrintToFile = applicationRestrictions.getBoolean("printers_print_to_file", true)

                isScan = applicationRestrictions.getBoolean("scan", true)

            }
        }
    }

    // Returns false when the permission is requested in the manifest
    private fun lacksPermission(context: Context, permission: String): Boolean {
        // Walks the requested permissions from the package info. No requested list, or no match,
        // gives true. A missing package is logged and gives false, so the permission is then
        // treated as present.
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            if (packageInfo?.requestedPermissions != null) {
                for (requested in packageInfo.requestedPermissions) {
                    if (permission == requested) {
                        return false
                    }
                }
            }
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            AnalyticsTracker.logError(e)
            return false
        }
    }

    companion object
}
