/*
 * Evernote OAuth endpoints, each built from getBaseUrl. The nested sandbox subclass overrides only
 * the base URL, so all three endpoints point at the sandbox host with the same paths.
 */
package provider;

import org.scribe.model.Token;

public class EvernoteProvider extends BaseProvider {
    public EvernoteProvider() {
    }

    protected String getBaseUrl() {
        return "https://www.evernote.com";
    }

    @Override
    public String getAccessTokenEndpoint() {
        return this.getBaseUrl() + "/oauth";
    }

    @Override
    public String getAuthorizationUrl(Token token) {
        // The request token's value goes into the oauth_token query parameter of the OAuth.action
        // page.
        return String.format(this.getBaseUrl() + "/OAuth.action?oauth_token=%s", token.getToken());
    }

    @Override
    public String getRequestTokenEndpoint() {
        // Same path as the access-token endpoint.
        return this.getBaseUrl() + "/oauth";
    }

    public static class EvernoteSandboxProvider extends EvernoteProvider {
        public EvernoteSandboxProvider() {
        }

        @Override
        protected String getBaseUrl() {
            return "https://sandbox.evernote.com";
        }
    }
}
