/*
 * Stand-in for AdMob's NativeAdOptions and its builder (AdMob is not served here).
 */
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {

    public static class Builder {

        public Builder setVideoOptions(VideoOptions videoOptions) {
            return this;
        }

        public Builder setAdChoicesPlacement(int adChoicesPlacement) {
            return this;
        }

        /**
         * Every option set on this builder is dropped, unlike in AdMob's.
         */
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
