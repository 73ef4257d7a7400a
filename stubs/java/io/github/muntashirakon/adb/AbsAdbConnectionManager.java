package io.github.muntashirakon.adb;

public abstract class AbsAdbConnectionManager {
    public void disconnect() throws Exception { throw new UnsupportedOperationException("TODO"); }
}
