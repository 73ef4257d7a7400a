/*
 * Runs as a foreground service while the phone agent works. An account-checked start intent puts
 * it in the foreground and records it as running; a stop intent or a failed start records it as
 * stopped.
 */
package ai.vault.opv_app;

import android.content.Intent;

/**
 * Keeps the phone agent in the foreground for the signed-in account. The channel reads running,
 * lastStatus and lastError for "status"; they are written on the main thread.
 */
public final class PhoneAgentService extends AccountService {
    private static final String ACTION_STOP = "ai.vault.opv_app.PhoneAgentService.STOP";
    private static final int NOTIFICATION_ID = 7201;
    public static volatile boolean running;
    public static volatile String lastStatus;
    public static volatile String lastError;

    public PhoneAgentService() {
        super("opv_phone_agent", "Phone agent");
    }

    @Override boolean isRunning() { return running; }

    @Override
    int onAccountCommand(Intent intent) {
        // Reached only after AccountService has checked the intent's account.
        if (ACTION_STOP.equals(intent.getAction())) {
            stopWork();
            return START_NOT_STICKY;
        }
        try {
            // If startForeground throws, running is never set, and the catch records the failure
            // in lastError.
            startForeground(NOTIFICATION_ID, buildNotification("Phone agent", "Running"));
            running = true;
            lastStatus = "Running";
            lastError = null;
        } catch (Throwable error) {
            // Same form as the channel's start reply: "SimpleName: message".
            String message = error.getMessage();
            // E.g. a SecurityException with no message gives "SecurityException: ".
            lastError = error.getClass().getSimpleName() + ": " + (message == null ? "" : message);
            stopWork();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Also cleared when the system destroys the service without going through stopWork.
        running = false;
        super.onDestroy();
    }

    @Override
    void stopWork() {
        running = false;
        lastStatus = "Stopped";
        stopSelf();
    }
}
