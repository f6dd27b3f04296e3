/*
 * Stand-in for Play's InstallStateUpdatedListener (Play Core is not served here).
 */
package o5;

public interface a_2 {
    void b(l5.b_2 state);
}
