package app.channels;

import android.app.Activity;

import java.util.LinkedHashMap;

public final class BrowserState {
    public static final LinkedHashMap<String, String> profilePins = new LinkedHashMap<>();
    public static String scope;
    public static String sessionId;
    public static String profile;

    public static String resolveProfile(Activity activity, g6.o_2 call) { throw new UnsupportedOperationException("TODO"); }

    public static void clearProfile(Activity activity, g6.o_2 call, String profile, f6.j_2 result, int kind) { throw new UnsupportedOperationException("TODO"); }
}
