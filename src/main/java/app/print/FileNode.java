/*
 * A named tree node holding child nodes and DriverEntry items; both lists start empty and stay
 * mutable, since final fixes only the list references.
 */
package app.print;

import app.printer.job.DriverEntry;

import java.util.ArrayList;
import java.util.List;

public class FileNode {
    public final String name;
    public final List<FileNode> children = new ArrayList();
    public final List<DriverEntry> entries = new ArrayList();

    public FileNode(String name) {
        this.name = name;
    }
}
