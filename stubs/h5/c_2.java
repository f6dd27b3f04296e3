/*
 * Stand-in for Play's AppUpdateManagerFactory (Play Core is not served here): one manager per
 * application.
 */
package h5;

import android.content.Context;

public class c_2 {

    public static b_2 a(Context context) {
        return b_2.forApplication(context);
    }
}
