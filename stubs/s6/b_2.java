/*
 * Stand-in for Firebase's pending dynamic link data (not served here).
 */
package s6;

import android.net.Uri;

public class b_2 {

    private final Uri link;

    b_2(Uri link) {
        this.link = link;
    }

    public Uri a() {
        return link;
    }
}
