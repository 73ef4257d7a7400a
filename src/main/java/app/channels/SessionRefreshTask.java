/*
 * Refreshes one account's stored session off the main thread. It reads the call's id and refreshes
 * that session through SessionAuth using its stored access token, then answers back on the main
 * thread through runOnUiThread. Any exception, or any refresh status other than 200, ends as the
 * same "session" error.
 */
package app.channels;

import android.app.Activity;

import java.net.HttpURLConnection;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The "opv/session" refresh call, run on its own thread: refreshes the stored session for the
 * call's "id", then replies on the main thread with the session map or the "session" error.
 */
public final class SessionRefreshTask implements Function0<Unit> {
    private final Activity activity;
    private final g6.o_2 call;
    private final g6.q_2 result;

    /** kind is the task's variant; the session refresh is the only one (0). */
    public SessionRefreshTask(Activity activity, g6.o_2 call, g6.q_2 result, int kind) {
        this.activity = activity;
        this.call = call;
        this.result = result;
    }

    @Override
    public Unit invoke() {
        Object reply;
        try {
            String id = (String) call.a("id");
            int code = SessionAuth.refreshSession(activity, id, SessionAuth.requireSession(activity, id).accessToken);
            // The session is read again after the refresh, so the reply carries the refreshed
            // tokens rather than the ones that were sent.
            reply = code == HttpURLConnection.HTTP_OK ? SessionAuth.requireSession(activity, id).toMap() : null;
        } catch (Exception error) {
            reply = null;
        }
        // Copied into an effectively final local so the lambda can capture it, since reply is
        // assigned in more than one branch.
        Object session = reply;
        activity.runOnUiThread(() -> {
            if (session != null) result.success(session);
            else result.error("session", "Could not refresh account", null);
        });
        return Unit.INSTANCE;
    }
}
