package settings;

/**
 * App-wide settings holder, created once by App.
 */
public final class SettingsStore {
}
