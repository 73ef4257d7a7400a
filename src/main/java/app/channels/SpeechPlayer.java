package app.channels;

import android.content.Context;

import java.util.concurrent.Callable;

public class SpeechPlayer {
    public static volatile boolean speaking;
    public static volatile long suppressedUntil;

    public static String begin(Context context, String label, String trackId) { throw new UnsupportedOperationException("TODO"); }
    public static void appendBytes(String id, byte[] bytes) { throw new UnsupportedOperationException("TODO"); }
    public static Object dispatch(Callable<Object> command) throws Exception { throw new UnsupportedOperationException("TODO"); }
    public static void pausePlayback() { throw new UnsupportedOperationException("TODO"); }
    public static void seekTo(long positionMs) { throw new UnsupportedOperationException("TODO"); }
    public static void stopTrack(String id) { throw new UnsupportedOperationException("TODO"); }
    public static String create(Context context, String label, String tag) { throw new UnsupportedOperationException("TODO"); }
    public static void play(String token, byte[] bytes) { throw new UnsupportedOperationException("TODO"); }
    public static boolean isActive(String token) { throw new UnsupportedOperationException("TODO"); }
    public static void stop(String token) { throw new UnsupportedOperationException("TODO"); }
    public static void post(Runnable task) { throw new UnsupportedOperationException("TODO"); }
}
