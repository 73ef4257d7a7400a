/*
 * Posts update notifications for pushed payloads that belong to the signed-in session, and hands a
 * tapped notification's payload back to the app. A payload is accepted only when its protocol is
 * "2" and its binding and recipient ids match the session stored in shared preferences, where the
 * recipient id is the "sub" claim read from the access token's second dot-separated part.
 * showNotification skips event ids found in a stored list of recent ids, and puts the payload on
 * the launch intent so that a(Intent) can keep it in pendingTap for a later "takeTap" call.
 * Instance and static methods all synchronize on one static lock around pendingTap, the seen list
 * and session reads.
 */
package push;

import ai.vault.opv_app.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import app.channels.UpdatesChannel;

import c6.c_2;

import d6.b;

import g6.o_2;
import g6.p_2;
import g6.q_2;
import g6.r_2;
import g6.u_2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import p.f3_2;

public final class PushNotifications
    implements c_2, d6.a_2, p_2, u_2 {
  /**
   * Static so that the static clearNotifications and the instance handlers synchronize on the same
   * monitor.
   */
  public static final Object lock = new Object();
  /**
   * Preference key for a JSON array of recently shown event ids, trimmed to at most 32 entries.
   */
  private static final String seenKey = "opv_push_seen";
  /**
   * Payload of the last accepted tap, held until "takeTap" reads it or clearNotifications resets
   * it.
   */
  public static JSONObject pendingTap;
  public Context context;
  public r_2 channel;
  public b activityBinding;

  @Override
  public void onAttachedToEngine(c6.b binding) {
    context = binding.a;
    channel = new r_2(binding.c, "opv/push");
    channel.b(this);
  }

  @Override
  public void onDetachedFromEngine(c6.b binding) {
    channel.b(null);
  }

  @Override
  public void onAttachedToActivity(b binding) {
    activityBinding = binding;
    ((f3_2) binding).e.add(this);
    // The intent that started the activity is checked as well, so a tap that launched the app is
    // still picked up.
    a(((f3_2) binding).a.getIntent());
  }

  @Override
  public void onDetachedFromActivity() {
    if (activityBinding != null) ((f3_2) activityBinding).e.remove(this);
    activityBinding = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(b binding) {
    // Reattaching reruns the intent check, but the payload extra was removed the first time, so
    // the same tap is not reported twice.
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity();
  }

  @Override
  public boolean a(Intent intent) {
    // Returns true whenever the extra is present, even when the payload fails to parse or
    // validate, so the intent counts as handled.
    String data = intent.getStringExtra("opv_push_payload");
    if (data == null) return false;
    intent.removeExtra("opv_push_payload");
    synchronized (lock) {
      try {
        JSONObject payload = new JSONObject(data);
        // requireCurrent is false, so an expired notification can still be opened, but only while
        // the same session and recipient are signed in.
        if (isPayloadValid(context, payload, false)) {
          pendingTap = payload;
          channel.a("tap", payloadMap(payload), null);
        }
      } catch (Exception ignored) {
      }
    }
    return true;
  }

  @Override
  public void onMethodCall(o_2 call, q_2 result) {
    try {
      // "show" runs before the session-id check; showNotification validates the payload against
      // the session itself.
      if ("show".equals(call.a)) {
        result.success(showNotification(new JSONObject((Map) call.b)));
        return;
      }
      synchronized (lock) {
        JSONObject session = loadSession(context);
        // Every other call must carry the stored session's id. A mismatch, or no signed-in
        // session, throws and falls through to the generic error below.
        if (!session.getString("id").equals(call.a("session_id"))) {
          throw new IllegalStateException("Account changed");
        }
        switch (call.a) {
          case "state":
            Map<String, Object> state = new HashMap<>();
            NotificationManager manager = getNotificationManager();
            // Enabled means app notifications are on and, on Android O and later, the updates
            // channel is not muted. getNotificationManager creates the channel first, so the
            // lookup finds it.
            state.put(
                "enabled",
                manager.areNotificationsEnabled()
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        || UpdatesChannel.get(manager).getImportance() != NotificationManager.IMPORTANCE_NONE));
            state.put("time_zone", TimeZone.getDefault().getID());
            state.put("previews", getPrefs(context).getBoolean(previewsKey(session), false));
            state.put("recipient_id", getRecipientId(session));
            int active = 0;
            // Only notifications tagged "opv_updates" are counted; those tagged
            // "FCM-Notification:" are not.
            for (StatusBarNotification item : getNotificationManager().getActiveNotifications()) {
              if ("opv_updates".equals(item.getTag())) active += 1;
            }
            state.put("active_count", active);
            result.success(state);
            break;
          case "settings":
            Intent intent =
                new Intent(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        : Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // On O and later the app's notification settings screen takes the package as an extra;
            // older versions open the app details screen through a "package:" URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else {
              intent.setData(Uri.parse("package:" + context.getPackageName()));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            result.success(null);
            break;
          case "previews":
            // Replies with commit()'s result, so the caller learns whether the per-server,
            // per-recipient flag was written.
            result.success(
                getPrefs(context)
                    .edit()
                    .putBoolean(
                        previewsKey(session), Boolean.TRUE.equals(call.a("enabled")))
                    .commit());
            break;
          case "takeTap":
            // The tap is handed out once and checked again, so a tap left over from another
            // account yields null.
            JSONObject tap = pendingTap;
            pendingTap = null;
            result.success(
                tap == null || !isPayloadValid(context, tap, false) ? null : payloadMap(tap));
            break;
          default:
            result.notImplemented();
        }
      }
    } catch (Exception ignored) {
      // Any failure, including an account change, gives the same "push" error.
      result.error("push", "Notification settings are unavailable for this login", null);
    }
  }

  /**
   * Returns the stored session only when "access" is present and non-empty; otherwise it throws,
   * which callers treat as signed out.
   */
  public static JSONObject loadSession(Context context) throws JSONException {
    String raw = getPrefs(context).getString("flutter.opv_session_state", null);
    if (raw != null) {
      JSONObject json = new JSONObject(raw);
      if (!json.isNull("access") && !json.optString("access").isEmpty()) return json;
    }
    throw new IllegalStateException("Sign in first");
  }

  public static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
  }

  public NotificationManager getNotificationManager() {
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && UpdatesChannel.get(manager) == null) {
      NotificationChannel channel = UpdatesChannel.create();
      UpdatesChannel.describe(channel);
      UpdatesChannel.lockScreenPrivate(channel);
      manager.createNotificationChannel(channel);
    }
    return manager;
  }

  public boolean showNotification(JSONObject payload)
      throws NoSuchAlgorithmException, JSONException {
    synchronized (lock) {
      // requireCurrent is true here: expires_at must lie between now and ten minutes from now.
      if (!isPayloadValid(context, payload, true)) return false;
      // Silent payloads count as handled without showing anything or recording their event id.
      if ("1".equals(payload.optString("silent"))) return true;
      NotificationManager manager = getNotificationManager();
      boolean authorized =
          manager.areNotificationsEnabled()
              && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                  || UpdatesChannel.get(manager).getImportance() != NotificationManager.IMPORTANCE_NONE);
      if (!authorized) return false;
      String eventId = payload.optString("event_id");
      // The event id keys deduplication, the PendingIntent request code and the notification id,
      // so it is required.
      if (eventId.isEmpty()) return false;
      JSONArray seen = new JSONArray(getPrefs(context).getString(seenKey, "[]"));
      // An event that was already shown returns true so that it is not posted twice.
      for (int i = 0; i < seen.length(); i++) if (eventId.equals(seen.getString(i))) return true;
      Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      if (launch == null) return false;
      launch.addFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      launch.putExtra("opv_push_payload", payload.toString());
      // Using the event id's hash as the request code gives each event its own PendingIntent;
      // FLAG_UPDATE_CURRENT replaces the extras if two hashes collide.
      PendingIntent content =
          PendingIntent.getActivity(
              context,
              eventId.hashCode(),
              launch,
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      String title = "Personal Ops Vault";
      String body = "You have an update. Open OPV to view it.";
      boolean previews = getPrefs(context).getBoolean(previewsKey(loadSession(context)), false);
      @SuppressWarnings("deprecation")
      Notification.Builder neutral =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
              ? UpdatesChannel.newBuilder(context)
              : new Notification.Builder(context);
      neutral
          .setSmallIcon(R.drawable.opv_notification)
          .setContentTitle(title)
          .setContentText(body);
      // Payload text is used only when previews are on; a missing title or body keeps the fixed
      // text.
      if (previews) {
        title = payload.optString("title", title);
        body = payload.optString("body", body);
      }
      // Caps the length shown, e.g. a 500-character body is cut to its first 400 characters.
      if (title.length() > 160) title = title.substring(0, 160);
      if (body.length() > 400) body = body.substring(0, 400);
      @SuppressWarnings("deprecation")
      Notification.Builder builder =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
              ? UpdatesChannel.newBuilder(context)
              : new Notification.Builder(context);
      builder
          .setSmallIcon(R.drawable.opv_notification)
          .setContentTitle(title)
          .setContentText(body)
          .setStyle(new Notification.BigTextStyle().bigText(body))
          .setContentIntent(content)
          .setAutoCancel(true)
          .setCategory(Notification.CATEGORY_MESSAGE)
          .setVisibility(Notification.VISIBILITY_PRIVATE)
          .setPublicVersion(neutral.build());
      // Before O there are no channels, so sound, vibration and lights defaults are set on the
      // notification itself.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        builder.setDefaults(Notification.DEFAULT_ALL);
      }
      // All updates share one tag so clearNotifications can find and cancel them.
      manager.notify("opv_updates", eventId.hashCode(), builder.build());
      JSONArray updated = new JSONArray();
      // Keeps the newest 31 ids before the new one is appended. With 32 stored, copying starts at
      // index 1, so the list stays at 32.
      for (int i = Math.max(0, seen.length() - 31); i < seen.length(); i++) {
        updated.put(seen.getString(i));
      }
      updated.put(eventId);
      getPrefs(context).edit().putString(seenKey, updated.toString()).apply();
      return true;
    }
  }

  @SuppressWarnings("deprecation")
  public static void clearNotifications(Context context) {
    synchronized (lock) {
      pendingTap = null;
      NotificationManager manager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      for (StatusBarNotification active : manager.getActiveNotifications()) {
        String tag = active.getTag();
        if ("opv_updates".equals(tag) || (tag != null && tag.startsWith("FCM-Notification:"))) {
          manager.cancel(tag, active.getId());
        }
      }
      context
          .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
          .edit()
          .remove(seenKey)
          .apply();
    }
  }

  public static boolean isPayloadValid(Context context, JSONObject payload, boolean requireCurrent) {
    try {
      JSONObject session = loadSession(context);
      if (!"2".equals(payload.optString("protocol"))
          || !session.getString("id").equals(payload.optString("binding_id"))
          || !getRecipientId(session).equals(payload.optString("recipient_id"))) return false;
      // A missing expires_at reads as 0, which fails whenever requireCurrent is set.
      long expires = payload.optLong("expires_at", 0);
      return !requireCurrent
          || (expires >= System.currentTimeMillis()
              && expires <= System.currentTimeMillis() + 10 * 60 * 1000L);
    } catch (Exception ignored) {
      return false;
    }
  }

  public static String getRecipientId(JSONObject session) throws JSONException {
    // The second dot-separated part is decoded as URL-safe Base64 JSON; a token with fewer than
    // two parts is rejected.
    String[] parts = session.getString("access").split("\\.");
    if (parts.length < 2) {
      throw new IllegalStateException("Invalid session");
    }
    return new JSONObject(
            new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8))
        .getString("sub");
  }

  /**
   * Hex SHA-256 of "server|recipient", so each server and recipient pair has its own previews flag
   * under a 64-character hex suffix.
   */
  public static String previewsKey(JSONObject session) throws NoSuchAlgorithmException, JSONException {
    String scope = session.getString("server") + "|" + getRecipientId(session);
    byte[] digest =
        MessageDigest.getInstance("SHA-256").digest(scope.getBytes(StandardCharsets.UTF_8));
    StringBuilder key = new StringBuilder("opv_push_previews_");
    for (byte value : digest) key.append(String.format("%02x", value));
    return key.toString();
  }

  /**
   * Every value is turned into a string with optString, so numbers become text and nested objects
   * become their JSON text.
   */
  private Map<String, Object> payloadMap(JSONObject payload) {
    Map<String, Object> values = new HashMap<>();
    for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
      String key = keys.next();
      values.put(key, payload.optString(key));
    }
    return values;
  }
}
