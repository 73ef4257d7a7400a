// Stand-in for androidx.core's ContextCompat/ActivityCompat permission calls (shrunk name kept;
// its repository is not reachable here).
package z;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public final class c_2 {
    public static int a(Context context, String permission) {
        // Unlike ContextCompat, POST_NOTIFICATIONS gets no special case before API 33.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void g(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
