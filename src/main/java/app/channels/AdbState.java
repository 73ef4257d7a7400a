package app.channels;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;

public final class AdbState {
    public static AbsAdbConnectionManager connectionManager;
}
