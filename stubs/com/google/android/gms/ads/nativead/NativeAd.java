/*
 * Stand-in for an AdMob native ad (AdMob is not served here).
 */
package com.google.android.gms.ads.nativead;

/**
 * Holds no headline, body or media, unlike AdMob's native ad.
 */
public class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    /** The placeholder holds nothing to release. */
    public void destroy() {
    }
}
