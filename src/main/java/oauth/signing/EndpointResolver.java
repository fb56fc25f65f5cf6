/*
 * Looks up a Token for a given key string.
 */
package oauth.signing;

import org.scribe.model.Token;

public interface EndpointResolver {

  Token resolve(String key);
}
