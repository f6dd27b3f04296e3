/*
 * Stand-in for AdMob's NativeAdOptions and its builder (AdMob is not served here).
 */
package t2;

import r2.s_2;

public class e_2 {

    public static class a_2 {

        public a_2 h(s_2 videoOptions) {
            return this;
        }

        public a_2 b(int adChoicesPlacement) {
            return this;
        }

        public e_2 a() {
            return new e_2();
        }
    }
}
