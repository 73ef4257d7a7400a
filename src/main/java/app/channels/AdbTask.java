package app.channels;

import ai.vault.opv_app.MainActivity;

public final class AdbTask implements Runnable {
    public AdbTask(int kind, MainActivity activity, f6.j_2 result) {}

    @Override public void run() { throw new UnsupportedOperationException("TODO"); }
}
