/*
 * Stand-in for AdMob's LoadAdError (AdMob is not served here).
 */
package ads;

public class AdLoadError {

    /**
     * Unlike AdMob's LoadAdError, no getCode exposes this.
     */
    private final int code;
    private final String message;

    AdLoadError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
