/*
 * Stand-in for AdMob's InitializationStatus (AdMob is not served here).
 */
package w2;

public class b_2 {
}
