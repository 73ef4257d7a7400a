/*
 * Keeps one current track as a temp file in the cache dir, plus a MediaPlayer built on first play.
 * All of this state changes only on one HandlerThread, which handler() creates on first use.
 * Public methods wrap their work in await: it runs inline on that thread, and from any other
 * thread it posts a FutureTask and blocks, so calls from any thread are serialized. A track is
 * begun, filled with bytes, then started; drop releases the player and deletes the file. playing()
 * is the one place that updates speaking, the echo-tail deadline and the attached service.
 */
package app.channels;

import ai.vault.opv_app.NativeHandsFreeService;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The app's one speech player, for Dart's tracks ("opv/audio") and the hands-free service's
 * utterances alike: there is a single current track, so a new one drops the old and the two never
 * play over each other. Track state is touched only on the player's own thread; callers on any
 * thread go through dispatch.
 */
public class SpeechPlayer {
    /**
     * True while a track plays; written only in playing() and volatile so other threads see the
     * latest value.
     */
    public static volatile boolean speaking;
    /**
     * An elapsedRealtime deadline, set when playback ends, before which the echo tail is ignored.
     */
    public static volatile long suppressedUntil;
    /** Set and cleared by the hands-free service on the player thread; its foreground type follows speaking. */
    public static volatile NativeHandsFreeService attachedService;

    // How long past the end of playback the mic ignores the echo tail.
    private static final long ECHO_TAIL_MS = 700L;

    /**
     * Created lazily by handler() under the class lock.
     */
    private static Handler handler;
    // The current track, on the player thread only.
    private static String trackId;
    private static String trackLabel;
    private static File trackFile;
    private static MediaPlayer player;
    /**
     * Kept across tracks: drop does not reset it, so a new track starts at the last speed set.
     */
    private static float speed = 1f;
    // The track while it plays; read by isActive from any thread.
    private static volatile String playingId;

    /**
     * Blocks until the player thread has dropped any current track and made a new empty temp file.
     * A null trackId gets a random UUID. The returned id is what appendBytes, play and stopTrack
     * must pass later.
     */
    public static String begin(Context context, String label, String trackId) {
        // Read on the caller's thread before dispatch, so the lambda captures only the File.
        File dir = context.getCacheDir();
        return (String) await(() -> {
            drop();
            SpeechPlayer.trackId = trackId != null ? trackId : UUID.randomUUID().toString();
            trackLabel = label;
            // The file is named apart from the id, which comes from Dart.
            trackFile = File.createTempFile("speech", ".audio", dir);
            return SpeechPlayer.trackId;
        });
    }

    public static void appendBytes(String id, byte[] bytes) {
        await(() -> {
            // Bytes for an id that is no longer current are silently dropped, so a late append
            // after a new begin cannot spill into the new track.
            if (id.equals(trackId)) write(bytes);
            return null;
        });
    }

    /**
     * Running inline when already on the player thread avoids a deadlock: posting a task and then
     * blocking on get from the looper's own thread would never return.
     */
    public static Object dispatch(Callable<Object> command) throws Exception {
        Handler target = handler();
        if (Looper.myLooper() == target.getLooper()) return command.call();
        FutureTask<Object> task = new FutureTask<>(command);
        target.post(task);
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Rethrows the task's own exception so callers see its real type; otherwise the cause
            // is treated as an Error, because Callable.call declares only Exception.
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw (Error) e.getCause();
        }
    }

    public static void pausePlayback() {
        await(() -> {
            // Only a playing player is paused. Player and file stay for a later resume, while
            // playing(null) clears speaking and starts the echo tail.
            if (player != null && player.isPlaying()) {
                player.pause();
                playing(null);
            }
            return null;
        });
    }

    public static void seekTo(long positionMs) {
        await(() -> {
            if (player != null) player.seekTo((int) positionMs);
            return null;
        });
    }

    /** Stops and drops track id; null means the current one. */
    public static void stopTrack(String id) {
        await(() -> {
            // An id that is no longer current is ignored, so stopping an old utterance never drops
            // a newer track.
            if (id == null || id.equals(trackId)) drop();
            return null;
        });
    }

    /** A token for a new hands-free utterance: a new current track. */
    public static String create(Context context, String label, String tag) {
        // The tag plus a random UUID makes every utterance id unique. Because this goes through
        // begin, it drops whatever track was current, a Dart track included.
        return begin(context, label, tag + "-" + UUID.randomUUID());
    }

    /** Plays bytes as token's utterance and returns once playback has started. */
    public static void play(String token, byte[] bytes) {
        await(() -> {
            if (token.equals(trackId)) {
                // The bytes reach the file before startPlayback prepares the player from it; a
                // token that is not current does nothing.
                write(bytes);
                startPlayback();
            }
            return null;
        });
    }

    public static boolean isActive(String token) {
        // Reads the volatile playingId without dispatching, so it may not yet reflect a command
        // still queued on the player thread.
        return token.equals(playingId);
    }

    public static void stop(String token) {
        stopTrack(token);
    }

    public static void post(Runnable task) {
        // Unlike dispatch, this returns at once without waiting for the task.
        handler().post(task);
    }

    /** PlaybackCommand(1): plays the current track, or resumes it. */
    static void startPlayback() throws IOException {
        // Runs on the player thread. Without a begun track there is no file to play.
        if (trackFile == null) throw new IllegalStateException("No track");
        // One player per track: drop nulls it, so later calls for the same track resume the
        // existing player instead of preparing again.
        if (player == null) {
            MediaPlayer created = new MediaPlayer();
            try {
                created.setDataSource(trackFile.getPath());
                created.prepare();
            } catch (IOException | RuntimeException e) {
                created.release();
                throw e;
            }
            created.setOnCompletionListener(done -> {
                // The identity check ignores completion from a player that has already been
                // replaced or dropped.
                if (done == player) playing(null);
            });
            player = created;
        }
        // Speed reaches a paused player only here: a non-zero speed set while paused would resume.
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        player.start();
        playing(trackId);
    }

    /** PlaybackCommand(0). */
    static Map<String, Object> state() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("id", trackId);
        state.put("label", trackLabel);
        state.put("playing", playingId != null);
        // Position and duration read 0 when there is no player, for example after begin but before
        // the first play.
        state.put("position", player != null ? player.getCurrentPosition() : 0);
        state.put("duration", player != null ? player.getDuration() : 0);
        state.put("speed", (double) speed);
        return state;
    }

    /** SpeedCommand. */
    static void setSpeed(float value) {
        // Stored first so the next startPlayback uses it; only a player that is already playing
        // gets the new speed now.
        speed = value;
        if (player != null && player.isPlaying()) player.setPlaybackParams(new PlaybackParams().setSpeed(value));
    }

    /**
     * synchronized so that two threads racing on first use cannot start two HandlerThreads.
     */
    private static synchronized Handler handler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("opv-speech");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /** dispatch for callers that declare no checked exceptions. */
    private static Object await(Callable<Object> command) {
        // RuntimeExceptions pass through unchanged; checked exceptions are wrapped in
        // IllegalStateException.
        try {
            return dispatch(command);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(byte[] bytes) throws IOException {
        // The second argument opens the file in append mode, so repeated writes build the track up
        // in call order.
        try (FileOutputStream out = new FileOutputStream(trackFile, true)) {
            out.write(bytes);
        }
    }

    private static void drop() {
        // The native player is released first, then the file is deleted and the track fields are
        // cleared so old ids no longer match; playing(null) comes last to clear speaking.
        if (player != null) player.release();
        player = null;
        if (trackFile != null) trackFile.delete();
        trackFile = null;
        trackId = null;
        trackLabel = null;
        playing(null);
    }

    /**
     * Every start and end of playback comes here: speaking follows it, the mic ignores the echo
     * tail after it, and the hands-free service's foreground type is recomputed.
     */
    private static void playing(String id) {
        playingId = id;
        boolean now = id != null;
        // Only a change of state goes further, so repeated pauses or drops neither move the echo
        // deadline nor notify the service again.
        if (speaking == now) return;
        speaking = now;
        // Example: playback that ends at elapsedRealtime 50_000 sets suppressedUntil to 50_700.
        if (!now) suppressedUntil = SystemClock.elapsedRealtime() + ECHO_TAIL_MS;
        // Read once into a local, because the service can set or clear the field from another
        // thread between the check and the call.
        NativeHandsFreeService service = attachedService;
        if (service != null) service.startForegroundNotification();
    }
}
