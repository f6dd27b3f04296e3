/*
 * Stand-in for AppCompat's AppCompatImageButton: AppCompat is served only as an AAR whose
 * resources need attributes Debian's aapt cannot link, so the framework's ImageButton stands in.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * This is the plain framework ImageButton; AppCompat's version adds tint support, and this one
 * does not.
 */
public class AppCompatImageButton extends ImageButton {

    public AppCompatImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
