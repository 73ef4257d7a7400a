/*
 * Blocks its thread for durationMs, then stops the tone and releases the ToneGenerator, so the
 * generator is freed only after the tone's time has passed.
 */
package app.channels;

import android.media.ToneGenerator;

/** Waits out a tone's duration, then stops and releases its generator. */
public final class ToneStopper implements Runnable {
    private final int durationMs;
    private final ToneGenerator generator;

    public ToneStopper(int durationMs, ToneGenerator generator) {
        this.durationMs = durationMs;
        this.generator = generator;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(durationMs);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        generator.stopTone();
        generator.release();
    }
}
