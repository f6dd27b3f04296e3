/*
 * Stand-in for AdMob's VideoOptions and its builder (AdMob is not served here).
 */
package r2;

public class s_2 {

    public static class a_2 {

        /** The placeholder plays no video, so muting changes nothing. */
        public a_2 b(boolean startMuted) {
            return this;
        }

        public s_2 a() {
            return new s_2();
        }
    }
}
