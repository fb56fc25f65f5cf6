/*
 * Single-method callback that receives a list of DriverEntry results on finish.
 */
package app.print;

import app.printer.job.DriverEntry;

import java.util.List;

public interface FinishListener {
    void finish(List<DriverEntry> result);
}
