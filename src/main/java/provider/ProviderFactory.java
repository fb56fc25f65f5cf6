/*
 * Contract for building a Scribe OAuthService from an OAuthConfig; BaseProvider implements it.
 */
package provider;

import org.scribe.model.OAuthConfig;
import org.scribe.oauth.OAuthService;

public interface ProviderFactory {
    OAuthService createService(OAuthConfig config);
}
