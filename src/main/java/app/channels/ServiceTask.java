/*
 * Runs on the hands-free service's threads. The listen path holds a partial wake lock, tries to
 * load the wake model, then enters startListening. However that path ends, it marks the service
 * not running and stops it. The attach and detach kinds only set or clear
 * SpeechPlayer.attachedService.
 */
package app.channels;

import ai.vault.opv_app.NativeHandsFreeService;

import android.content.Context;
import android.os.PowerManager;

import java.util.Collections;

/**
 * Work of the hands-free service. Kind 0: the worker thread's loop. Kind 2 and 1 run on the
 * player thread: attach the service to the speech player, and detach it when it is still that
 * service, so a later service is never detached by an earlier one's destroy.
 */
public final class ServiceTask implements Runnable {
    private final NativeHandsFreeService service;
    private final int kind;

    public ServiceTask(NativeHandsFreeService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any kind other than 2 or 1 runs the listen path.
        if (kind == 2) {
            SpeechPlayer.attachedService = service;
        } else if (kind == 1) {
            // Clears the field only while it still holds this service: A's detach after B has
            // attached leaves B in place.
            if (SpeechPlayer.attachedService == service) SpeechPlayer.attachedService = null;
        } else {
            listen();
        }
    }

    private void listen() {
        try {
            // Keeps the CPU running while the screen is off; onDestroy releases it.
            PowerManager power = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            service.wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OPV:handsFree");
            // Acquired with no timeout and before the model load, so the whole listen path runs
            // under it.
            service.wakeLock.acquire();
            try {
                service.loadWakeModel();
            } catch (Throwable error) {
                // Without a model the score stays 0: the service still listens, but never wakes.
                service.logDiag("native: model load failed " + error.getClass().getSimpleName()
                        + ": " + error.getMessage());
            }
            // Once startListening returns or throws, the finally below ends the service.
            service.startListening();
        } catch (Throwable error) {
            service.logDiag("native: listen failed " + error.getClass().getSimpleName()
                    + ": " + error.getMessage());
            // String.valueOf turns a null message into "null", so the event always carries a
            // message string.
            service.postEvent("error", Collections.singletonMap("message", String.valueOf(error.getMessage())));
        } finally {
            // Always runs, so running never stays true after the listen path has ended.
            NativeHandsFreeService.running = false;
            service.stopSelf();
        }
    }
}
