package ai.vault.opv_app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class PilotBrowseService extends Service {
    public static volatile boolean running;

    @Override public IBinder onBind(Intent intent) { return null; }
}
