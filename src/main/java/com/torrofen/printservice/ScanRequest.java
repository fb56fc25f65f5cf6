/*
 * ScanRequest bundles a name, the PrintJobFactory used as the scanner and a ScanSettings object,
 * and holds all three in final fields. ScanResult carries an OperationStatus plus a page position
 * and count.
 */
package com.torrofen.printservice;

import app.print.OperationStatus;
import app.print.PrintJobFactory;

public class ScanRequest {
    public static class ScanSettings {
        /**
         * With these defaults an unmodified ScanSettings asks for one copy, auto-rotation, every
         * page and every source, no preview, and quality 1.
         */
        public int copies = 1;

        public boolean autoRotate = true;

        public String pageRange = "all";
        public String source = "all";

        public boolean preview = false;
        public int quality = 1;
    }

    public static class ScanResult {
        public OperationStatus status = OperationStatus.OK;
        public int pageIndex = 0;
        public int pageCount = 0;
    }

    public final String name;

    public final PrintJobFactory scanner;

    public final ScanSettings settings;

    public ScanRequest(final String name,
                       final PrintJobFactory scanner,
                       final ScanSettings settings)
    {
        this.name = name;
        this.scanner = scanner;
        this.settings = settings;
    }
}
