/*
 * Stand-in for AdMob's AdRequest (AdMob is not served here).
 */
package ads;

public class AdRequest {

    public static class AdRequestBuilder {
        /**
         * Always empty, unlike AdMob's, which takes keywords.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
