// Stand-in for one profile of the Android System WebView, the host, which is not served here: the
// CookieManager and WebStorage it hands out keep this profile's data only.
package p1;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.chromium.support_lib_boundary.ProfileBoundaryInterface;

public final class HostProfile implements ProfileBoundaryInterface {
    private final Cookies cookies = new Cookies();
    private final Storage storage = new Storage(cookies);

    @Override
    public CookieManager getCookieManager() {
        return cookies;
    }

    @Override
    public WebStorage getWebStorage() {
        return storage;
    }

    /** The profile's storage: this host keeps no site data beyond cookies, so deleting the browsing data empties the jar. */
    public static final class Storage extends WebStorage {
        private final Cookies cookies;

        Storage(Cookies cookies) {
            this.cookies = cookies;
        }

        public void deleteBrowsingData() {
            cookies.jar.clear();
        }
    }

    /** Cookies by host; only name=value is kept (attributes such as path and expiry are not modelled). */
    static final class Cookies extends CookieManager {
        final Map<String, Map<String, String>> jar = new HashMap<>();

        /** As a web page sets a cookie: a later value of the same name replaces the earlier one. */
        @Override
        public void setCookie(String url, String value) {
            String pair = value.split(";", 2)[0].trim();
            // A cookie string with no '=' throws StringIndexOutOfBoundsException here, where
            // CookieManager accepts it without throwing.
            int split = pair.indexOf('=');
            jar.computeIfAbsent(Uri.parse(url).getHost(), host -> new LinkedHashMap<>())
                    .put(pair.substring(0, split), pair.substring(split + 1));
        }

        /** "name=value; name2=value2" for the URL's host, or null when it has none. */
        @Override
        public String getCookie(String url) {
            // The lookup uses only the exact host, so a Domain attribute never shares cookies with
            // subdomains, unlike CookieManager.
            Map<String, String> cookies = jar.get(Uri.parse(url).getHost());
            if (cookies == null || cookies.isEmpty()) return null;
            StringBuilder header = new StringBuilder();
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                if (header.length() > 0) header.append("; ");
                header.append(cookie.getKey()).append('=').append(cookie.getValue());
            }
            return header.toString();
        }

        // The rest of CookieManager is not used here.
        @Override public void setAcceptCookie(boolean accept) { throw new UnsupportedOperationException(); }
        @Override public boolean acceptCookie() { throw new UnsupportedOperationException(); }
        @Override public void setAcceptThirdPartyCookies(WebView view, boolean accept) { throw new UnsupportedOperationException(); }
        @Override public boolean acceptThirdPartyCookies(WebView view) { throw new UnsupportedOperationException(); }
        @Override public void setCookie(String url, String value, ValueCallback<Boolean> callback) { throw new UnsupportedOperationException(); }
        @Override public String getCookie(String url, boolean privateBrowsing) { throw new UnsupportedOperationException(); }
        @Override public void removeSessionCookie() { throw new UnsupportedOperationException(); }
        @Override public void removeSessionCookies(ValueCallback<Boolean> callback) { throw new UnsupportedOperationException(); }
        @Override public void removeAllCookie() { throw new UnsupportedOperationException(); }
        @Override public void removeAllCookies(ValueCallback<Boolean> callback) { throw new UnsupportedOperationException(); }
        @Override public boolean hasCookies() { throw new UnsupportedOperationException(); }
        @Override public boolean hasCookies(boolean privateBrowsing) { throw new UnsupportedOperationException(); }
        @Override public void removeExpiredCookie() { throw new UnsupportedOperationException(); }
        @Override public void flush() { throw new UnsupportedOperationException(); }
        @Override protected boolean allowFileSchemeCookiesImpl() { throw new UnsupportedOperationException(); }
        @Override protected void setAcceptFileSchemeCookiesImpl(boolean accept) { throw new UnsupportedOperationException(); }
    }
}
