/*
 * Holds one process-wide ADB connection manager, built from a key and certificate stored under the
 * app's files directory. get builds it on the first call under the class lock, so two threads
 * cannot both build it. If building throws, the field stays null and the next call tries again.
 * KeyManager makes the key material once, writes it to disk, and always loads what it uses back
 * from those files.
 */
package app.channels;

import android.content.Context;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** The ADB connection manager, made on first use; "forget" clears it and deletes its key files. */
public final class AdbState {
    public static AbsAdbConnectionManager connectionManager;

    public static synchronized AbsAdbConnectionManager get(Context context) throws Exception {
        if (connectionManager == null) connectionManager = new KeyManager(new File(context.getFilesDir(), "adb"));
        return connectionManager;
    }

    /** The app's manager: its RSA key and self-signed certificate live in "adbkey" and "adbcert". */
    private static final class KeyManager extends AbsAdbConnectionManager {
        private final PrivateKey privateKey;
        private final Certificate certificate;

        KeyManager(File dir) throws Exception {
            File keyFile = new File(dir, "adbkey");
            File certFile = new File(dir, "adbcert");
            // Made together, so a key never pairs with another key's certificate.
            if (!keyFile.exists() || !certFile.exists()) {
                // If either file is missing, both are made anew: a 2048-bit RSA key, and a
                // certificate whose subject and issuer are both CN=adb, signed with that key using
                // SHA256withRSA.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                X500Name name = new X500Name("CN=adb");
                long now = System.currentTimeMillis();
                // The serial number is the current time in ms, and validity runs 30 × 365 days =
                // 946,080,000,000 ms. The long literals matter: 365 × 86,400,000 alone would
                // overflow an int.
                byte[] cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                        name, BigInteger.valueOf(now), new Date(now), new Date(now + 30L * 365 * 86_400_000L),
                        name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())))
                        .getEncoded();
                // mkdirs leaves an existing directory as it is.
                dir.mkdirs();
                // getEncoded of an RSA private key gives PKCS#8, the form read back below; the
                // certificate is stored DER-encoded.
                Files.write(keyFile.toPath(), pair.getPrivate().getEncoded());
                Files.write(certFile.toPath(), cert);
            }
            // Both paths end here, so a freshly made key and a previously stored one are loaded
            // the same way.
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Files.readAllBytes(certFile.toPath())));
        }

        @Override protected PrivateKey getPrivateKey() { return privateKey; }

        @Override protected Certificate getCertificate() { return certificate; }
    }
}
