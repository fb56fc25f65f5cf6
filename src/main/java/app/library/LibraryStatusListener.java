package app.library;

/**
 * Told the id of a library pack whose install state changed.
 */
public interface LibraryStatusListener {
    void onStatusChanged(String libId);
}
