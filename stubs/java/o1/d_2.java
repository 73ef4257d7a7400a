// Stand-in for androidx.webkit's WebViewFeature and WebStorageCompat (shrunk name kept) over the
// Android System WebView, the host, which is not served here; this host supports both profile
// features.
package o1;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;

import java.util.Set;

import p1.HostProfile;

public final class d_2 {
    private static final Set<String> SUPPORTED = Set.of("MULTI_PROFILE", "DELETE_BROWSING_DATA");

    public static boolean b(String feature) {
        // Answers from a fixed set, unlike androidx.webkit, which asks the installed WebView.
        return SUPPORTED.contains(feature);
    }

    /** Deletes the browsing data of the profile that owns storage, then calls back later on the main thread, as the host does. */
    public static void a(WebStorage storage, ValueCallback<Object> callback) {
        ((HostProfile.Storage) storage).deleteBrowsingData();
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(null));
    }
}
