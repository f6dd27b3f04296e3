/*
 * Wraps a BillingClient so that every store call runs later on a main-thread Handler. Each public
 * request posts a task, and the task first calls connect, which tries the client only while not
 * ready. The task then does the work and reports through the single BillingListener. Tasks run in
 * posting order. destroy drops pending tasks and ends the connection; a later request then
 * connects again.
 */
package billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

/**
 * The app's side of the store. It connects when created; the store's answer to the connection,
 * and any store error, goes to onBillingError. Every answer comes on the main thread, after the
 * call that asked for it.
 */
public class BillingManager {

    public interface BillingListener {
        void onProductDetailsLoaded(List<ProductDetail> productDetails);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onPurchasesQueryResult(int responseCode, List<Purchase> purchases);

        void onBillingError(BillingError billingError);

        void onPurchaseAcknowledged();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BillingListener listener;
    private final BillingClient client;
    /**
     * Set only by connect, true once client.connect returned OK, and cleared by destroy.
     */
    private boolean ready;

    public BillingManager(Context context, BillingListener listener) {
        this.listener = listener;
        this.client = new BillingClient(context);
        // Connecting is posted rather than done here, so the listener hears of it only after the
        // constructor returns; success is reported through onBillingError with code OK.
        handler.post(() -> {
            if (connect()) {
                listener.onBillingError(new BillingError(BillingClient.OK, "Connected to the store"));
            }
        });
    }

    /** Connects when not yet connected; a refused connection goes to onBillingError. */
    private boolean connect() {
        if (!ready) {
            int responseCode = client.connect();
            // A failed attempt leaves ready false, so the next request tries to connect again.
            ready = responseCode == BillingClient.OK;
            if (!ready) {
                listener.onBillingError(new BillingError(responseCode, "The store is unavailable"));
            }
        }
        return ready;
    }

    public boolean isReady() {
        return ready;
    }

    /** Answers onPurchasesQueryResult (null when there are none), then onPurchasesUpdated. */
    public void queryPurchases(final String productType) {
        handler.post(() -> {
            if (connect()) {
                List<Purchase> purchases = client.queryPurchases(productType);
                // An empty list becomes null, so onPurchasesUpdated is called only when there is
                // at least one purchase.
                List<Purchase> found = purchases.isEmpty() ? null : purchases;
                listener.onPurchasesQueryResult(BillingClient.OK, found);
                if (found != null) {
                    listener.onPurchasesUpdated(found);
                }
            }
        });
    }

    public void queryProductDetails(final List<String> productIds, final String productType) {
        handler.post(() -> {
            if (connect()) {
                listener.onProductDetailsLoaded(client.queryProductDetails(productIds, productType));
            }
        });
    }

    /** The purchase flow of a product; its answer comes through onPurchasesQueryResult. */
    public void purchase(final ProductDetail product) {
        // A null product returns at once and the listener gets no answer.
        if (product == null) {
            return;
        }
        handler.post(() -> {
            if (connect()) {
                Purchase purchase = client.launchPurchase(product);
                if (purchase != null) {
                    listener.onPurchasesQueryResult(BillingClient.OK, Collections.singletonList(purchase));
                } else {
                    // A null result from the purchase flow is reported as USER_CANCELED with no
                    // purchases.
                    listener.onPurchasesQueryResult(BillingClient.USER_CANCELED, null);
                }
            }
        });
    }

    public void acknowledge(final Purchase purchase) {
        handler.post(() -> {
            if (connect()) {
                int responseCode = client.acknowledge(purchase);
                if (responseCode == BillingClient.OK) {
                    listener.onPurchaseAcknowledged();
                } else {
                    listener.onBillingError(new BillingError(responseCode, "The purchase was not acknowledged"));
                }
            }
        });
    }

    public void destroy() {
        // Removing every callback drops requests that have not run yet, so they never answer.
        handler.removeCallbacksAndMessages(null);
        client.endConnection();
        ready = false;
    }
}
