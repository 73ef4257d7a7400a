package app.channels;

import ai.vault.opv_app.MainActivity;

public final class PairTask implements Runnable {
    public PairTask(MainActivity activity, int port, String code, f6.j_2 result) {}

    @Override public void run() { throw new UnsupportedOperationException("TODO"); }
}
