// Stand-in for androidx.webkit's WebViewFeatureInternal.MULTI_PROFILE (shrunk name kept): whether
// the Android System WebView, the host, which is not served here, supports profiles.
package p1;

public final class v_2 {
    public static final v_2 P = new v_2();

    public boolean b() {
        return o1.d_2.b("MULTI_PROFILE");
    }

    public static UnsupportedOperationException a() { return new UnsupportedOperationException("This method is not supported by the current version of the framework."); }
}
