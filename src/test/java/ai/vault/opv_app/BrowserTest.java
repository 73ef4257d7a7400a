/*
 * Robolectric tests of the "opv/browser" channel and OpvBrowserProfiles. bind resolves the
 * signed-in account's profile. Its scope is the SHA-256 hex of the server URL and user id, the
 * account profile is "opv_account_" plus the scope, and private profiles are "opv_private_", the
 * scope, "_" and a suffix. The tests cover pinning by retain and release per session, deletion on
 * the last release, cookies read only from the resolved profile, clearing data, stats counts and
 * the WebView store page. jar plants cookies straight into a profile's own CookieManager.
 */
package ai.vault.opv_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.valdetec.flutter_inappwebview_android.webview.in_app_webview.OpvBrowserProfiles;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.chromium.support_lib_boundary.ProfileBoundaryInterface;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import p1.a0_2;

// Profiles and pins outlive each test method; every test binds first, and each server port gives a new scope.
@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends AppTest {
    /**
     * A fixed HTTPS page used as the cookie origin throughout.
     */
    private static final String SITE = "https://shop.example/cart";

    private Map<?, ?> bind() {
        // Binds as "user-1", the user AppTest signed in.
        return (Map<?, ?>) call("opv/browser", "bind", args("session_id", sessionId, "user_id", "user-1")).value;
    }

    private Reply browser(String method, Object... pairs) {
        Map<String, Object> arguments = args(pairs);
        // Put in after the pairs, so it replaces any session_id given among them.
        arguments.put("session_id", sessionId);
        return call("opv/browser", method, arguments);
    }

    private String privateName(String suffix) {
        // Calls bind every time, so the name always carries the current scope.
        return "opv_private_" + bind().get("scope") + "_" + suffix;
    }

    /** A profile's cookie jar, as a web page in that profile sets cookies. */
    private static CookieManager jar(String profile) {
        return ((ProfileBoundaryInterface) a0_2.g().h(profile).b_2).getCookieManager();
    }

    @Test
    public void bindsTheAccountProfile() throws Exception {
        String url = server.baseUrl();
        // Hashes the URL's length, a colon, the URL and then the user id. For example, a
        // 22-character URL gives "22:" + url + "user-1", so the URL and id cannot run together
        // ambiguously.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((url.length() + ":" + url + "user-1").getBytes(StandardCharsets.UTF_8));
        // %064x zero-pads to 64 hex digits, so a digest with leading zero bytes still gives a
        // fixed-width scope.
        String scope = String.format("%064x", new BigInteger(1, digest));
        Map<?, ?> bound = bind();
        assertEquals(scope, bound.get("scope"));
        assertEquals("opv_account_" + scope, bound.get("profile"));
        // legacy stays false while no legacy scope is stored.
        assertEquals(false, bound.get("legacy"));
        // A user id other than the signed-in one is refused with the "browser" code.
        assertEquals("browser", call("opv/browser", "bind", args("session_id", sessionId, "user_id", "user-2")).code);
        // A stored legacy scope for the same server and user makes bind return the shared
        // "Default" profile instead.
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("opv_legacy_browser_scope",
                new JSONObject().put("server", url).put("user_id", "user-1").toString()).commit();
        assertEquals("Default", bind().get("profile"));
    }

    @Test
    public void retainsAPrivateProfileOnce() {
        String name = privateName("01");
        // The first retain of a private name answers a null success, which renders as "null".
        assertEquals("null", browser("retain", "profile", name).toString());
        // Retaining the same name a second time is refused.
        assertEquals("browser", browser("retain", "profile", name).code);
        // A private name whose scope is 64 zeros rather than this account's is refused.
        assertEquals("browser", browser("retain", "profile", "opv_private_" + "0".repeat(64) + "_02").code);
    }

    @Test
    public void releasesOnlyForThePinningSession() {
        String name = privateName("03");
        browser("retain", "profile", name);
        // A release from another session leaves the pin in place.
        call("opv/browser", "release", args("profile", name, "session_id", "session-2"));
        // Still pinned, so still usable; using it makes the profile.
        assertNull(browser("cookies", "profile", name, "url", SITE).code);
        browser("release", "profile", name);
        // Once the pinning session releases, the name is refused, and the profile made by the
        // earlier use is gone from a0_2.g().b().
        assertEquals("browser", browser("cookies", "profile", name, "url", SITE).code);
        assertFalse(a0_2.g().b().contains(name));
        // Pinned again and used, the profile is made again and deleted again on release.
        browser("retain", "profile", name);
        browser("cookies", "profile", name, "url", SITE);
        browser("release", "profile", name);
        assertFalse(a0_2.g().b().contains(name));
    }

    @Test
    public void unpinKeepsPersistentProfiles() {
        // The account profile and "Default" must both keep their cookies through pin and unpin.
        String account = (String) bind().get("profile");
        jar(account).setCookie(SITE, "sid=1");
        jar("Default").setCookie(SITE, "kept=1");
        for (String profile : new String[] {account, "Default"}) {
            OpvBrowserProfiles.pin(profile);
            OpvBrowserProfiles.unpin(profile);
        }
        // Idles the main looper so that any work posted by unpin has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a0_2.g().b().contains(account));
        assertEquals("sid=1", jar(account).getCookie(SITE));
        assertTrue(jar("Default").getCookie(SITE).contains("kept=1"));
    }

    @Test
    public void countsTheAccountsProfiles() {
        String prefix = privateName("");
        // Three views are attached: the account profile, private a1 and private c3, which is also
        // retained; b2 is only retained and then released.
        OpvBrowserProfiles.attach(new WebView(activity), (String) bind().get("profile"));
        OpvBrowserProfiles.attach(new WebView(activity), prefix + "a1");
        browser("retain", "profile", prefix + "c3");
        OpvBrowserProfiles.attach(new WebView(activity), prefix + "c3");
        // Never made, so deleting it fails and it is cleared instead: pending until the clear ends.
        browser("retain", "profile", prefix + "b2");
        browser("release", "profile", prefix + "b2");
        String counts = "profiles=4, private_profiles=1, private_pending_cleanup=%d, retired_profiles=2, live_views=3";
        // Before the main looper runs, two private profiles await cleanup; once idling lets the
        // posted clear finish, the count drops by one.
        assertEquals("{" + String.format(counts, 2) + "}", browser("stats").toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{" + String.format(counts, 1) + "}", browser("stats").toString());
    }

    @Test
    public void readsCookiesOfTheResolvedProfileOnly() {
        String profile = (String) bind().get("profile");
        // Path=/ makes the cookie match the site root queried below.
        jar(profile).setCookie(SITE, "sid=1; Path=/");
        jar("Default").setCookie(SITE, "other=2");
        // Only the account profile's cookie comes back, with no attributes, and the "Default"
        // cookie for the same site is not mixed in.
        assertEquals("sid=1", browser("cookies", "url", "https://shop.example/").value);
        // A non-HTTP scheme, a URL with no host, one with no scheme, and null all get the same
        // error text.
        for (String url : new String[] {"ftp://shop.example/", "https://", "shop.example", null}) {
            Reply reply = browser("cookies", "url", url);
            assertEquals("browser: Could not access this account's browser profile", reply.toString());
        }
    }

    @Test
    public void refusesOtherSessionsAndProfiles() {
        bind();
        // Another session id is refused even after bind.
        assertEquals("browser", call("opv/browser", "cookies", args("session_id", "session-2", "url", SITE)).code);
        // Naming "Default" directly is refused, because it is not the bound account profile.
        assertEquals("browser", browser("cookies", "profile", "Default", "url", SITE).code);
        // A session change with the same id and no tokens leaves the earlier bind unusable for
        // reading cookies.
        call("opv/session", "change", args("id", sessionId, "server", server.baseUrl(), "expectedId", sessionId));
        assertEquals("browser", browser("cookies", "url", SITE).code);
    }

    @Test
    public void clearsTheProfilesBrowsingData() {
        String profile = (String) bind().get("profile");
        jar(profile).setCookie(SITE, "sid=1");
        jar("Default").setCookie(SITE, "kept=1");
        // clear answers a null success and empties only the account profile, while the "Default"
        // cookie survives.
        assertEquals("null", browser("clear").toString());
        assertNull(browser("cookies", "url", SITE).value);
        assertTrue(jar("Default").getCookie(SITE).contains("kept=1"));
    }

    @Test
    public void opensTheStorePageOfTheWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        // The version name set here is what bind reports as "component".
        webView.versionName = "131.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        assertEquals("131.0", bind().get("component"));
        // Opens the store page whose id parameter is the current WebView package name.
        browser("updateComponent");
        assertEquals("https://play.google.com/store/apps/details?id=com.android.webview",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void deletesAReleasedPrivateProfile() {
        String name = privateName("d4");
        WebView view = new WebView(activity);
        OpvBrowserProfiles.attach(view, name);
        OpvBrowserProfiles.attach(new WebView(activity), name);
        // The view reports the profile it was attached to.
        assertEquals(name, o1.w_2.e(view).a.profile);
        // With two attachments, the first release keeps the profile and only the second deletes
        // it.
        OpvBrowserProfiles.release(name);
        assertTrue(a0_2.g().b().contains(name));
        OpvBrowserProfiles.release(name);
        assertFalse(a0_2.g().b().contains(name));
        // Attached again, the profile is made again and deleted again on release.
        OpvBrowserProfiles.attach(view, name);
        OpvBrowserProfiles.release(name);
        assertFalse(a0_2.g().b().contains(name));
    }
}
