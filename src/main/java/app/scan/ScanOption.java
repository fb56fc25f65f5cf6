package app.scan;

import app.print.DriverOption;

/**
 * An option of a scanner (SaneOption), shown and chosen like a driver option.
 */
public interface ScanOption extends DriverOption {
}
