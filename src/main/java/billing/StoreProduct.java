package billing;

/**
 * A product offered for purchase, by the store or by the web shop.
 */
public interface StoreProduct {
    String getCurrency();

    double getPriceAmount();

    String getStoreName();

    String getProductId();

    String getPrice();

    String getTitle();
}
