package oauth.signing;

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
  String extract(kf.c_2 request);
}
