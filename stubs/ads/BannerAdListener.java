/*
 * Stand-in for AdMob's AdListener (AdMob is not served here).
 */
package ads;

public abstract class BannerAdListener {

    /**
     * Lacks AdMob's click, open, close and impression callbacks.
     */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(AdLoadError error) {
    }
}
