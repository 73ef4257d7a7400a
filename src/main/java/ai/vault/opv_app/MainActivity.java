/*
 * Hosts the Flutter engine and wires the native side into it. configureFlutterEngine first
 * installs the crash handler. It then binds one MethodChannelRouter per channel name, passing that
 * name's index, publishes the event bridge through a static field on NativeHandsFreeService, and
 * adds the push plugin. cleanUpFlutterEngine withdraws that field. The permission callback
 * finishes a notifications request by opening battery-optimization settings.
 */
package ai.vault.opv_app;

import android.content.Intent;

import app.channels.MethodChannelRouter;

import bridge.EventBridge;

import flutter.FlutterActivity;
import flutter.Messenger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import kotlin.Lazy;
import kotlin.LazyKt;

import push.PushNotifications;

/**
 * The app's start: registers the method channels, the hands-free events bridge and the push
 * plugin on the engine, and keeps the crash log that "opv/crash" hands to Dart.
 */
public final class MainActivity extends FlutterActivity {
    /** Channel names by MethodChannelRouter's channel number. */
    private static final String[] CHANNELS = {
            "opv/crash", "opv/native_hands_free", "opv/phone_agent", "opv/pilot_browse",
            "opv/adb", "opv/session", "opv/browser", "opv/audio"};
    /**
     * The request code onRequestPermissionsResult acts on; results for other codes are ignored
     * there.
     */
    public static final int NOTIFICATIONS_REQUEST = 4321;

    /**
     * Lazy because getFilesDir needs the activity's context, which is not yet attached while
     * fields are initialized; the path is resolved on first use.
     */
    public final Lazy<File> crashLog = LazyKt.lazy(() -> new File(getFilesDir(), "opv_crash.log"));
    /**
     * Cleared on the first matching result, so settings open at most once per request.
     */
    public boolean notificationsPending;
    /**
     * Kept so cleanUpFlutterEngine can tell whether the static field still holds this activity's
     * bridge.
     */
    private EventBridge eventBridge;

    @Override
    public void configureFlutterEngine(Messenger messenger) {
        // Installed before the channels are registered, so a crash during registration is logged.
        installCrashHandler();
        for (int channel = 0; channel < CHANNELS.length; channel++) {
            // The router's number is the index into CHANNELS: index 5 makes the router for
            // "opv/session", so reordering the array remaps every handler.
            new g6.r_2(messenger, CHANNELS[channel]).b(new MethodChannelRouter(this, channel));
        }
        eventBridge = new EventBridge(messenger);
        // Static, so the service, which holds no reference to the activity, reads the bridge from
        // here.
        NativeHandsFreeService.eventBridge = eventBridge;
        addPlugin(new PushNotifications());
    }

    @Override
    public void cleanUpFlutterEngine(Messenger messenger) {
        // Cleared only if it is still ours: a newer activity may have replaced it, and clearing
        // that would cut its service off.
        if (NativeHandsFreeService.eventBridge == eventBridge) NativeHandsFreeService.eventBridge = null;
    }

    /**
     * Writes an uncaught crash into crashLog, then hands it on to the previous handler. A newer
     * activity's handler takes the place of an older one's rather than chaining behind it.
     */
    private void installCrashHandler() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Activity A installs W1 over handler H. When B starts it finds W1, takes H back out of it
        // and installs W2 over H. A crash is then written once and H runs once, instead of passing
        // through W2 and then W1.
        if (previous instanceof CrashWriter) previous = ((CrashWriter) previous).previous;
        Thread.setDefaultUncaughtExceptionHandler(new CrashWriter(crashLog, previous));
    }

    private static final class CrashWriter implements Thread.UncaughtExceptionHandler {
        private final Lazy<File> log;
        private final Thread.UncaughtExceptionHandler previous;

        CrashWriter(Lazy<File> log, Thread.UncaughtExceptionHandler previous) {
            this.log = log;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            // FileOutputStream overwrites, so the log holds only the latest crash; autoflush is
            // on.
            try (PrintStream out = new PrintStream(new FileOutputStream(log.getValue()), true, "UTF-8")) {
                out.println("Thread " + thread.getName());
                error.printStackTrace(out);
            } catch (Throwable ignored) {
            }
            // A failure while writing the log is swallowed above so the previous handler still
            // runs; when there is none, nothing follows the write.
            if (previous != null) previous.uncaughtException(thread, error);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores other request codes and any result after the first.
        if (requestCode != NOTIFICATIONS_REQUEST || !notificationsPending) return;
        notificationsPending = false;
        // As prepareBackground does below API 33: battery-optimization settings, else settings.
        try {
            startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        } catch (Throwable unused) {
            startActivity(new Intent("android.settings.SETTINGS"));
        }
    }
}
