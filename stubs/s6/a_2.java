/*
 * Stand-in for Firebase Dynamic Links (not served here): the link of an opening intent is its
 * data Uri; an intent without one has no link.
 */
package s6;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class a_2 {

    private static final a_2 instance = new a_2();

    public static a_2 b() {
        return instance;
    }

    public Task<b_2> a(Intent intent) {
        return Tasks.forResult(intent == null || intent.getData() == null ? null : new b_2(intent.getData()));
    }
}
