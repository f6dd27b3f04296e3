/*
 * Stand-in for Google Play services' failure listener of a Task (not served here).
 */
package m4;

public interface g_2 {
    void c(Exception exception);
}
