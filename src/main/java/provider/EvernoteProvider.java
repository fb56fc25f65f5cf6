package provider;

import kf.j_2;

/**
 * Every URL is derived from getBaseUrl, so a subclass changes the host by overriding that alone.
 */
public class EvernoteProvider extends BaseProvider {
    public EvernoteProvider() {
    }

    protected String getBaseUrl() {
        return "https://www.evernote.com";
    }

    @Override
    public String getCallbackUrl() {
        return this.getBaseUrl() + "/oauth";
    }

    @Override
    public String getAuthorizeUrl(j_2 token) {
        return String.format(this.getBaseUrl() + "/OAuth.action?oauth_token=%s", token.c());
    }

    @Override
    public String getRequestTokenUrl() {
        // Same path as the callback URL.
        return this.getBaseUrl() + "/oauth";
    }

    /**
     * Overrides only the host. Paths are inherited unchanged.
     */
    public static class EvernoteSandboxProvider extends EvernoteProvider {
        public EvernoteSandboxProvider() {
        }

        @Override
        protected String getBaseUrl() {
            return "https://sandbox.evernote.com";
        }
    }
}
