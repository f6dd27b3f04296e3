/*
 * Stand-in for Google Play services' OnCompleteListener, which is not served here.
 */
package tasks;

public interface OnCompleteListener<T> {
    void onComplete(AsyncResult<T> task);
}
