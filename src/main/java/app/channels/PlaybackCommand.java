package app.channels;

import java.util.concurrent.Callable;

public final class PlaybackCommand implements Callable<Object> {
    public PlaybackCommand(int kind) {}

    @Override public Object call() { throw new UnsupportedOperationException("TODO"); }
}
