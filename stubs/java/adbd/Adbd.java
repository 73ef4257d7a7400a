// Stand-in for the phone's adbd with wireless debugging on (part of the device, not served here):
// reached in-process at 127.0.0.1 instead of over TLS. The host's part sets the pairing port and
// code, as a person reads them off Settings.
package adbd;

import java.io.IOException;
import java.net.ConnectException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Adbd {
    public static volatile int pairingPort;
    public static volatile String pairingCode;

    private static final Set<Certificate> trusted = ConcurrentHashMap.newKeySet();
    private static volatile byte[] token;

    /** Trusts the certificate when port and code match; nothing listens on any other port. */
    public static boolean pair(String host, int port, String code, Certificate certificate) throws IOException {
        if (!"127.0.0.1".equals(host) || port != pairingPort) throw new ConnectException("Connection refused");
        if (!code.equals(pairingCode)) return false;
        trusted.add(certificate);
        return true;
    }

    /** A fresh token the host must sign with the key of a trusted certificate. */
    public static byte[] authToken() {
        byte[] fresh = new byte[20];
        new SecureRandom().nextBytes(fresh);
        token = fresh;
        return fresh;
    }

    public static boolean connect(Certificate certificate, byte[] signed) throws Exception {
        if (!trusted.contains(certificate)) return false;
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(certificate.getPublicKey());
        signature.update(token);
        return signature.verify(signed);
    }
}
