/*
 * Stand-in for Play's in-app update AppUpdateInfo (Play Core is not served here): a() is the
 * install status (11 downloaded), d() the availability (2 available) and b(type) whether that
 * update type is allowed.
 */
package h5;

public class a_2 {

    private final int availability;
    private final int installStatus;

    a_2(int availability, int installStatus) {
        this.availability = availability;
        this.installStatus = installStatus;
    }

    public int a() {
        return installStatus;
    }

    public int d() {
        return availability;
    }

    public boolean b(int updateType) {
        return availability == 2;
    }
}
