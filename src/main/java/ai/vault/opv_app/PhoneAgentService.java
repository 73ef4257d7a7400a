package ai.vault.opv_app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class PhoneAgentService extends Service {
    public static volatile boolean running;
    public static volatile String lastStatus;
    public static volatile String lastError;

    @Override public IBinder onBind(Intent intent) { return null; }
}
