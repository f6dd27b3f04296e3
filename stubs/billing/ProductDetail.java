/*
 * Stand-in for Google Play Billing's ProductDetails of a subscription (Play Billing is not
 * served here).
 */
package billing;

/**
 * Play Billing keeps the price and the billing period in each offer's pricing phases, not in flat
 * fields as this class does.
 */
public class ProductDetail {

    private final String productId;
    private final String formattedPrice;
    private final String billingPeriod;

    public ProductDetail(String productId, String formattedPrice, String billingPeriod) {
        this.productId = productId;
        this.formattedPrice = formattedPrice;
        this.billingPeriod = billingPeriod;
    }

    public String getProductId() {
        return productId;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public String getBillingPeriod() {
        return billingPeriod;
    }
}
