/*
 * Read-only description of a pack through three string accessors: id, name and path.
 */
package app.print;

public interface LibraryPack {
    String getId();

    String getName();

    String getPath();
}
