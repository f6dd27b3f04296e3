/*
 * Stand-in for Play's in-app update InstallState (Play Core is not served here): c() is the
 * install status.
 */
package l5;

public class b_2 {

    private final int installStatus;

    public b_2(int installStatus) {
        this.installStatus = installStatus;
    }

    public int c() {
        return installStatus;
    }
}
