/*
 * Stand-in for AdMob's FullScreenContentCallback (AdMob is not served here).
 */
package ads;

public abstract class FullPageAdCallback {

    /**
     * Lacks AdMob's onAdClicked and onAdImpression.
     */
    public void onAdShown() {
    }

    public void onAdFailedToShow(AdShowError error) {
    }

    public void onAdDismissed() {
    }
}
