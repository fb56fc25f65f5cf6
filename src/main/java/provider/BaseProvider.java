package provider;

import oauth.signing.d_2;
import oauth.signing.g_2;
import kf.a_2;
import kf.j_2;
import kf.k_2;
import lf.b_2;
import mf.e_2;
import mf.f_2;

/**
 * Shared defaults. Request-token and access-token calls use POST. Subclasses supply the URLs.
 */
public abstract class BaseProvider implements ProviderFactory {
    @Override
    public b_2 createService(a_2 config) {
        return new lf.a_2(this, config);
    }

    public abstract String getCallbackUrl();

    /**
     * Each call returns a new instance. createApiResponseParser returns the same class.
     */
    public jf.a_2 createSignatureService() {
        return new g_2();
    }

    public k_2 getSignatureMethod() {
        return k_2.POST;
    }

    public abstract String getAuthorizeUrl(j_2 token);

    public jf.b_2 createTokenExtractor() {
        return new jf.c_2();
    }

    public d_2 createAccessTokenExtractor() {
        return new jf.e_2();
    }

    public abstract String getRequestTokenUrl();

    public jf.f_2 createApiResponseParser() {
        return new g_2();
    }

    public k_2 getAccessTokenMethod() {
        return k_2.POST;
    }

    public e_2 createHttpApi() {
        return new mf.d_2();
    }

    public f_2 createRequestBuilder() {
        return new mf.g_2();
    }
}
