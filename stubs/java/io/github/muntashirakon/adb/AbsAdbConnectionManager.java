// Stand-in for libadb-android's connection manager (the library is not served by the registries
// here): pairs and connects with the in-process adbd stand-in instead of speaking the ADB protocol.
package io.github.muntashirakon.adb;

import adbd.Adbd;

import android.content.Context;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;

public abstract class AbsAdbConnectionManager {
    private volatile boolean connected;

    /** The app's RSA key and its certificate, which the device trusts once paired. */
    protected abstract PrivateKey getPrivateKey() throws Exception;

    protected abstract Certificate getCertificate() throws Exception;

    /** Pairs with the device's pairing service; false when the code does not match. */
    public boolean pair(String host, int port, String pairingCode) throws Exception {
        return Adbd.pair(host, port, pairingCode, getCertificate());
    }

    /** Connects to this device's adbd (found without a port), proving the key by signing its token. */
    public boolean autoConnect(Context context, long timeoutMillis) throws Exception {
        if (connected) return true;
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(getPrivateKey());
        signature.update(Adbd.authToken());
        connected = Adbd.connect(getCertificate(), signature.sign());
        return connected;
    }

    public void disconnect() throws Exception {
        // Only clears the flag, since no connection is held here; the library closes its open ADB
        // connection.
        connected = false;
    }
}
