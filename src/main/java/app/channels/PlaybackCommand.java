/*
 * Wraps one SpeechPlayer call so it can run wherever a Callable is expected.
 */
package app.channels;

import java.util.concurrent.Callable;

/** A speech player command for dispatch: 1 plays (or resumes) the current track, 0 reads its state. */
public final class PlaybackCommand implements Callable<Object> {
    private final int kind;

    public PlaybackCommand(int kind) {
        this.kind = kind;
    }

    @Override public Object call() throws Exception {
        // Every kind other than 1 reads the state; starting playback returns null.
        if (kind == 1) {
            SpeechPlayer.startPlayback();
            return null;
        }
        return SpeechPlayer.state();
    }
}
