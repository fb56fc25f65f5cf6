/*
 * Sends app events, user properties, log lines and caught errors to Firebase Analytics and
 * Crashlytics, through a single instance that keeps no state of its own. PrintJobInfo2 and its
 * nested options, content and printer holders gather a print job's details, starting from default
 * values. logPrintJob flattens those holders into one "print" event bundle. The other static
 * methods each build a bundle per call and log it at once. The instance methods switch collection
 * or set user properties in both services together.
 */
package app.log;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Iterator;
import java.util.Map;

public final class AnalyticsTracker {

    /**
     * Created once in the static block; the private constructor stops other code from making more.
     */
    public static final AnalyticsTracker instance;

    /**
     * Mutable holder that callers fill before passing it to logPrintJob. Its three nested holders
     * are final fields, so callers change them through their setters and never replace them.
     */
    public static final class PrintJobInfo2 {

        /**
         * Defaults to "app" until setSource is called.
         */
        private String source = "app";
        private final PrintOptions options = new PrintOptions();
        private final ContentInfo content = new ContentInfo();
        private final PrinterInfo2 printer = new PrinterInfo2();
        /**
         * Stays "unknown" and the page count stays 0 until the setters run; logPrintJob sends
         * whatever is set at that time.
         */
        private String result = "unknown";
        private int resultPagesCount;

        // Source

        public final String getSource() {
            return this.source;
        }

        // Options

        public final PrintOptions getOptions() {
            return this.options;
        }

        // Content

        public final ContentInfo getContent() {
            return this.content;
        }

        // Printer

        public final PrinterInfo2 getPrinter() {
            return this.printer;
        }

        // Result

        public final String getResult() {
            return this.result;
        }

        public final int getResultPagesCount() {
            return this.resultPagesCount;
        }

        public final void setResult(String result) {
            this.result = result;
        }

        public final void setResultPagesCount(int count) {
            this.resultPagesCount = count;
        }

        public final void setSource(String source) {
            this.source = source;
        }

        /**
         * Defaults describe one collated copy of all pages, in normal order, with a sheet pages
         * count of 1.
         */
        public static final class PrintOptions {
            private int copies = 1;
            private boolean collate = true;
            private boolean reverse;
            private String pagesRange = "all";
            private String pagesRangeOddEven = "all";
            private int sheetPagesCount = 1;

            public PrintOptions() {
            }

            public final int getCopies() {
                return this.copies;
            }

            public final void setCopies(int copies) {
                this.copies = copies;
            }

            public final boolean isCollate() {
                return this.collate;
            }

            public final void setCollate(boolean collate) {
                this.collate = collate;
            }

            public final boolean isReverse() {
                return this.reverse;
            }

            public final void setReverse(boolean reverse) {
                this.reverse = reverse;
            }

            public final String getPagesRange() {
                return this.pagesRange;
            }

            public final void setPagesRange(String pagesRange) {
                this.pagesRange = pagesRange;
            }

            public final String getPagesRangeOddEven() {
                return this.pagesRangeOddEven;
            }

            public final void setPagesRangeOddEven(String pagesRangeOddEven) {
                this.pagesRangeOddEven = pagesRangeOddEven;
            }

            public final int getSheetPagesCount() {
                return this.sheetPagesCount;
            }

            public final void setSheetPagesCount(int sheetPagesCount) {
                this.sheetPagesCount = sheetPagesCount;
            }
        }

        /**
         * Type starts as "unknown" and the page count as 0, and both are sent as they are if never
         * set.
         */
        public static final class ContentInfo {
            private String type = "unknown";
            private int pagesCount;

            public ContentInfo() {
            }

            public final String getType() {
                return this.type;
            }

            public final void setType(String type) {
                this.type = type;
            }

            public final int getPagesCount() {
                return this.pagesCount;
            }

            public final void setPagesCount(int pagesCount) {
                this.pagesCount = pagesCount;
            }
        }

        /**
         * Every field starts as "unknown", so an attribute the caller never sets still reaches the
         * event with a value.
         */
        public static final class PrinterInfo2 {
            private String type = "unknown";
            private String model = "unknown";
            private String driver = "unknown";
            private String driverPack = "unknown";
            private String paper = "unknown";
            private String printout = "unknown";
            private String duplex = "unknown";
            private String tray = "unknown";
            private String paperType = "unknown";
            private String color = "unknown";

            public PrinterInfo2() {
            }

            public final String getType() {
                return this.type;
            }

            public final void setType(String type) {
                this.type = type;
            }

            public final String getModel() {
                return this.model;
            }

            public final void setModel(String model) {
                this.model = model;
            }

            public final String getDriver() {
                return this.driver;
            }

            public final void setDriver(String driver) {
                this.driver = driver;
            }

            public final String getDriverPack() {
                return this.driverPack;
            }

            public final void setDriverPack(String driverPack) {
                this.driverPack = driverPack;
            }

            public final String getPaper() {
                return this.paper;
            }

            public final void setPaper(String paper) {
                this.paper = paper;
            }

            public final String getPrintout() {
                return this.printout;
            }

            public final void setPrintout(String printout) {
                this.printout = printout;
            }

            public final String getDuplex() {
                return this.duplex;
            }

            public final void setDuplex(String duplex) {
                this.duplex = duplex;
            }

            public final String getTray() {
                return this.tray;
            }

            public final void setTray(String tray) {
                this.tray = tray;
            }

            public final String getPaperType() {
                return this.paperType;
            }

            public final void setPaperType(String paperType) {
                this.paperType = paperType;
            }

            public final String getColor() {
                return this.color;
            }

            public final void setColor(String color) {
                this.color = color;
            }
        }
    }

    /**
     * Applies the same flag to analytics and crash collection, so the two services are switched
     * together.
     */
    public final void setCollectionEnabled(Context context, boolean enabled) {
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enabled);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
    }

    public final void setUserProperties(Context context, Map<String, String> properties) {
        // Each pair is sent to both services under the same key, once as an analytics user
        // property and once as a Crashlytics custom key.
        Iterator iterator = properties.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            FirebaseAnalytics.getInstance(context).setUserProperty(key, value);
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        }
    }

    /**
     * Adds the message to the Crashlytics log that goes with later crash or error reports.
     */
    public static final void logMessage(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static final void logError(Throwable throwable) {
        // Prints the stack trace locally as well, then records the throwable in Crashlytics
        // without rethrowing it.
        throwable.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    public static final void logDriverNotFound(Context context, String type, String model, String driver, boolean isIpp, Map<String, String> capabilities) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("model", model);
        // The driver name is sent under the "title" parameter.
        bundle.putString("title", driver);
        bundle.putBoolean("support_ipp", isIpp);
        // Capabilities are optional. Each entry becomes its own parameter with a "capability__"
        // prefix, so a key "color" is sent as "capability__color".
        if (capabilities != null) {
            Iterator<Map.Entry<String, String>> iterator = capabilities.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                bundle.putString("capability__" + entry.getKey(), entry.getValue());
            }
        }
        analytics.logEvent("driver_not_found", bundle);
    }

    public static final void logPurchase(Context context, String store, String productId, double value, String productCurrency) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        // The store name is sent under "affiliation".
        bundle.putString("affiliation", store);
        Bundle item = new Bundle();
        item.putString("item_id", productId);
        // The product goes in as a one-element array holding the item bundle, under "items".
        bundle.putParcelableArray("items", (Parcelable[]) new Bundle[]{item});
        bundle.putDouble("value", value);
        bundle.putString("currency", productCurrency);
        analytics.logEvent("purchase", bundle);
    }

    public static final void logPrintJob(Context context, PrintJobInfo2 info) {

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        // Builds one flat bundle. Fields from the nested holders get the prefixes options_,
        // content_ and printer_, so that content type and printer type, for example, do not
        // collide.
        Bundle bundle = new Bundle();
        bundle.putString("source", info.getSource());
        PrintJobInfo2.PrintOptions options = info.getOptions();
        bundle.putInt("options_copies_count", options.getCopies());
        bundle.putBoolean("options_copies_collate", options.isCollate());
        bundle.putString("options_pages_range", options.getPagesRange());
        bundle.putString("options_pages_range_odd_even", options.getPagesRangeOddEven());
        bundle.putBoolean("options_pages_order_reverse", options.isReverse());
        bundle.putInt("options_sheet_pages_count", options.getSheetPagesCount());
        PrintJobInfo2.ContentInfo content = info.getContent();
        bundle.putString("content_type", content.getType());
        bundle.putInt("content_pages_count", content.getPagesCount());
        PrintJobInfo2.PrinterInfo2 printer = info.getPrinter();
        bundle.putString("printer_type", printer.getType());
        bundle.putString("printer_model", printer.getModel());
        bundle.putString("printer_driver", printer.getDriver());
        bundle.putString("printer_driver_pack", printer.getDriverPack());
        bundle.putString("printer_paper", printer.getPaper());
        bundle.putString("printer_printout", printer.getPrintout());
        bundle.putString("printer_duplex", printer.getDuplex());
        bundle.putString("printer_tray", printer.getTray());
        bundle.putString("printer_paper_type", printer.getPaperType());
        bundle.putString("printer_color", printer.getColor());
        bundle.putString("result", info.getResult());
        bundle.putInt("result_pages_count", info.getResultPagesCount());
        // The whole job is sent as a single "print" event; values are read at this moment, so
        // later changes to info are not reflected.
        analytics.logEvent("print", bundle);
    }

    private AnalyticsTracker() {
    }

    static {
        instance = new AnalyticsTracker();
    }
}
