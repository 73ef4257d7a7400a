/*
 * Static helpers for the hands-free service's API 26 notification and vibration calls. There are
 * two channels: a low-importance standby channel and a high-importance session channel. Each is
 * created by one call and configured by separate ones, so a caller makes a channel and then
 * applies its description and the sound, badge and lock-screen setters it needs. prepare does
 * nothing. The vibration helpers return a 60 ms one-shot at default amplitude, or a waveform from
 * a pattern the caller gives.
 */
package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Notification;
import android.os.VibrationEffect;

/** The API 26 calls of the hands-free service, outlined: its notification channels and vibrations. */
public final class ChannelSetup {
    private ChannelSetup() {}

    /** Nothing to set up before a channel is made on this API level. */
    public static void prepare() {}

    public static NotificationChannel createQuietChannel() {
        return new NotificationChannel("opv_hands_free_quiet", "Hands-free standby", NotificationManager.IMPORTANCE_LOW);
    }

    public static void applyQuiet(NotificationChannel channel) {
        channel.setDescription("Shown while Hey OPV listens for the wake phrase");
    }

    public static NotificationChannel createSession() {
        return new NotificationChannel("opv_hands_free_session", "Hands-free session", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void applySession(NotificationChannel channel) {
        channel.setDescription("What Hey OPV is doing during a command");
    }

    public static void disableSound(NotificationChannel channel) {
        // A null sound with null audio attributes makes the channel silent.
        channel.setSound(null, null);
    }

    public static void setSessionSound(NotificationChannel channel) {
        // Unlike disableSound, this also turns vibration off, so the session channel neither
        // sounds nor vibrates despite its high importance.
        channel.setSound(null, null);
        channel.enableVibration(false);
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void lockScreenPrivate(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }

    public static VibrationEffect vibrationEffect() {
        return VibrationEffect.createOneShot(60L, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static VibrationEffect waveformEffect(long[] pattern) {
        // A repeat index of -1 plays the pattern once, without looping.
        return VibrationEffect.createWaveform(pattern, -1);
    }
}
