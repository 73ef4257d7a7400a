// Stand-in for the Flutter engine's activity binding (host code, not served here): the activity
// and its new-intent listeners.
package p;

import androidx.fragment.app.g0_2;

import g6.u_2;

import java.util.HashSet;

public final class f3_2 implements d6.b {
    public final g0_2 a;
    public final HashSet<u_2> e = new HashSet<>();

    public f3_2(g0_2 activity) {
        this.a = activity;
    }
}
