/*
 * Stand-in for AdMob's AdSize (AdMob is not served here): an anchored adaptive banner is the
 * given width and 50 dp high.
 */
package ads;

import android.content.Context;

public class AdSizeSpec {

    final int heightDp;

    private AdSizeSpec(int heightDp) {
        this.heightDp = heightDp;
    }

    /** The placeholder fills its container's width, so only the height is kept. */
    public static AdSizeSpec getAnchoredAdaptiveSize(Context context, int widthDp) {
        // widthDp and context are ignored, whereas AdMob derives this height from them.
        return new AdSizeSpec(50);
    }
}
