/*
 * Stand-in for AdMob's request configuration (AdMob is not served here).
 */
package com.google.android.gms.ads;

import java.util.List;

/** No real ads are requested here, so no device needs to be marked as a test device. */
public class RequestConfiguration {

    public static class Builder {

        /**
         * The ids are dropped here, while AdMob's builder keeps them in the configuration.
         */
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
