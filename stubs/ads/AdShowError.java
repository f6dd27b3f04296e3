/*
 * Stand-in for AdMob's AdError when an ad fails to show (AdMob is not served here).
 */
package ads;

/**
 * No code or message, unlike AdMob's AdError.
 */
public class AdShowError {
}
