// Stand-in for androidx.webkit's ProfileStore and Profile (shrunk name kept) over the Android
// System WebView's profile store, the host, which is not served here: profiles kept in memory,
// "Default" always there.
package p1;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;

public final class a0_2 {
    // Profiles by name, in the order they were made.
    private static final Map<String, a0_2> profiles = new LinkedHashMap<>();
    private static final a0_2 store = new a0_2(new Store());

    static {
        profiles.put("Default", new a0_2(new HostProfile()));
    }

    /** ProfileStoreBoundaryInterface for the store, ProfileBoundaryInterface for a profile. */
    public Object b_2;

    private a0_2(Object boundary) {
        b_2 = boundary;
    }

    public static a0_2 g() {
        return store;
    }

    /** A copy of the names, so callers may delete while they walk it. */
    public List<String> b() {
        return new ArrayList<>(profiles.keySet());
    }

    public a0_2 h(String name) {
        return profiles.computeIfAbsent(name, key -> new a0_2(new HostProfile()));
    }

    private static final class Store implements ProfileStoreBoundaryInterface {
        @Override
        public boolean deleteProfile(String name) {
            // A name with no profile also throws here, where androidx.webkit's deleteProfile
            // returns false; a profile still used by a WebView is deleted here, where WebView
            // refuses.
            if ("Default".equals(name) || profiles.remove(name) == null) {
                throw new IllegalStateException("Profile " + name + " cannot be deleted");
            }
            return true;
        }
    }
}
