/*
 * Stand-in for Google Play Billing's client and the store behind it (Play Billing is not served
 * here). The store is unpaid: it has no products and no purchases, and a purchase flow answers
 * cancelled. Only a test's own calls (addProduct, addPurchase, allowPurchases,
 * failConnections) change that, for the application they are given.
 */
package billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final int SERVICE_DISCONNECTED = -1;
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;

    private static Context storeOwner;
    private static final List<ProductDetail> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static boolean purchasesAllowed;
    private static int failingConnections;

    private boolean connected;

    public BillingClient(Context context) {
        store(context);
    }

    /** The store of this application: a new application starts with an empty one. */
    private static synchronized void store(Context context) {
        Context application = context.getApplicationContext();
        if (storeOwner != application) {
            storeOwner = application;
            products.clear();
            purchases.clear();
            purchasesAllowed = false;
            failingConnections = 0;
        }
    }

    public static void addProduct(Context context, ProductDetail product) {
        store(context);
        products.add(product);
    }

    public static void addPurchase(Context context, Purchase purchase) {
        store(context);
        purchases.add(purchase);
    }

    public static void allowPurchases(Context context) {
        store(context);
        purchasesAllowed = true;
    }

    public static void failConnections(Context context, int count) {
        store(context);
        failingConnections = count;
    }

    public int connect() {
        if (failingConnections > 0) {
            failingConnections--;
            return BILLING_UNAVAILABLE;
        }
        connected = true;
        return OK;
    }

    public void endConnection() {
        connected = false;
    }

    /** All purchases are subscriptions here. */
    public List<Purchase> queryPurchases(String productType) {
        // A disconnected client gets an empty list with no error here, while Play Billing answers
        // SERVICE_DISCONNECTED.
        return connected ? new ArrayList<>(purchases) : new ArrayList<>();
    }

    public List<ProductDetail> queryProductDetails(List<String> productIds, String productType) {
        List<ProductDetail> found = new ArrayList<>();
        for (ProductDetail product : products) {
            // The product type is not checked here, while Play Billing returns only the products
            // of the type queried.
            if (connected && productIds.contains(product.getProductId())) {
                found.add(product);
            }
        }
        return found;
    }

    /** Returns the new purchase, or null when the flow is cancelled. */
    public Purchase launchPurchase(ProductDetail product) {
        if (!connected || !purchasesAllowed || !products.contains(product)) {
            return null;
        }
        Purchase purchase = new Purchase(System.currentTimeMillis(), true);
        purchases.add(purchase);
        return purchase;
    }

    public int acknowledge(Purchase purchase) {
        if (!connected) {
            return SERVICE_DISCONNECTED;
        }
        purchase.acknowledge();
        return OK;
    }
}
