package app.channels;

import java.util.concurrent.Callable;

public final class SpeedCommand implements Callable<Object> {
    public SpeedCommand(float speed) {}

    @Override public Object call() { throw new UnsupportedOperationException("TODO"); }
}
