package app.channels;

import ai.vault.opv_app.NativeHandsFreeService;

public final class ServiceTask implements Runnable {
    public ServiceTask(NativeHandsFreeService service, int kind) {}

    @Override public void run() { throw new UnsupportedOperationException("TODO"); }
}
