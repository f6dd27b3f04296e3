/*
 * Stand-in for AdMob's AdLoader of native ads (AdMob is not served here).
 */
package ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class NativeAdLoader {

    private final NativeAdLoaderBuilder builder;
    private boolean loading;

    private NativeAdLoader(NativeAdLoaderBuilder builder) {
        this.builder = builder;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        AdsInitializer.load(builder.adUnitId, new AdsInitializer.LoadAnswer() {
            @Override
            public void loaded() {
                loading = false;
                builder.loadedListener.onNativeAdLoaded(new NativeAd());
            }

            @Override
            public void failed(AdLoadError error) {
                loading = false;
                builder.adListener.onAdFailedToLoad(error);
            }
        });
    }

    public static class NativeAdLoaderBuilder {

        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener loadedListener;
        private BannerAdListener adListener = new BannerAdListener() {
        };

        public NativeAdLoaderBuilder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public NativeAdLoaderBuilder withNativeAdLoadedListener(NativeAd.OnNativeAdLoadedListener listener) {
            loadedListener = listener;
            return this;
        }

        public NativeAdLoaderBuilder withAdListener(BannerAdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * The options are dropped here, while AdMob's builder applies them to the ads it loads.
         */
        public NativeAdLoaderBuilder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public NativeAdLoader build() {
            return new NativeAdLoader(this);
        }
    }
}
