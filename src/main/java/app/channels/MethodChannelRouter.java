/*
 * Routes named calls from a client to native Android actions on behalf of a MainActivity. The
 * actions cover crash-log retrieval, a hands-free voice service, a phone agent and its
 * accessibility status, and a browsing service with an encrypted vault and download export. They
 * also cover ADB pairing, account session storage, per-account browser profiles and speech
 * playback. onMethodCall first picks a handler group by the channel index fixed in the
 * constructor, then picks the call by its name, and answers through the result object with
 * success, error or notImplemented. Several groups check the caller's session_id with
 * SessionAuth.isSessionValid before acting. State shared across calls lives in static fields of
 * BrowserState, AdbState, SpeechPlayer and the service classes.
 */
package app.channels;

import ai.vault.opv_app.MainActivity;
import ai.vault.opv_app.NativeHandsFreeService;
import ai.vault.opv_app.PhoneAccessibilityService;
import ai.vault.opv_app.PhoneAgentService;
import ai.vault.opv_app.PilotBrowseService;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowManager;

import com.valdetec.flutter_inappwebview_android.webview.in_app_webview.OpvBrowserProfiles;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.Lazy;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.chromium.support_lib_boundary.ProfileBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one channel, and that channel decides the handler group. Channel 0 reads the
 * crash log, 1 drives NativeHandsFreeService, 2 drives PhoneAgentService, 3 covers
 * PilotBrowseService, the vault and downloads, 4 handles ADB pairing, 5 handles account sessions,
 * and 6 handles browser profiles. Any other value goes to speech playback.
 */
public final class MethodChannelRouter implements g6.p_2 {
    /**
     * Set once in the constructor and only read by the switch in onMethodCall. A value outside 0
     * to 6 falls into the audio playback branch rather than failing.
     */
    public final int channel;
    /**
     * Serves as the Context for shared preferences, intents, service starts and permission
     * requests, and supplies the crash log file and the window whose secure flag the privacy call
     * toggles.
     */
    public final MainActivity activity;

    public MethodChannelRouter(MainActivity activity, int channel) {
        this.channel = channel;
        this.activity = activity;
    }

    /**
     * Handles the browser-profile calls. The calls release, bind and retain are handled first and
     * return early. Every other call name first goes through BrowserState.resolveProfile, which
     * receives the whole call. Any Exception thrown anywhere in here becomes the same "browser"
     * error, so callers never see the specific message of a failed check.
     */
    private final void handleBrowserCall(g6.o_2 methodCall, g6.q_2 replyResult) {
        // Shared static map from profile name to the session id that pinned it. The calls release,
        // retain and stats read or change it.
        LinkedHashMap linkedHashMap = BrowserState.profilePins;
        String method = methodCall.a;
        try {
            // Release removes a pin only when the stored session id equals the caller's. For
            // example, with pins {"p": "s1"}, releasing "p" with session "s2" changes nothing. The
            // reply is a success with null either way, so the caller cannot tell whether anything
            // was unpinned.
            if (Intrinsics.areEqual(method, "release")) {
                String str2 = (String) methodCall.a("profile");
                if (str2 == null) {
                    str2 = "";
                }
                String str3 = (String) methodCall.a("session_id");
                if (str3 == null) {
                    str3 = "";
                }
                if (Intrinsics.areEqual(linkedHashMap.get(str2), str3)) {
                    linkedHashMap.remove(str2);
                    OpvBrowserProfiles.unpin(str2);
                }
                replyResult.success(null);
                return;
            }
            boolean equal = Intrinsics.areEqual(method, "bind");
            MainActivity mainActivity = this.activity;
            if (equal) {
                String str4 = (String) methodCall.a("session_id");
                if (str4 == null) {
                    str4 = "";
                }
                // The session must both load and pass isSessionValid. The user_id argument must be
                // non-empty and equal the subject taken from the session's access token. A failure
                // throws IllegalStateException, which the outer catch turns into the generic
                // browser error.
                SessionState requireSession = SessionAuth.requireSession(mainActivity, str4);
                String str5 = requireSession.server;
                if (!SessionAuth.isSessionValid(mainActivity, str4)) {
                    throw new IllegalStateException("Sign in to use the browser");
                }
                Object argument2 = methodCall.a("user_id");
                String str6 = argument2 != null ? (String) argument2 : "";
                if (str6.length() <= 0 || !Intrinsics.areEqual(SessionAuth.extractSubject(requireSession.accessToken), str6)) {
                    throw new IllegalStateException("Browser account could not be verified");
                }
                // The profile scope is a hash of the server and user id, so each account gets its own profile.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                // The server length goes first so that different server and user splits cannot
                // produce the same input. For example, server "ab" with user "c" hashes "2:abc",
                // while server "a" with user "bc" hashes "1:abc".
                StringBuilder sb = new StringBuilder();
                sb.append(str5.length());
                sb.append(':');
                sb.append(str5);
                sb.append(str6);
                byte[] bytes = sb.toString().getBytes(Charsets.UTF_8);
                byte[] digest = messageDigest.digest(bytes);
                // Each of the 32 digest bytes is formatted by HexByteFormat and joined with no
                // separator. The limit of -1 disables truncation, so the "..." marker is never
                // added.
                BrowserState.scope = ArraysKt.joinToString(digest, "", "", "", -1, "...", new HexByteFormat(0));
                // The bind remembers this session id. A later retain pins private profiles to this
                // stored value rather than to the session id passed with that retain call.
                BrowserState.sessionId = str4;
                // Reads an optional JSON record from the FlutterSharedPreferences file. A missing
                // value or unparsable JSON leaves jSONObject null, which means the account is not
                // legacy.
                String string = mainActivity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("opv_legacy_browser_scope", null);
                JSONObject jSONObject = null;
                try {
                    if (string != null) {
                        jSONObject = new JSONObject(string);
                    }
                } catch (Exception unused) {
                }
                // Legacy applies only when both the stored server and the stored user_id equal the
                // current ones. A legacy account keeps the profile "Default", and any other
                // account gets "opv_account_" followed by its scope.
                boolean isLegacy = jSONObject != null && Intrinsics.areEqual(jSONObject.optString("server"), requireSession.server) && Intrinsics.areEqual(jSONObject.optString("user_id"), str6);
                BrowserState.profile = isLegacy ? "Default" : "opv_account_".concat(BrowserState.scope);
                // The reply map reports whether profiles are prepared and gives the scope and the
                // chosen profile. It also reports the legacy flag, whether
                // o1.d_2.b("DELETE_BROWSING_DATA") holds, and the versionName of the package from
                // o1.w_2.c, or null when that package is absent.
                Pair[] pairArr = new Pair[6];
                Boolean prepare = OpvBrowserProfiles.prepare();
                pairArr[0] = new Pair("supported", prepare);
                pairArr[1] = new Pair("scope", BrowserState.scope);
                pairArr[2] = new Pair("profile", BrowserState.profile);
                pairArr[3] = new Pair("legacy", Boolean.valueOf(isLegacy));
                pairArr[4] = new Pair("can_clear", Boolean.valueOf(o1.d_2.b("DELETE_BROWSING_DATA")));
                PackageInfo webView = o1.w_2.c(mainActivity);
                pairArr[5] = new Pair("component", webView != null ? webView.versionName : null);
                replyResult.success(MapsKt.mapOf(pairArr));
                return;
            }
            if (Intrinsics.areEqual(method, "retain")) {
                // Runs the same profile resolution the other calls use, through a synthetic call
                // named "check" that carries only session_id. Anything it throws ends in the
                // generic browser error before any pin is added.
                BrowserState.resolveProfile(mainActivity, new g6.o_2(Collections.singletonMap("session_id", methodCall.a("session_id")), "check"));
                if (!o1.d_2.b("DELETE_BROWSING_DATA")) {
                    throw new IllegalStateException("Update Android System WebView to use private tabs");
                }
                String str7 = (String) methodCall.a("profile");
                if (str7 == null) {
                    str7 = "";
                }
                // A name is accepted only when it passes three checks. It must be "opv_private_"
                // plus the current scope, an underscore and one or more characters from a-f or
                // 0-9. It must be absent from the collection from p1.a0_2.g().b(), and it must not
                // be pinned yet. With scope "abc", "opv_private_abc_9f" passes, while
                // "opv_private_abc_" and "opv_private_xyz_9f" fail.
                Pattern compile = Pattern.compile("opv_private_" + BrowserState.scope + "_[a-f0-9]+");
                if (!(!compile.matcher(str7).matches()) && !p1.a0_2.g().b().contains(str7)) {
                    if (!(!linkedHashMap.containsKey(str7))) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // The pin records BrowserState.sessionId, which comes from the last bind, and
                    // the later release must present that same id to remove it.
                    linkedHashMap.put(str7, BrowserState.sessionId);
                    OpvBrowserProfiles.pin(str7);
                    replyResult.success(null);
                    return;
                }
                throw new IllegalStateException("Check failed.");
            }
            // The profile is resolved for every remaining call, including unknown or null names,
            // so a resolution failure yields the browser error even where the reply would
            // otherwise be notImplemented.
            String resolveProfile = BrowserState.resolveProfile(mainActivity, methodCall);
            if (method == null) {
                replyResult.notImplemented();
                return;
            }
            switch (method) {
                // Takes the package name from o1.w_2.c when it returns one, otherwise the
                // hard-coded WebView package. It opens the store's market URI when an activity can
                // handle it, and otherwise opens the store's web page for the same package.
                case "updateComponent": {
                    PackageInfo webView2 = o1.w_2.c(mainActivity);
                    String str8 = "com.google.android.webview";
                    String str9 = webView2 == null ? "com.google.android.webview" : webView2.packageName;
                    if (str9 != null) {
                        str8 = str9;
                    }
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=".concat(str8)));
                    if (intent.resolveActivity(mainActivity.getPackageManager()) != null) {
                        mainActivity.startActivity(intent);
                    } else {
                        mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=".concat(str8))));
                    }
                    replyResult.success(null);
                    return;
                }
                case "clear":
                    // BrowserState.clearProfile is given the result object and is expected to send
                    // the reply, so this branch returns without answering.
                    BrowserState.clearProfile(mainActivity, methodCall, resolveProfile, replyResult, 0);
                    return;
                case "stats": {
                    Iterable profileNames = p1.a0_2.g().b();
                    // Profiles of this account: its own profile and its private tabs.
                    ArrayList arrayList = new ArrayList();
                    // Keeps the current account profile and the names starting with
                    // "opv_private_<scope>_". The second list below drops the account profile and
                    // keeps only the private ones.
                    for (Object obj : profileNames) {
                        String str10 = (String) obj;
                        if (!Intrinsics.areEqual(str10, BrowserState.profile)) {
                            if (!str10.startsWith("opv_private_" + BrowserState.scope + "_")) {
                                continue;
                            }
                        }
                        arrayList.add(obj);
                    }
                    ArrayList arrayList2 = new ArrayList();
                    for (Object next : arrayList) {
                        if (!Intrinsics.areEqual((String) next, BrowserState.profile)) {
                            arrayList2.add(next);
                        }
                    }
                    // The counts relate to one another. "profiles" is the account profile plus the
                    // private ones. "private_profiles" counts the pinned private ones and
                    // "retired_profiles" the unpinned ones, so those two always add up to the
                    // private count. "live_views" adds up views over all of them. With the account
                    // profile and three private profiles, two of them pinned, the reply is 4, 2
                    // and 1.
                    Pair[] pairArr2 = new Pair[5];
                    pairArr2[0] = new Pair("profiles", Integer.valueOf(arrayList.size()));
                    int privateProfiles = 0;
                    for (Object next2 : arrayList2) {
                        // The pre-increment raises an error only if the counter wraps past
                        // Integer.MAX_VALUE. Otherwise it just counts the pinned profiles.
                        if (linkedHashMap.containsKey((String) next2) && ++privateProfiles < 0) {
                            throw new ArithmeticException("Count overflow has happened.");
                        }
                    }
                    pairArr2[1] = new Pair("private_profiles", Integer.valueOf(privateProfiles));
                    int pendingCleanup = 0;
                    for (Object next3 : arrayList2) {
                        if (OpvBrowserProfiles.cleanupPending((String) next3) && ++pendingCleanup < 0) {
                            throw new ArithmeticException("Count overflow has happened.");
                        }
                    }
                    pairArr2[2] = new Pair("private_pending_cleanup", Integer.valueOf(pendingCleanup));
                    int retiredProfiles = 0;
                    for (Object next4 : arrayList2) {
                        if (!linkedHashMap.containsKey((String) next4) && ++retiredProfiles < 0) {
                            throw new ArithmeticException("Count overflow has happened.");
                        }
                    }
                    pairArr2[3] = new Pair("retired_profiles", Integer.valueOf(retiredProfiles));
                    int liveViews = 0;
                    // Unlike the other counts, this sum runs over the full list, so the account's
                    // own profile contributes its live views too.
                    for (Object next5 : arrayList) {
                        liveViews += OpvBrowserProfiles.liveViews((String) next5);
                    }
                    pairArr2[4] = new Pair("live_views", Integer.valueOf(liveViews));
                    replyResult.success(MapsKt.mapOf(pairArr2));
                    return;
                }
                case "cookies": {
                    String str11 = (String) methodCall.a("url");
                    if (str11 == null) {
                        str11 = "";
                    }
                    Uri parse = Uri.parse(str11);
                    if (SetsKt.setOf(new String[]{"http", "https"}).contains(parse.getScheme())) {
                        String host = parse.getHost();
                        if (host != null && !StringsKt.isBlank(host)) {
                            p1.a0_2 forProfile = p1.a0_2.g().h(resolveProfile);
                            // If p1.v_2.P.b() is false, the exception from p1.v_2.a() is thrown
                            // and reported as the browser error.
                            if (!p1.v_2.P.b()) {
                                throw p1.v_2.a();
                            }
                            // Reads cookies from the resolved profile's own cookie manager, not
                            // the default one. The reply may be null when no cookie is stored for
                            // the URL.
                            String cookie = ((ProfileBoundaryInterface) forProfile.b_2).getCookieManager().getCookie(str11);
                            replyResult.success(cookie);
                            return;
                        }
                    }
                    throw new IllegalStateException("Invalid website address");
                }
                default:
                    break;
            }
            replyResult.notImplemented();
        } catch (Exception unused2) {
            replyResult.error("browser", "Could not access this account's browser profile", null);
        }
    }

    /**
     * Dispatches on the channel and then on the call name. Each branch sends exactly one reply
     * before returning, except the branches that hand the result to a background task or to
     * BrowserState.clearProfile, which send it later.
     */
    @Override
    public final void onMethodCall(g6.o_2 methodCall, g6.q_2 result) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        switch (this.channel) {
            case 0: {
                Lazy<File> crashLog = this.activity.crashLog;
                // Only readAndClearCrash is handled. The log is read as UTF-8 and then deleted, so
                // a crash is reported once. A missing file or any read failure replies null.
                if (Intrinsics.areEqual(methodCall.a, "readAndClearCrash")) {
                    String str = null;
                    try {
                        if (crashLog.getValue().exists()) {
                            str = FilesKt.readText(crashLog.getValue(), Charsets.UTF_8);
                            crashLog.getValue().delete();
                        }
                    } catch (Throwable unused) {
                        str = null;
                    }
                    result.success(str);
                    return;
                }
                result.notImplemented();
                return;
            }
            case 1: {
                MainActivity mainActivity2 = this.activity;
                String argument = (String) methodCall.a("session_id");
                // Only start, stop, stopSpeaking and readAndClearLog need a valid session.
                // isRunning and unknown names skip the check. A failed check replies with the
                // "session" error instead of acting.
                if (!SetsKt.setOf(new String[]{"start", "stop", "stopSpeaking", "readAndClearLog"}).contains(methodCall.a) || SessionAuth.isSessionValid(mainActivity2, argument)) {
                    String method = methodCall.a;
                    if (method != null) {
                        switch (method) {
                            case "readAndClearLog": {
                                // Keeps only the JSON lines whose session_id equals the caller's.
                                // Lines that fail to parse are dropped. The whole file is deleted
                                // afterwards, so lines of other sessions are discarded as well. A
                                // missing file or any failure replies with an empty string.
                                File file = new File(mainActivity2.getFilesDir(), "opv_native_hf_diag.jsonl");
                                String log;
                                try {
                                    if (file.exists()) {
                                        List readLines = FilesKt.readLines(file, Charsets.UTF_8);
                                        // Only the lines logged for this session are returned.
                                        ArrayList matching = new ArrayList();
                                        for (Object next : readLines) {
                                            String line = (String) next;
                                            boolean sameSession = false;
                                            try {
                                                sameSession = Intrinsics.areEqual(new JSONObject(line).optString("session_id"), argument);
                                            } catch (Exception unused2) {
                                            }
                                            if (sameSession) {
                                                matching.add(next);
                                            }
                                        }
                                        // The matching lines are joined with newlines and a limit
                                        // of -1, so nothing is truncated. With no matches the
                                        // result is an empty string.
                                        log = CollectionsKt.joinToString(matching, "\n", "", "", -1, "...", null);
                                        file.delete();
                                    } else {
                                        log = "";
                                    }
                                } catch (Throwable unused3) {
                                    log = "";
                                }
                                result.success(log);
                                return;
                            }
                            case "stop": {
                                mainActivity2.stopService(new Intent(mainActivity2, NativeHandsFreeService.class));
                                result.success(true);
                                return;
                            }
                            case "start": {
                                Object argument3 = methodCall.a("threshold");
                                // The threshold defaults to 0.6 when absent. It is passed to the
                                // service as a float extra.
                                double d = 0.6d;
                                if (argument3 != null) {
                                    d = ((Double) argument3).doubleValue();
                                }
                                Intent intent = new Intent(mainActivity2, NativeHandsFreeService.class);
                                intent.setAction("ai.vault.opv_app.NativeHandsFreeService.START");
                                intent.putExtra("session_id", argument);
                                intent.putExtra("threshold", (float) d);
                                // On Android O and later the start goes through a2.e_2.m. Older
                                // versions use plain startService.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    a2.e_2.m(mainActivity2, intent);
                                } else {
                                    mainActivity2.startService(intent);
                                }
                                result.success(true);
                                return;
                            }
                            case "stopSpeaking": {
                                Intent intent2 = new Intent(mainActivity2, NativeHandsFreeService.class);
                                intent2.setAction("ai.vault.opv_app.NativeHandsFreeService.STOP_SPEAKING");
                                intent2.putExtra("session_id", argument);
                                // The intent is sent only while the service reports running, so
                                // asking to stop speaking never starts the service. The reply is
                                // true either way.
                                if (NativeHandsFreeService.running) {
                                    mainActivity2.startService(intent2);
                                }
                                result.success(true);
                                return;
                            }
                            case "isRunning": {
                                result.success(NativeHandsFreeService.running);
                                return;
                            }
                            default:
                                break;
                        }
                    }
                    result.notImplemented();
                    return;
                }
                result.error("session", "Your account changed", null);
                return;
            }
            case 2: {
                MainActivity mainActivity4 = this.activity;
                String argument2 = (String) methodCall.a("session_id");
                // Every call on this channel needs a valid session, including status and
                // isRunning.
                if (!SessionAuth.isSessionValid(mainActivity4, argument2)) {
                    result.error("session", "Your account changed", null);
                    return;
                }
                String str3 = methodCall.a;
                if (str3 == null) {
                    result.notImplemented();
                    return;
                }
                // Switches on the string hash and then confirms with equals. A different string
                // with a matching hash breaks out to notImplemented.
                switch (str3.hashCode()) {
                    case -1480945817: {
                        if (!str3.equals("openAccessibilitySettings")) {
                            break;
                        }
                        mainActivity4.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        result.success(true);
                        return;
                    }
                    case -892481550: {
                        if (!str3.equals("status")) {
                            break;
                        }
                        // Loads the stored session with an empty default server. The reply is a
                        // JSON string rather than a map. has_token is true only for a non-blank
                        // access token, and accessibility is true while
                        // PhoneAccessibilityService.instance is set.
                        SessionState loadSession = SessionAuth.loadSession(mainActivity4, "");
                        String str4 = loadSession.server;
                        String str5 = loadSession.accessToken;
                        boolean hasToken = !(str5 == null || StringsKt.isBlank(str5));
                        JSONObject put = new JSONObject().put("running", PhoneAgentService.running)
                                .put("last_status", PhoneAgentService.lastStatus)
                                .put("last_error", PhoneAgentService.lastError).put("server", str4)
                                .put("has_token", hasToken);
                        String jSONObject = put.put("accessibility", PhoneAccessibilityService.instance != null).toString();
                        result.success(jSONObject);
                        return;
                    }
                    case -851845482: {
                        if (!str3.equals("isServiceEnabled")) {
                            break;
                        }
                        result.success(PhoneAccessibilityService.instance != null);
                        return;
                    }
                    case -705096337: {
                        if (!str3.equals("setUnlockPin")) {
                            break;
                        }
                        // Passes the pin argument straight through, even when it is null.
                        // clearUnlockPin below passes null explicitly.
                        SessionAuth.saveUnlockPin(mainActivity4, (String) methodCall.a("pin"));
                        result.success(true);
                        return;
                    }
                    case 3540994: {
                        if (!str3.equals("stop")) {
                            break;
                        }
                        // The stop is sent through startService whether or not the agent is
                        // running, and the reply is always true.
                        Intent intent3 = new Intent(mainActivity4, PhoneAgentService.class);
                        intent3.setAction("ai.vault.opv_app.PhoneAgentService.STOP");
                        intent3.putExtra("session_id", argument2);
                        mainActivity4.startService(intent3);
                        result.success(true);
                        return;
                    }
                    case 109757538: {
                        if (!str3.equals("start")) {
                            break;
                        }
                        // A failure to start still replies with a success, carrying JSON ok false
                        // and the exception's class and message. For example, a SecurityException
                        // with message "denied" becomes {"ok":false,"error":"SecurityException:
                        // denied"}. On success, "running" is read right after the request, before
                        // the service has necessarily run.
                        try {
                            Intent intent4 = new Intent(mainActivity4, PhoneAgentService.class);
                            intent4.setAction("ai.vault.opv_app.PhoneAgentService.START");
                            intent4.putExtra("session_id", argument2);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                a2.e_2.m(mainActivity4, intent4);
                            } else {
                                mainActivity4.startService(intent4);
                            }
                            JSONObject put3 = new JSONObject().put("ok", true);
                            String jSONObject2 = put3.put("running", PhoneAgentService.running).toString();
                            result.success(jSONObject2);
                            return;
                        } catch (Throwable th2) {
                            JSONObject put4 = new JSONObject().put("ok", false);
                            StringBuilder sb = new StringBuilder();
                            sb.append(th2.getClass().getSimpleName());
                            sb.append(": ");
                            String message = th2.getMessage();
                            if (message == null) {
                                message = "";
                            }
                            sb.append(message);
                            String jSONObject3 = put4.put("error", sb.toString()).toString();
                            result.success(jSONObject3);
                            return;
                        }
                    }
                    case 640160740: {
                        if (!str3.equals("clearUnlockPin")) {
                            break;
                        }
                        SessionAuth.saveUnlockPin(mainActivity4, null);
                        result.success(true);
                        return;
                    }
                    case 964345399: {
                        if (!str3.equals("hasUnlockPin")) {
                            break;
                        }
                        // Checks whether the key exists under the "flutter." prefix in
                        // FlutterSharedPreferences. The stored value itself is not read.
                        result.success(mainActivity4.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).contains("flutter.".concat("opv_unlock_pin")));
                        return;
                    }
                    case 971005237: {
                        if (!str3.equals("isRunning")) {
                            break;
                        }
                        result.success(PhoneAgentService.running);
                        return;
                    }
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
            case 3: {
                MainActivity mainActivity5 = this.activity;
                String argument4 = (String) methodCall.a("session_id");
                // Session checks apply to the listed calls only, so isRunning and unknown names
                // skip them. A failed check gives the "session" error in the else branch.
                if (!SetsKt.setOf(new String[]{"start", "update", "stop", "prepareBackground", "vaultPut", "vaultGet", "vaultDelete", "saveDownload"}).contains(methodCall.a) || SessionAuth.isSessionValid(mainActivity5, argument4)) {
                    String method = methodCall.a;
                    if (method == null) {
                        result.notImplemented();
                        return;
                    }
                    switch (method) {
                        case "vaultPut": {
                            String str9 = (String) methodCall.a("name");
                            if (str9 == null) {
                                str9 = "";
                            }
                            String str10 = (String) methodCall.a("value");
                            String str11 = str10 == null ? "" : str10;
                            boolean saved = false;
                            try {
                                // Encrypts with AES-GCM under SessionAuth.getUserAuthKey(). The
                                // cipher picks a fresh IV, which is stored next to the ciphertext.
                                // A null value is stored as the encryption of an empty string. Any
                                // failure, or a false commit, replies false.
                                Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
                                instance.init(Cipher.ENCRYPT_MODE, SessionAuth.getUserAuthKey());
                                byte[] bytes2 = str11.getBytes(Charsets.UTF_8);
                                byte[] doFinal = instance.doFinal(bytes2);
                                // Stored as base64(iv):base64(ciphertext).
                                String encodeToString = Base64.encodeToString(instance.getIV(), Base64.NO_WRAP);
                                StringBuilder sb2 = new StringBuilder();
                                sb2.append(encodeToString);
                                sb2.append(':');
                                sb2.append(Base64.encodeToString(doFinal, Base64.NO_WRAP));
                                // commit writes synchronously and returns whether the write
                                // succeeded, and that result becomes the reply.
                                saved = mainActivity5.getSharedPreferences("PilotBrowseVault", Context.MODE_PRIVATE).edit().putString(str9, sb2.toString()).commit();
                            } catch (Throwable unused4) {
                            }
                            result.success(saved);
                            return;
                        }
                        case "vaultGet": {
                            String str12 = (String) methodCall.a("name");
                            if (str12 == null) {
                                str12 = "";
                            }
                            // A missing entry replies null. A stored value without ':' makes
                            // split.get(1) throw, which also ends in null.
                            String string = mainActivity5.getSharedPreferences("PilotBrowseVault", Context.MODE_PRIVATE).getString(str12, null);
                            String decrypted = null;
                            if (string != null) {
                                try {
                                    // Splits at the first ':' only, into IV and ciphertext, both
                                    // Base64.NO_WRAP as vaultPut writes them.
                                    List split = StringsKt.split(string, new String[]{":"}, false, 2);
                                    Cipher instance2 = Cipher.getInstance("AES/GCM/NoPadding");
                                    SecretKey userAuthKey = SessionAuth.getUserAuthKey();
                                    byte[] decode = Base64.decode((String) split.get(0), Base64.NO_WRAP);
                                    // GCM with a 128-bit tag checks integrity on doFinal. Altered
                                    // data or a different key throws, and that is turned into a
                                    // null reply rather than an error.
                                    instance2.init(Cipher.DECRYPT_MODE, userAuthKey, new GCMParameterSpec(128, decode));
                                    byte[] doFinal2 = instance2.doFinal(Base64.decode((String) split.get(1), Base64.NO_WRAP));
                                    decrypted = new String(doFinal2, Charsets.UTF_8);
                                } catch (Throwable unused5) {
                                    decrypted = null;
                                }
                            }
                            result.success(decrypted);
                            return;
                        }
                        case "saveDownload": {
                            // The source file is exported into Downloads/PilotBrowse only on
                            // Android Q and later, and only when source_path is a regular file.
                            // Otherwise the reply is null. Missing names default to "download" and
                            // missing types to "application/octet-stream".
                            String str13 = (String) methodCall.a("source_path");
                            if (str13 == null) {
                                str13 = "";
                            }
                            String str14 = (String) methodCall.a("display_name");
                            String str15 = str14 == null ? "download" : str14;
                            String str16 = (String) methodCall.a("mime_type");
                            if (str16 == null) {
                                str16 = "application/octet-stream";
                            }
                            String savedUri = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                File file2 = new File(str13);
                                if (file2.isFile()) {
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("_display_name", str15);
                                    contentValues.put("mime_type", str16);
                                    contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/PilotBrowse");
                                    // The entry is inserted as pending so it stays hidden while
                                    // the bytes are written.
                                    contentValues.put("is_pending", 1);
                                    Uri insert = mainActivity5.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                                    if (insert != null) {
                                        try {
                                            OutputStream openOutputStream = mainActivity5.getContentResolver().openOutputStream(insert);
                                            if (openOutputStream == null) {
                                                throw new IllegalStateException("download output unavailable");
                                            }
                                            try {
                                                FileInputStream fileInputStream = new FileInputStream(file2);
                                                try {
                                                    // Copies with a 131072-byte buffer. The input stream
                                                    // is closed first, then the output stream, and each
                                                    // is closed with the error attached if the copy
                                                    // throws.
                                                    ByteStreamsKt.copyTo(fileInputStream, openOutputStream, 131072);
                                                } catch (Throwable th3) {
                                                    CloseableKt.closeFinally(fileInputStream, th3);
                                                    throw th3;
                                                }
                                                fileInputStream.close();
                                            } catch (Throwable th4) {
                                                CloseableKt.closeFinally(openOutputStream, th4);
                                                throw th4;
                                            }
                                            openOutputStream.close();
                                            // The entry becomes visible once it is no longer pending.
                                            contentValues.clear();
                                            contentValues.put("is_pending", 0);
                                            mainActivity5.getContentResolver().update(insert, contentValues, null, null);
                                            savedUri = insert.toString();
                                        } catch (Throwable unused6) {
                                            // Any failure after the insert deletes the new entry,
                                            // so no partial download is left behind, and savedUri
                                            // stays null.
                                            mainActivity5.getContentResolver().delete(insert, null, null);
                                        }
                                    }
                                }
                            }
                            result.success(savedUri);
                            return;
                        }
                        case "vaultDelete": {
                            String str17 = (String) methodCall.a("name");
                            if (str17 == null) {
                                str17 = "";
                            }
                            // apply writes asynchronously. The reply is true even when no entry
                            // had that name.
                            mainActivity5.getSharedPreferences("PilotBrowseVault", Context.MODE_PRIVATE).edit().remove(str17).apply();
                            result.success(true);
                            return;
                        }
                        case "stop": {
                            Intent intent5 = new Intent(mainActivity5, PilotBrowseService.class);
                            intent5.setAction("ai.vault.opv_app.PilotBrowseService.STOP");
                            intent5.putExtra("session_id", argument4);
                            intent5.putExtra("task_id", (String) methodCall.a("task_id"));
                            Boolean argument5 = (Boolean) methodCall.a("notify_gateway");
                            // notify_gateway defaults to true when it is absent. task_id may be
                            // null.
                            intent5.putExtra("notify_gateway", argument5 != null ? argument5.booleanValue() : true);
                            mainActivity5.startService(intent5);
                            result.success(true);
                            return;
                        }
                        case "start":
                        case "update": {
                            // Start and update share one intent shape that differs only in action.
                            // Only start on Android O and later goes through a2.e_2.m. An update,
                            // or any start on older versions, uses startService.
                            String str18 = Intrinsics.areEqual(methodCall.a, "start") ? "ai.vault.opv_app.PilotBrowseService.START" : "ai.vault.opv_app.PilotBrowseService.UPDATE";
                            Intent intent6 = new Intent(mainActivity5, PilotBrowseService.class);
                            intent6.setAction(str18);
                            intent6.putExtra("session_id", argument4);
                            intent6.putExtra("task_id", (String) methodCall.a("task_id"));
                            intent6.putExtra("text", (String) methodCall.a("text"));
                            if (Intrinsics.areEqual(methodCall.a, "start") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                a2.e_2.m(mainActivity5, intent6);
                            } else {
                                mainActivity5.startService(intent6);
                            }
                            result.success(true);
                            return;
                        }
                        case "isRunning": {
                            result.success(PilotBrowseService.running);
                            return;
                        }
                        case "prepareBackground": {
                            // On Android 13 and later this sets notificationsPending and requests
                            // POST_NOTIFICATIONS with MainActivity.NOTIFICATIONS_REQUEST. Older
                            // versions open the battery-optimization settings, and fall back to
                            // general settings if that launch throws. The reply is true before the
                            // user has responded.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                mainActivity5.notificationsPending = true;
                                z.c_2.g(mainActivity5, new String[]{"android.permission.POST_NOTIFICATIONS"}, MainActivity.NOTIFICATIONS_REQUEST);
                            } else {
                                try {
                                    mainActivity5.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                                } catch (Throwable unused7) {
                                    mainActivity5.startActivity(new Intent("android.settings.SETTINGS"));
                                }
                            }
                            result.success(true);
                            return;
                        }
                        default:
                            break;
                    }
                    result.notImplemented();
                    return;
                } else {
                    result.error("session", "Your account changed", null);
                    return;
                }
            }
            case 4: {
                MainActivity mainActivity7 = this.activity;
                // Every ADB call needs a valid session, including isPaired.
                if (!SessionAuth.isSessionValid(mainActivity7, (String) methodCall.a("session_id"))) {
                    result.error("session", "Your account changed", null);
                    return;
                }
                String method = methodCall.a;
                if (method == null) {
                    result.notImplemented();
                    return;
                }
                switch (method) {
                    case "status": {
                        // The status check runs AdbTask on a new non-daemon thread that starts at
                        // once. That task owns the result and replies later.
                        ThreadsKt.thread(true, false, null, null, -1, new AdbTask(0, mainActivity7, result));
                        return;
                    }
                    case "isPaired": {
                        result.success(mainActivity7.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getBoolean("flutter.opv_adb_paired", false));
                        return;
                    }
                    case "pair": {
                        int port = 0;
                        Integer argument6 = (Integer) methodCall.a("port");
                        if (argument6 != null) {
                            port = argument6.intValue();
                        }
                        String str20 = (String) methodCall.a("code");
                        if (str20 == null) {
                            str20 = "";
                        }
                        // The pairing code is only checked for being non-blank, not for its
                        // length. For example, port 0 or a code of spaces gets the ok false JSON
                        // as a success reply.
                        if (port <= 0 || StringsKt.isBlank(str20)) {
                            result.success("{\"ok\":false,\"error\":\"enter the pairing port and 6-digit code\"}");
                            return;
                        } else {
                            // Pairing runs off the calling thread in PairTask, which receives the
                            // port, the code and the result to reply with.
                            ThreadsKt.thread(true, false, null, null, -1, new PairTask(mainActivity7, port, str20, result));
                            return;
                        }
                    }
                    case "forget": {
                        // Each teardown step ignores its own failure, so forget always clears the
                        // stored manager, tries to delete the key and certificate under files/adb,
                        // sets the paired flag to false and replies ok true.
                        try {
                            AbsAdbConnectionManager absAdbConnectionManager = AdbState.connectionManager;
                            if (absAdbConnectionManager != null) {
                                absAdbConnectionManager.disconnect();
                            }
                        } catch (Exception unused8) {
                        }
                        AdbState.connectionManager = null;
                        try {
                            new File(new File(mainActivity7.getFilesDir(), "adb"), "adbkey").delete();
                        } catch (Exception unused9) {
                        }
                        try {
                            new File(new File(mainActivity7.getFilesDir(), "adb"), "adbcert").delete();
                        } catch (Exception unused10) {
                        }
                        mainActivity7.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("flutter.opv_adb_paired", false).apply();
                        String jSONObject4 = new JSONObject().put("ok", true).toString();
                        result.success(jSONObject4);
                        return;
                    }
                    case "openDevSettings": {
                        try {
                            mainActivity7.startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Throwable unused11) {
                            mainActivity7.startActivity(new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        result.success(true);
                        return;
                    }
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
            case 5: {
                // No session check is made here. The refresh runs on a thread named
                // "opv-session-refresh" and SessionRefreshTask sends the reply.
                Activity mainActivity8 = this.activity;
                String method = methodCall.a;
                if (Intrinsics.areEqual(method, "refresh")) {
                    ThreadsKt.thread(true, false, null, "opv-session-refresh", -1, new SessionRefreshTask(mainActivity8, methodCall, result, 0));
                    return;
                }
                try {
                    if (method != null) {
                        switch (method) {
                            case "preference": {
                                Object argument7 = methodCall.a("id");
                                // getClass() on a missing argument throws NullPointerException.
                                // The catch below then reports the "session" error, so id and key
                                // act as required arguments.
                                argument7.getClass();
                                String str22 = (String) argument7;
                                Object argument8 = methodCall.a("key");
                                argument8.getClass();
                                Boolean accountPreference = SessionAuth.setAccountPreference(mainActivity8, str22, (String) argument8, methodCall.a("value"));
                                result.success(accountPreference);
                                return;
                            }
                            case "privacy": {
                                String str23 = (String) methodCall.a("id");
                                // The secure flag on the window changes only when the id matches
                                // the stored account. Otherwise nothing changes, and the reply is
                                // still a success with null.
                                if (SessionAuth.isAccountMatch(mainActivity8, str23 != null ? str23 : "")) {
                                    // Only Boolean.TRUE sets FLAG_SECURE, and any other value
                                    // clears it.
                                    if (Intrinsics.areEqual(methodCall.a("secure"), Boolean.TRUE)) {
                                        mainActivity8.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                                    } else {
                                        mainActivity8.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                                    }
                                }
                                result.success(null);
                                return;
                            }
                            case "read": {
                                String str24 = (String) methodCall.a("defaultServer");
                                if (str24 == null) {
                                    str24 = "";
                                }
                                // Returns the stored session as a map, using defaultServer when it
                                // is supplied and an empty string otherwise.
                                Map map = SessionAuth.loadSession(mainActivity8, str24).toMap();
                                result.success(map);
                                return;
                            }
                            case "change": {
                                Object argument9 = methodCall.a("id");
                                argument9.getClass();
                                String str25 = (String) argument9;
                                Object argument10 = methodCall.a("server");
                                argument10.getClass();
                                String str26 = (String) argument10;
                                String str27 = (String) methodCall.a("access");
                                String str28 = (String) methodCall.a("refresh");
                                // id, server and expectedId are required, while access and refresh
                                // may be null. reset and compareRefresh count only when they are
                                // exactly Boolean.TRUE. A null result from replaceSession replies
                                // null.
                                SessionState sessionState = new SessionState(str25, str26, str27, str28);
                                Object argument11 = methodCall.a("expectedId");
                                argument11.getClass();
                                String str29 = (String) argument11;
                                Object argument12 = methodCall.a("reset");
                                Boolean bool6 = Boolean.TRUE;
                                SessionState replaceSession = SessionAuth.replaceSession(mainActivity8, str29, sessionState, Intrinsics.areEqual(argument12, bool6), Intrinsics.areEqual(methodCall.a("compareRefresh"), bool6), (String) methodCall.a("expectedRefresh"));
                                Map map2 = replaceSession != null ? replaceSession.toMap() : null;
                                result.success(map2);
                                return;
                            }
                            default:
                                break;
                        }
                    }
                    result.notImplemented();
                    return;
                } catch (Exception unused12) {
                    result.error("session", "Could not update account", null);
                    return;
                }
            }
            // Browser profile calls are handled by handleBrowserCall, which catches its own
            // exceptions.
            case 6:
                handleBrowserCall(methodCall, result);
                return;
            default: {
                MainActivity mainActivity9 = this.activity;
                // Speech playback calls go to SpeechPlayer. Any Exception, including a missing
                // required argument caught through getClass(), becomes the "audio" error.
                try {
                    String method = methodCall.a;
                    if (method != null) {
                        switch (method) {
                            case "begin": {
                                String label = (String) methodCall.a("label");
                                // The label defaults to "Spoken reply" and trackId may be null.
                                // SpeechPlayer.begin's result is sent back to the caller.
                                String begin = SpeechPlayer.begin(mainActivity9, label == null ? "Spoken reply" : label, (String) methodCall.a("trackId"));
                                result.success(begin);
                                return;
                            }
                            case "play": {
                                SpeechPlayer.dispatch(new PlaybackCommand(1));
                                result.success(null);
                                return;
                            }
                            case "seek": {
                                Object position = methodCall.a("position");
                                position.getClass();
                                // The position is read as a Number, so either an int or a long
                                // from the caller is accepted before conversion to long.
                                SpeechPlayer.seekTo(((Number) position).longValue());
                                result.success(null);
                                return;
                            }
                            case "stop": {
                                SpeechPlayer.stopTrack((String) methodCall.a("id"));
                                result.success(null);
                                return;
                            }
                            case "bytes": {
                                Object argument13 = methodCall.a("id");
                                argument13.getClass();
                                Object argument14 = methodCall.a("bytes");
                                argument14.getClass();
                                // Both the id and the byte array are required. The bytes are
                                // handed to SpeechPlayer.appendBytes for the track with that id.
                                SpeechPlayer.appendBytes((String) argument13, (byte[]) argument14);
                                result.success(null);
                                return;
                            }
                            case "pause": {
                                SpeechPlayer.pausePlayback();
                                result.success(null);
                                return;
                            }
                            case "speed": {
                                Object argument15 = methodCall.a("speed");
                                argument15.getClass();
                                // The speed is read as a Number and converted to float before
                                // being wrapped in a SpeedCommand.
                                SpeechPlayer.dispatch(new SpeedCommand(((Number) argument15).floatValue()));
                                result.success(null);
                                return;
                            }
                            case "state": {
                                // The state call returns whatever dispatching this command yields,
                                // cast to Map. The play call above dispatches a command with a
                                // different code and ignores the result.
                                Map state = (Map) SpeechPlayer.dispatch(new PlaybackCommand(0));
                                result.success(state);
                                return;
                            }
                            default:
                                break;
                        }
                    }
                    result.notImplemented();
                } catch (Exception unused13) {
                    result.error("audio", "Couldn't update audio playback", null);
                }
                return;
            }
        }
    }
}
