/*
 * Stand-in for AdMob's OnInitializationCompleteListener (AdMob is not served here).
 */
package w2;

public interface c_2 {
    void a(b_2 status);
}
