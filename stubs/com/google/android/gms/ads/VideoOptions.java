/*
 * Stand-in for AdMob's VideoOptions and its builder (AdMob is not served here).
 */
package com.google.android.gms.ads;

public class VideoOptions {

    public static class Builder {

        /** The placeholder plays no video, so muting changes nothing. */
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
