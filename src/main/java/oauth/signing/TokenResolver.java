package oauth.signing;

import kf.j_2;

public interface TokenResolver {

  j_2 resolve(String token);
}
