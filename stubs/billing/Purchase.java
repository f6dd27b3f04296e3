/*
 * Stand-in for a Google Play Billing purchase (Play Billing is not served here): b() is the
 * purchase state (1 purchased), c() the purchase time in epoch milliseconds, f() whether it is
 * acknowledged and g() whether the subscription is active (auto-renewing).
 */
package billing;

public class Purchase {

    private final long purchaseTime;
    private final boolean autoRenewing;
    private boolean acknowledged;

    public Purchase(long purchaseTime, boolean autoRenewing) {
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
    }

    public int b() {
        return 1;
    }

    public long c() {
        return purchaseTime;
    }

    public boolean f() {
        return acknowledged;
    }

    public boolean g() {
        return autoRenewing;
    }

    void acknowledge() {
        acknowledged = true;
    }
}
