package oauth.signing;

import org.scribe.model.OAuthRequest;

/**
 * An interface to extract the base string from a request
 * 
 */
public interface BaseStringExtractor {

  /**
   * Extract the base string from a request
   * 
   * @param request the request
   * @return the base string
   */
  String extract(OAuthRequest request);
}
