/*
 * Stand-in for Firebase Performance (not served here): f(name) starts a trace, c() gives the
 * instance whose e(name) makes a new one.
 */
package l7;

import com.google.firebase.perf.metrics.Trace;

public class c_2 {

    private static final c_2 instance = new c_2();

    public static c_2 c() {
        return instance;
    }

    public static Trace f(String name) {
        Trace trace = new Trace(name);
        trace.start();
        return trace;
    }

    public Trace e(String name) {
        return new Trace(name);
    }
}
