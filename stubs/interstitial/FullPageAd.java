/*
 * Stand-in for AdMob's InterstitialAd (AdMob is not served here): showing it reports it shown,
 * then dismissed.
 */
package interstitial;

import android.app.Activity;
import android.content.Context;

import ads.AdLoadError;
import ads.AdRequest;
import ads.AdsInitializer;
import ads.FullPageAdCallback;

public class FullPageAd {

    private FullPageAdCallback callback = new FullPageAdCallback() {
    };

    public static void load(Context context, String adUnitId, AdRequest request, FullPageAdLoadCallback loadCallback) {
        AdsInitializer.load(adUnitId, new AdsInitializer.LoadAnswer() {
            @Override
            public void loaded() {
                loadCallback.onAdLoaded(new FullPageAd());
            }

            @Override
            public void failed(AdLoadError error) {
                loadCallback.onAdFailedToLoad(error);
            }
        });
    }

    public void setCallback(FullPageAdCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        // Nothing is drawn and the activity is unused, while AdMob calls these callbacks later, as
        // the ad opens and closes.
        callback.onAdShown();
        callback.onAdDismissed();
    }
}
