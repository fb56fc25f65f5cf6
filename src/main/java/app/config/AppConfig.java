package app.config;

/**
 * App-wide configuration read by the purchase manager.
 */
public interface AppConfig {
    String getActivationCode();
}
