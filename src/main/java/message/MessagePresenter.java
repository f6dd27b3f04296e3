/*
 * Keeps the Context last given to init in a static field and shows long toasts with it, so init
 * must run before show.
 */
package message;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows messages to the user on the screen that called init last.
 */
public class MessagePresenter {

    private static Context screen;

    public static void init(Context context) {
        screen = context;
    }

    public static void show(String text) {
        Toast.makeText(screen, text, Toast.LENGTH_LONG).show();
    }
}
