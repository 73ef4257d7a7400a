// Stand-in for androidx.core's ContextCompat.startForegroundService (shrunk name kept; its
// repository is not reachable here).
package a2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class e_2 {
    public static void m(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
        else context.startService(intent);
    }
}
