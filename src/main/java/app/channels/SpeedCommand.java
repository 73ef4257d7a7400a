/*
 * Carries one speed value so that setSpeed can run through SpeechPlayer.dispatch on the player
 * thread; it always returns null.
 */
package app.channels;

import java.util.concurrent.Callable;

/** Sets the speech player's playback speed, for dispatch. */
public final class SpeedCommand implements Callable<Object> {
    private final float speed;

    public SpeedCommand(float speed) {
        this.speed = speed;
    }

    @Override public Object call() {
        SpeechPlayer.setSpeed(speed);
        return null;
    }
}
