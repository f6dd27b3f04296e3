/*
 * Stand-in for Google Play services' Task, which is not served here: a result that is already
 * complete, with a value or a failure. Listeners are called on the main thread after the
 * current message, as the real Task calls them.
 */
package tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import m4.g_2;
import m4.h_2;

public class AsyncResult<T> {

    private final T result;
    private final Exception exception;

    private AsyncResult(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> AsyncResult<T> forResult(T result) {
        return new AsyncResult<>(result, null);
    }

    public static <T> AsyncResult<T> forException(Exception exception) {
        return new AsyncResult<>(null, exception);
    }

    private AsyncResult<T> post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public AsyncResult<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return post(() -> listener.onComplete(this));
    }

    public AsyncResult<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return addOnCompleteListener(listener);
    }

    public AsyncResult<T> addOnSuccessListener(h_2<? super T> listener) {
        return exception == null ? post(() -> listener.a(result)) : this;
    }

    public AsyncResult<T> addOnSuccessListener(Activity activity, h_2<? super T> listener) {
        return addOnSuccessListener(listener);
    }

    public AsyncResult<T> addOnFailureListener(g_2 listener) {
        return exception != null ? post(() -> listener.c(exception)) : this;
    }

    public AsyncResult<T> addOnFailureListener(Activity activity, g_2 listener) {
        return addOnFailureListener(listener);
    }
}
