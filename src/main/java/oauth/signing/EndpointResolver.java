package oauth.signing;

import kf.j_2;

public interface EndpointResolver {

  j_2 resolve(String key);
}
