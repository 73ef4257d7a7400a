// Stand-in for the Android System WebView's profile boundary interface (host code, not served
// here).
package org.chromium.support_lib_boundary;

import android.webkit.CookieManager;
import android.webkit.WebStorage;

/**
 * Declares only two getters, where the WebView's interface declares more, such as getName.
 */
public interface ProfileBoundaryInterface {
    CookieManager getCookieManager();
    WebStorage getWebStorage();
}
