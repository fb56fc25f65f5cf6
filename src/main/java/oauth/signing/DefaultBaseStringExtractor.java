/*
 * Builds the OAuth signature base string: the encoded HTTP verb, the encoded sanitized URL and the
 * sorted parameter string, joined by ampersands.
 */
package oauth.signing;

import org.scribe.exceptions.OAuthParametersMissingException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.ParameterList;
import org.scribe.utils.OAuthEncoder;
import org.scribe.utils.Preconditions;

public class DefaultBaseStringExtractor implements BaseStringExtractor {

  private void validate(OAuthRequest request) {
    Preconditions.checkNotNull(request, "Cannot extract base string from a null object");
    // Requests with null or empty OAuth parameters are rejected before any string is built.
    if (request.getOauthParameters() == null || request.getOauthParameters().size() <= 0) {
      throw new OAuthParametersMissingException(request);
    }
  }

  private String buildParameterString(OAuthRequest request) {
    final ParameterList requestGet = new ParameterList();
    requestGet.addAll(request.getQueryStringParams());
    requestGet.addAll(request.getBodyParams());
    requestGet.addAll(new ParameterList(request.getOauthParameters()));
    // Query, body and OAuth parameters are merged into one list and sorted before encoding, so the
    // order they came in does not change the result.
    return requestGet.sort().asOauthBaseString();
  }

  @Override
  public String extract(OAuthRequest request) {
    validate(request);
    return String.format("%s&%s&%s", OAuthEncoder.encode(request.getVerb().name()), OAuthEncoder.encode(request.getSanitizedUrl()), buildParameterString(request));
  }
}
