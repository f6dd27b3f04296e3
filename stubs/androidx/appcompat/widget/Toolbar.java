/*
 * Stand-in for AppCompat's Toolbar: AppCompat is served only as an AAR whose resources need
 * attributes Debian's aapt cannot link, so the framework's Toolbar stands in.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
