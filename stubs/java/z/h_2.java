// Stand-in for androidx.core's NotificationCompat.Action (shrunk name kept; its repository is
// not reachable here).
package z;

import android.app.PendingIntent;

public final class h_2 {
    public final int icon;
    public final CharSequence title;
    public final PendingIntent intent;

    public h_2(int icon, CharSequence title, PendingIntent intent) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
    }
}
