/*
 * Stand-in for Google Play Billing's BillingResult (Play Billing is not served here).
 */
package billing;

/**
 * Play Billing's BillingResult has getResponseCode and getDebugMessage; this class has neither.
 */
public class BillingError {

    private final int responseCode;
    private final String debugMessage;

    public BillingError(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    @Override
    public String toString() {
        return responseCode + ": " + debugMessage;
    }
}
