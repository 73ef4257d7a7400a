/*
 * Keeps the signed-in session and the account checks that every service and channel uses.
 * loadSession and replaceSession share the class lock, so a read never sees half of a write, and
 * replaceSession is the compare-and-set every write goes through. refreshSession serializes token
 * refreshes on a separate lock. The rest are helpers tied to the same account check: account-only
 * preference writes, API connections with the bearer token and intent checks for services, plus
 * JWT subject parsing, the unlock PIN and a keystore AES key.
 */
package app.channels;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Objects;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import kotlin.io.ByteStreamsKt;

import org.json.JSONException;
import org.json.JSONObject;

import push.PushNotifications;

/**
 * The signed-in session, stored where the Dart side keeps it: FlutterSharedPreferences,
 * "flutter.opv_session_state", JSON {"id","server","access","refresh"}. Every check that work
 * still belongs to the signed-in account goes through here.
 */
public final class SessionAuth {
    private static final String PREFS = "FlutterSharedPreferences";
    private static final String SESSION_KEY = "flutter.opv_session_state";
    private static final String KEY_ALIAS = "opv_user_auth_key";
    /**
     * Separate from the class lock that the static synchronized methods take, so a refresh in
     * flight never blocks loadSession or replaceSession.
     */
    private static final Object REFRESH_LOCK = new Object();

    private SessionAuth() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored session, or an empty one (id "", defaultServer, no tokens). */
    public static synchronized SessionState loadSession(Context context, String defaultServer) {
        String raw = prefs(context).getString(SESSION_KEY, null);
        if (raw != null) {
            try {
                JSONObject json = new JSONObject(raw);
                // A missing or JSON-null access or refresh token becomes null, a missing server
                // takes defaultServer, and unreadable JSON falls through to the empty session.
                return new SessionState(json.optString("id", ""), json.optString("server", defaultServer),
                        json.isNull("access") ? null : json.optString("access"),
                        json.isNull("refresh") ? null : json.optString("refresh"));
            } catch (JSONException ignored) {
            }
        }
        return new SessionState("", defaultServer, null, null);
    }

    /**
     * A null or empty id never matches. E.g. stored "session-1" and id "session-1" gives true.
     */
    public static boolean isAccountMatch(Context context, String id) {
        return id != null && !id.isEmpty() && id.equals(loadSession(context, "").id);
    }

    /**
     * Throws IllegalStateException("Account changed") on any mismatch.
     */
    public static void checkAccount(Context context, String id) {
        if (!isAccountMatch(context, id)) throw new IllegalStateException("Account changed");
    }

    /**
     * Also requires a non-blank access token, so an account stored without one counts as invalid.
     */
    public static boolean isSessionValid(Context context, String id) {
        String access = loadSession(context, "").accessToken;
        return isAccountMatch(context, id) && access != null && !access.isBlank();
    }

    /**
     * Throws as checkAccount does; otherwise returns the stored session.
     */
    public static SessionState requireSession(Context context, String id) {
        checkAccount(context, id);
        return loadSession(context, "");
    }

    /**
     * Compare-and-set: unless reset, the stored id must be expectedId; with compareRefresh the
     * stored refresh token must be expectedRefresh. Null when a check fails. A change of account
     * clears the account's notifications.
     */
    public static synchronized SessionState replaceSession(Context context, String expectedId, SessionState state,
            boolean reset, boolean compareRefresh, String expectedRefresh) {
        SessionState current = loadSession(context, "");
        // E.g. with stored id "a": expectedId "a" and a state with id "b" writes and clears
        // notifications, while expectedId "c" returns null and writes nothing unless reset is set.
        if (!reset && !current.id.equals(expectedId)) return null;
        if (compareRefresh && !Objects.equals(current.refreshToken, expectedRefresh)) return null;
        // commit writes synchronously, so a loadSession right afterwards sees the new session.
        prefs(context).edit().putString(SESSION_KEY, new JSONObject(state.toMap()).toString()).commit();
        // Notifications are kept when only the same account's tokens are replaced, as a refresh
        // does.
        if (reset || !current.id.equals(state.id)) PushNotifications.clearNotifications(context);
        return state;
    }

    /** Writes "flutter." + key for the signed-in id only, as the value's type; null removes it. */
    public static Boolean setAccountPreference(Context context, String id, String key, Object value) {
        // Returns false without writing when the id is not the signed-in one.
        if (!isAccountMatch(context, id)) return false;
        SharedPreferences.Editor editor = prefs(context).edit();
        String name = "flutter." + key;
        // Integer and Long are both stored as long (3 becomes 3L), and Double is narrowed to
        // float. Any other type throws IllegalArgumentException before anything is committed.
        if (value == null) editor.remove(name);
        else if (value instanceof Boolean) editor.putBoolean(name, (Boolean) value);
        else if (value instanceof String) editor.putString(name, (String) value);
        else if (value instanceof Integer || value instanceof Long) editor.putLong(name, ((Number) value).longValue());
        else if (value instanceof Double) editor.putFloat(name, ((Double) value).floatValue());
        else throw new IllegalArgumentException("Unsupported preference value");
        // Returns commit's result, which is false if the write failed.
        return editor.commit();
    }

    /** The "sub" of a JWT's payload, or null when the token doesn't parse. */
    public static String extractSubject(String jwt) {
        try {
            // A token with no second part throws on parts[1]; that, like bad Base64 or bad JSON,
            // ends in null, and so does a payload without "sub".
            String[] parts = jwt.split("\\.");
            // JWT parts are base64url without padding, hence these flags.
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8)).optString("sub", null);
        } catch (Exception error) {
            return null;
        }
    }

    /** A connection to the session's server with its bearer token, for the signed-in id only. */
    public static HttpURLConnection openApiConnection(Context context, String id, String method, String path,
            String contentType) {
        // Throws IllegalStateException when the id is no longer the signed-in one, and nothing is
        // opened then.
        SessionState session = requireSession(context, id);
        try {
            // The path is appended as it is ("v1/...", no leading slash), so the stored server has
            // to end with '/'. openConnection does not connect yet; the caller sends the request.
            HttpURLConnection connection = (HttpURLConnection) new URL(session.server + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + session.accessToken);
            if (contentType != null) connection.setRequestProperty("Content-Type", contentType);
            return connection;
        } catch (IOException error) {
            // Wrapped in an unchecked exception so callers need no throws clause.
            throw new UncheckedIOException(error);
        }
    }

    /**
     * Trades the refresh token for new tokens after `token` was refused. When the stored access
     * token is no longer `token`, another caller refreshed meanwhile: 200 without a request. A null
     * token (the caller could not tell which one it sent) counts as the stored one.
     */
    public static int refreshSession(Context context, String id, String token) throws IOException, JSONException {
        // One refresh at a time, without holding the session lock during the request.
        synchronized (REFRESH_LOCK) {
            // E.g. callers A and B both got a refusal for token T. A takes the lock first and
            // stores T2; B then finds T2 stored rather than T and gets 200 with no request.
            return refresh(context, id, token);
        }
    }

    private static int refresh(Context context, String id, String token) throws IOException, JSONException {
        // Throws if the account changed while this caller waited for the lock.
        SessionState session = requireSession(context, id);
        if (token != null && !Objects.equals(session.accessToken, token)) return HttpURLConnection.HTTP_OK;
        HttpURLConnection connection = (HttpURLConnection) new URL(session.server + "v1/auth/refresh").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Output must be enabled before getOutputStream; the body is {"refresh": the stored
            // refresh token}.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("refresh", session.refreshToken).toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any code other than 200 is returned as it is and leaves the session untouched.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // getString throws JSONException when access or refresh is missing, before
                // anything is stored.
                JSONObject tokens = new JSONObject(readAll(connection.getInputStream()));
                // A compare-and-set on both the id and the refresh token read above. If the user
                // signed out or the refresh token changed meanwhile, these tokens are dropped and
                // the returned code is still 200.
                replaceSession(context, id, new SessionState(id, session.server, tokens.getString("access"),
                        tokens.getString("refresh")), false, true, session.refreshToken);
            }
            return code;
        } finally {
            // Disconnects on every path, exceptions included.
            connection.disconnect();
        }
    }

    /**
     * Closes the stream when done; the body is decoded as UTF-8.
     */
    private static String readAll(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteStreamsKt.copyTo(in, out, 8192);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** True when the intent is for sessionId and that account is still signed in: act on it. */
    public static boolean isIntentForAccount(Service service, String sessionId, String tag, Intent intent) {
        // The intent's "session_id" extra must equal sessionId, and that id must still be signed
        // in; a null intent or a null sessionId is refused.
        return intent != null && sessionId != null && sessionId.equals(intent.getStringExtra("session_id"))
                && isAccountMatch(service, sessionId);
    }

    /**
     * Null removes the PIN; apply writes in the background.
     */
    public static void saveUnlockPin(Context context, String pin) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (pin == null) editor.remove("flutter.opv_unlock_pin");
        else editor.putString("flutter.opv_unlock_pin", pin);
        editor.apply();
    }

    /** The AES key (AES/GCM/NoPadding) kept in the AndroidKeyStore, made on first use. */
    public static synchronized SecretKey getUserAuthKey() throws KeyStoreException, CertificateException, IOException,
            NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchProviderException,
            InvalidAlgorithmParameterException {
        // The AndroidKeyStore must be loaded, with null, before its entries can be read.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        KeyStore.Entry entry = store.getEntry(KEY_ALIAS, null);
        // An existing key under the alias is reused, so data encrypted earlier can still be
        // decrypted.
        if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // A 256-bit key for GCM with no padding, usable to encrypt and decrypt. The method is
        // synchronized so that two first calls cannot both generate a key.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
