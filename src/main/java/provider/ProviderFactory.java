package provider;

import kf.a_2;
import lf.b_2;

/**
 * Builds a service from a configuration. BaseProvider implements it.
 */
public interface ProviderFactory {
    b_2 createService(a_2 config);
}
