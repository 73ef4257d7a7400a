// Stand-in for androidx.webkit's WebViewCompat (shrunk name kept) over the Android System WebView,
// the host, which is not served here: its package and each view's provider.
package o1;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import java.util.Map;
import java.util.WeakHashMap;

public final class w_2 {
    private static final Map<WebView, w_2> providers = new WeakHashMap<>();

    public final Provider a = new Provider();

    /** The device's current WebView package (as on API 26+), or null. */
    public static PackageInfo c(Context context) {
        // Always calls the API 26 method, unlike WebViewCompat, which falls back to reflection on
        // older releases.
        return WebView.getCurrentWebViewPackage();
    }

    /** The view's provider, the same one for every call on that view. */
    public static w_2 e(WebView view) {
        return providers.computeIfAbsent(view, key -> new w_2());
    }

    public static final class Provider {
        /** The profile the view uses: null until set, which means "Default". */
        public String profile;

        /** The host makes the profile when it is missing. */
        public void setProfile(String name) {
            p1.a0_2.g().h(name);
            profile = name;
        }
    }
}
