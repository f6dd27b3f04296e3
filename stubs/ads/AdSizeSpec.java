/*
 * Stand-in for AdMob's AdSize (AdMob is not served here): an anchored adaptive banner is the
 * given width and 50 dp high.
 */
package ads;

import android.content.Context;

public class AdSizeSpec {

    final int widthDp;
    final int heightDp;

    private AdSizeSpec(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public static AdSizeSpec getAnchoredAdaptiveSize(Context context, int widthDp) {
        return new AdSizeSpec(widthDp, 50);
    }
}
