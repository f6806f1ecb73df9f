package ng.army.nkwagu.dds.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Ed25519 signatures from the JDK, used to sign approved rosters. Public keys travel as base64
 * X.509, private keys as PKCS#8 bytes, signatures as base64 text.
 */
public final class Signing {

    private static final String ALG = "Ed25519";

    private Signing() {}

    /** A new key pair: the public key as base64 X.509, the private key as PKCS#8 bytes. */
    public record Generated(String publicKeyBase64, byte[] privateKeyPkcs8) {}

    public static Generated generate() {
        try {
            KeyPair kp = KeyPairGenerator.getInstance(ALG).generateKeyPair();
            return new Generated(Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()),
                    kp.getPrivate().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 signature of the UTF-8 bytes of {@code message}. */
    public static String sign(byte[] privateKeyPkcs8, String message) {
        try {
            Signature s = Signature.getInstance(ALG);
            s.initSign(KeyFactory.getInstance(ALG).generatePrivate(new PKCS8EncodedKeySpec(privateKeyPkcs8)));
            s.update(message.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not sign with the stored key.", e);
        }
    }

    /** True only for a valid signature; a garbled signature or key gives false, not an exception. */
    public static boolean verify(String publicKeyBase64, String message, String signature) {
        try {
            Signature s = Signature.getInstance(ALG);
            s.initVerify(KeyFactory.getInstance(ALG)
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64))));
            s.update(message.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) { // bad base64 included
            return false;
        }
    }
}
