package billing;

import java.util.ArrayList;

/**
 * Receives the products loaded from the store: the premium product and the subscriptions.
 */
public interface ProductInfoCallback {
    void onProductsLoaded(boolean success, StoreProduct product, ArrayList<StoreProduct> products);
}
