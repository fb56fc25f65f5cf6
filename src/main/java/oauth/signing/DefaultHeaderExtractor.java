/*
 * Builds an Authorization header value of the form OAuth key="value", key="value" from the
 * request's OAuth parameters, percent-encoding each value and appending an optional realm last.
 */
package oauth.signing;

import java.util.Map;

import org.scribe.exceptions.OAuthParametersMissingException;
import org.scribe.model.OAuthRequest;
import org.scribe.utils.OAuthEncoder;
import org.scribe.utils.Preconditions;

public class DefaultHeaderExtractor implements HeaderExtractor {

  private void validate(OAuthRequest request) {
    Preconditions.checkNotNull(request, "Cannot extract a header from a null object");
    if (request.getOauthParameters() == null || request.getOauthParameters().size() <= 0) {
      throw new OAuthParametersMissingException(request);
    }
  }

  @Override
  public String extract(OAuthRequest request) {
    validate(request);
    final Map<String, String> oauthParameters = request.getOauthParameters();
    final StringBuilder header = new StringBuilder(oauthParameters.size() * 20);
    header.append("OAuth ");
    for (Map.Entry<String, String> entry : oauthParameters.entrySet()) {
      // Length 6 is just the "OAuth " prefix, so the separator goes before every entry except the
      // first.
      if (header.length() > 6) {
        header.append(", ");
      }
      header.append(String.format("%s=\"%s\"", entry.getKey(), OAuthEncoder.encode(entry.getValue())));
    }
    if (request.getRealm() != null && !request.getRealm().isEmpty()) {
      header.append(", ");
      // Unlike the parameter values, the realm is written without encoding, and it is skipped when
      // null or empty.
      header.append(String.format("%s=\"%s\"", "realm", request.getRealm()));
    }

    return header.toString();
  }
}
