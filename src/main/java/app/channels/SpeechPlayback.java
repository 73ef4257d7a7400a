/*
 * Adds no members, and the private constructor means it is never instantiated: it is only another
 * name for SpeechPlayer's statics.
 */
package app.channels;

/** The speech player under the name the hands-free service uses: the same player. */
public final class SpeechPlayback extends SpeechPlayer {
    private SpeechPlayback() {}
}
