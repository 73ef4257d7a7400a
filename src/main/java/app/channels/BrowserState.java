/*
 * Static state shared by the browser channel: the bound session, scope and profile, and the pins
 * that let a session use extra private profiles. resolveProfile gates each call on that binding,
 * and clearProfile wipes a profile's web storage.
 */
package app.channels;

import android.app.Activity;

import java.util.LinkedHashMap;

import org.chromium.support_lib_boundary.ProfileBoundaryInterface;

/** The browser account bound by "bind", and the private profiles pinned to its session. */
public final class BrowserState {
    /**
     * Maps a profile name to the session id that pinned it; insertion order is kept.
     */
    public static final LinkedHashMap<String, String> profilePins = new LinkedHashMap<>();
    public static String scope;
    public static String sessionId;
    public static String profile;

    /**
     * The profile a call may use: the bound profile, or a private profile this session pinned.
     * Throws unless the call's session is the bound one and still signed in.
     */
    public static String resolveProfile(Activity activity, g6.o_2 call) {
        String session = (String) call.a("session_id");
        // A missing session_id, a session other than the bound one, or an account that is signed
        // out or has no token all throw.
        if (session == null || !session.equals(sessionId) || !SessionAuth.isSessionValid(activity, session)) {
            throw new IllegalStateException("Browser session changed");
        }
        String requested = (String) call.a("profile");
        // E.g. bound session "s1" with profile "p": no profile gives "p", "q" pinned to "s1" gives
        // "q", and "q" pinned to "s2" throws.
        if (requested == null) return profile;
        if (requested.equals(profile) || session.equals(profilePins.get(requested))) return requested;
        throw new IllegalStateException("Browser profile not allowed");
    }

    /** Deletes the profile's cookies and stored data, then replies; any failure is the "browser" error. */
    public static void clearProfile(Activity activity, g6.o_2 call, String profile, g6.q_2 result, int kind) {
        try {
            p1.a0_2 forProfile = p1.a0_2.g().h(profile);
            if (!p1.v_2.P.b()) {
                throw p1.v_2.a();
            }
            o1.d_2.a(((ProfileBoundaryInterface) forProfile.b_2).getWebStorage(), data -> result.success(null));
        } catch (Exception error) {
            result.error("browser", "Could not access this account's browser profile", null);
        }
    }
}
