package oauth.signing;

import org.scribe.model.OAuthRequest;

/**
 * An interface to extract the header from a request
 * 
 */
public interface HeaderExtractor {

  /**
   * Extract the header from a request
   * 
   * @param request the request
   * @return the header
   */
  String extract(OAuthRequest request);
}
