/*
 * Base for Scribe OAuth 1.0a provider definitions. Subclasses supply the request-token,
 * access-token and authorization URLs; this class fixes POST for both token requests, HMAC-SHA1
 * signing, and the library's default timestamp, base-string, header and token extractor classes.
 * createService pairs this definition with an OAuthConfig in an OAuth10aServiceImpl, which is how
 * it meets ProviderFactory.
 */
package provider;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.BaseStringExtractor;
import org.scribe.extractors.BaseStringExtractorImpl;
import org.scribe.extractors.HeaderExtractor;
import org.scribe.extractors.HeaderExtractorImpl;
import org.scribe.extractors.RequestTokenExtractor;
import org.scribe.extractors.TokenExtractorImpl;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuth10aServiceImpl;
import org.scribe.oauth.OAuthService;
import org.scribe.services.HMACSha1SignatureService;
import org.scribe.services.SignatureService;
import org.scribe.services.TimestampService;
import org.scribe.services.TimestampServiceImpl;

public abstract class BaseProvider extends DefaultApi10a implements ProviderFactory {
    @Override
    public OAuthService createService(OAuthConfig config) {
        // The service is given this provider, so it reads the endpoints and helpers from the
        // methods below.
        return new OAuth10aServiceImpl(this, config);
    }

    public abstract String getAccessTokenEndpoint();

    /**
     * Each call returns a new instance. getRequestTokenExtractor returns the same class.
     */
    public AccessTokenExtractor getAccessTokenExtractor() {
        return new TokenExtractorImpl();
    }

    public Verb getRequestTokenVerb() {
        return Verb.POST;
    }

    /**
     * Receives the request token and returns the URL the user is sent to for authorization.
     */
    public abstract String getAuthorizationUrl(Token token);

    public BaseStringExtractor getBaseStringExtractor() {
        return new BaseStringExtractorImpl();
    }

    public HeaderExtractor getHeaderExtractor() {
        return new HeaderExtractorImpl();
    }

    public abstract String getRequestTokenEndpoint();

    public RequestTokenExtractor getRequestTokenExtractor() {
        return new TokenExtractorImpl();
    }

    public Verb getAccessTokenVerb() {
        return Verb.POST;
    }

    public SignatureService getSignatureService() {
        // A new HMAC-SHA1 signature service is created on each call.
        return new HMACSha1SignatureService();
    }

    public TimestampService getTimestampService() {
        return new TimestampServiceImpl();
    }
}
