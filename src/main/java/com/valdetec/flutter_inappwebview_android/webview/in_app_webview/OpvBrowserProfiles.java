package com.valdetec.flutter_inappwebview_android.webview.in_app_webview;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import o1.d_2;
import o1.w_2;

import org.chromium.support_lib_boundary.ProfileBoundaryInterface;
import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;

import p1.a0_2;
import p1.v_2;

// Counts the WebViews attached to each browser profile. A private profile is deleted once no view
// or pin holds it; when deletion fails, its browsing data is cleared instead.
public final class OpvBrowserProfiles {
  private static final Map<String, Integer> live = new HashMap<>();
  private static final Set<String> pinned = new HashSet<>();
  private static final Set<String> cleared = new HashSet<>();
  private static final Set<String> clearing = new HashSet<>();
  private static boolean prepared;

  private OpvBrowserProfiles() {}

  public static void attach(WebView view, String profile) {
    // Only "Default" or opv_account_/opv_private_ names followed by lowercase hex and underscores
    // are accepted; a null profile throws here.
    if (!"Default".equals(profile) && !profile.matches("opv_(account|private)_[a-f0-9_]+")) {
      throw new IllegalArgumentException("Invalid OPV browser profile");
    }
    if (!prepare()) {
      throw new IllegalStateException("Update Android System WebView to use secure browser profiles");
    }
    if (!"Default".equals(profile)) {
      if (!v_2.P.b()) throw v_2.a();
      w_2.e(view).a.setProfile(profile);
      // setProfile makes a deleted profile again, so it is no longer cleared.
      cleared.remove(profile);
    }
    // The count is raised only after the profile was applied, so a rejected attach is never
    // counted; "Default" is counted too.
    live.put(profile, live.getOrDefault(profile, 0) + 1);
  }

  public static boolean prepare() {
    if (!d_2.b("MULTI_PROFILE")) return false;
    // The sweep runs once per process: private profiles left over that no view holds are removed.
    if (!prepared) {
      prepared = true;
      for (String profile : a0_2.g().b()) {
        if (profile.startsWith("opv_private_") && !live.containsKey(profile)) removePrivate(profile);
      }
    }
    return true;
  }

  public static void release(String profile) {
    // Releasing an unknown or already released profile gives zero or less and removes it, so the
    // count never goes negative.
    int count = live.getOrDefault(profile, 0) - 1;
    if (count > 0) live.put(profile, count);
    else {
      live.remove(profile);
      if (profile.startsWith("opv_private_")) removePrivate(profile);
    }
  }

  public static void pin(String profile) {
    pinned.add(profile);
    // A pinned profile may be made again once used, so a deleted one is no longer cleared.
    cleared.remove(profile);
  }

  public static void unpin(String profile) {
    pinned.remove(profile);
    // Only private profiles are removed; "Default" and account profiles stay.
    if (profile.startsWith("opv_private_")) removePrivate(profile);
  }

  public static void markCleared(String profile) {
    forgetPrivate(profile);
  }

  public static boolean cleanupPending(String profile) {
    // Pending until it is deleted or its clear completes; a clear still running counts as pending.
    return !pinned.contains(profile) && !cleared.contains(profile);
  }

  public static int liveViews(String profile) {
    return live.getOrDefault(profile, 0);
  }

  private static void removePrivate(String profile) {
    // Any live view, pin, earlier deletion or clear in progress blocks removal, so repeated calls
    // do nothing.
    if (live.containsKey(profile) || pinned.contains(profile) || cleared.contains(profile)
        || clearing.contains(profile)) return;
    try {
      a0_2 store = a0_2.g();
      if (!v_2.P.b()) throw v_2.a();
      ((ProfileStoreBoundaryInterface) store.b_2).deleteProfile(profile);
      cleared.add(profile);
    } catch (IllegalStateException ignored) {
      // Deletion failed: clear the profile's browsing data instead.
      if (d_2.b("DELETE_BROWSING_DATA")) {
        // Marked before the asynchronous clear starts, so a second call cannot start another
        // clear.
        clearing.add(profile);
        a0_2 webProfile = a0_2.g().h(profile);
        if (!v_2.P.b()) throw v_2.a();
        d_2.a(((ProfileBoundaryInterface) webProfile.b_2).getWebStorage(), data -> forgetPrivate(profile));
      }
    }
  }

  private static void forgetPrivate(String profile) {
    clearing.remove(profile);
    cleared.add(profile);
  }
}
