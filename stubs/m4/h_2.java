/*
 * Stand-in for Google Play services' success listener of a Task (not served here).
 */
package m4;

public interface h_2<T> {
    void a(T result);
}
