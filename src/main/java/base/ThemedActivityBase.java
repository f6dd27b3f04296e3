/*
 * An Activity whose getSupportActionBar simply returns the platform action bar, so callers use one
 * name for it.
 */
package base;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Base of the screens that have an action bar; the bar comes from the manifest's theme.
 */
public class ThemedActivityBase extends Activity {

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
