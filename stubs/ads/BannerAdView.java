/*
 * Stand-in for AdMob's AdView (AdMob is not served here): a plain grey placeholder of the
 * banner's size, which takes no room before a size is given.
 */
package ads;

import android.content.Context;
import android.view.View;

public class BannerAdView extends View {

    private BannerAdListener listener;
    private String adUnitId;
    private int heightPx;

    public BannerAdView(Context context) {
        super(context);
        setBackgroundColor(0xFFBDBDBD);
    }

    public void setAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSizeSpec adSize) {
        // Can be set again to change the height, whereas AdMob's AdView throws on a second size.
        heightPx = (int) (adSize.heightDp * getResources().getDisplayMetrics().density);
        requestLayout();
    }

    /** As wide as its container offers, and exactly as tall as its size. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), heightPx);
    }

    /**
     * The request is ignored and nothing is drawn, whereas AdMob's AdView fetches and shows a
     * creative.
     */
    public void loadAd(AdRequest request) {
        AdsInitializer.load(adUnitId, new AdsInitializer.LoadAnswer() {
            @Override
            public void loaded() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void failed(AdLoadError error) {
                if (listener != null) {
                    listener.onAdFailedToLoad(error);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }

    /** The placeholder never refreshes, so there is nothing to pause or resume. */
    public void pause() {
    }

    public void resume() {
    }
}
