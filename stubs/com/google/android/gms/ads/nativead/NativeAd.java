/*
 * Stand-in for an AdMob native ad (AdMob is not served here).
 */
package com.google.android.gms.ads.nativead;

public class NativeAd {

    private boolean destroyed;

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public void destroy() {
        destroyed = true;
    }
}
