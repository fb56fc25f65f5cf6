package oauth.signing;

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
  String extract(kf.c_2 request);
}
