package app.listener;

/**
 * Told when the premium state changes, so that options depending on it are reloaded.
 */
public interface OptionsReloadListener {
    void onOptionsReload();
}
