package oauth.signing;

import org.scribe.exceptions.OAuthParametersMissingException;

public class DefaultBaseStringExtractor implements BaseStringExtractor {

  private void validate(kf.c_2 request) {
    nf.c_2.c(request, "Cannot extract base string from a null object");
    if (request.s() == null || request.s().size() <= 0) {
      throw new OAuthParametersMissingException(request);
    }
  }

  private String buildParameterString(kf.c_2 request) {
    final kf.e_2 requestGet = new kf.e_2();
    requestGet.b(request.k());
    requestGet.b(request.g());
    requestGet.b(new kf.e_2(request.s()));
    return requestGet.g().f();
  }

  @Override
  public String extract(kf.c_2 request) {
    validate(request);
    return String.format("%s&%s&%s", nf.b_2.c(request.n().name()), nf.b_2.c(request.l()), buildParameterString(request));
  }
}
