/*
 * Stand-in for Play's in-app AppUpdateManager (Play Core is not served here). No update is
 * available unless a test's own call offers one; the update flow opens the store page for a
 * result with the caller's request code, and a() completes a downloaded update.
 */
package h5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class b_2 {

    private static b_2 instance;

    private final Context context;
    private final List<o5.a_2> listeners = new ArrayList<>();
    private int availability = 1;
    private int installStatus = 0;

    private b_2(Context context) {
        this.context = context;
    }

    static synchronized b_2 forApplication(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new b_2(application);
        }
        return instance;
    }

    public Task<a_2> b() {
        return Tasks.forResult(new a_2(availability, installStatus));
    }

    public void registerListener(o5.a_2 listener) {
        listeners.add(listener);
    }

    public void c(a_2 info, int updateType, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!info.b(updateType)) {
            throw new IntentSender.SendIntentException("No update of this type is available");
        }
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        new Handler(Looper.getMainLooper()).post(() -> activity.startActivityForResult(store, requestCode));
    }

    /** Completes a downloaded update: it is installed. */
    public Task<Void> a() {
        if (installStatus != 11) {
            return Tasks.forException(new IllegalStateException("No downloaded update to install"));
        }
        reportInstallStatus(4);
        return Tasks.forResult(null);
    }

    public void offerUpdate() {
        availability = 2;
    }

    public void reportInstallStatus(int status) {
        installStatus = status;
        for (o5.a_2 listener : new ArrayList<>(listeners)) {
            listener.b(new l5.b_2(status));
        }
    }
}
