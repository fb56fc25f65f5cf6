package oauth.signing;

import java.util.Map;

import org.scribe.exceptions.OAuthParametersMissingException;

public class DefaultHeaderExtractor implements HeaderExtractor {

  private void validate(kf.c_2 request) {
    nf.c_2.c(request, "Cannot extract a header from a null object");
    if (request.s() == null || request.s().size() <= 0) {
      throw new OAuthParametersMissingException(request);
    }
  }

  @Override
  public String extract(kf.c_2 request) {
    validate(request);
    final Map<String, String> oauthParameters = request.s();
    final StringBuilder header = new StringBuilder(oauthParameters.size() * 20);
    header.append("OAuth ");
    for (Map.Entry<String, String> entry : oauthParameters.entrySet()) {
      if (header.length() > 6) {
        header.append(", ");
      }
      header.append(String.format("%s=\"%s\"", entry.getKey(), nf.b_2.c(entry.getValue())));
    }
    if (request.t() != null && !request.t().isEmpty()) {
      header.append(", ");
      header.append(String.format("%s=\"%s\"", "realm", request.t()));
    }

    return header.toString();
  }
}
