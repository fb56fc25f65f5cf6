/*
 * Maps a token string to a Token object.
 */
package oauth.signing;

import org.scribe.model.Token;

public interface TokenResolver {

  Token resolve(String token);
}
