/*
 * Stand-in for AdMob's MobileAds (AdMob is not served here). Every load answers on the main
 * thread: it succeeds, unless the ad unit id is empty, which AdMob refuses as an invalid request.
 */
package ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdsInitializer {

    /** Loads answer the same for every device, so the configuration changes nothing here. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Initializes nothing and reports completion on the next main-looper turn, unlike
        // MobileAds.initialize, which starts the SDK.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    public interface LoadAnswer {
        void loaded();

        void failed(AdLoadError error);
    }

    public static void load(String adUnitId, LoadAnswer answer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                answer.failed(new AdLoadError(1, "Invalid request: the ad unit id is empty"));
            } else {
                answer.loaded();
            }
        });
    }
}
