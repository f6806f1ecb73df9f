package ng.army.nkwagu.dds.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts single database values (contact details, MFA secrets, signing keys) with
 * AES-256-GCM under the server's key.
 *
 * <p>Each value is stored as a fresh 12-byte nonce followed by the ciphertext and its tag.
 * The associated data names the column and row the value belongs to, so a ciphertext copied
 * to another row or column no longer decrypts.
 */
public final class FieldCrypto {

    private static final int KEY_BYTES = 32;   // AES-256
    private static final int NONCE_BYTES = 12; // AES-GCM standard IV
    private static final int TAG_BITS = 128;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    /** Rejects any key that is not 32 bytes, before anything is encrypted under it. */
    public FieldCrypto(SecretKey key) {
        byte[] raw = key == null ? null : key.getEncoded();
        if (raw == null || raw.length != KEY_BYTES) {
            throw new IllegalArgumentException("The field encryption key must be 32 bytes (AES-256).");
        }
        this.key = key;
    }

    /** Nonce followed by ciphertext and tag; {@code null} stays {@code null}. */
    public byte[] encrypt(String plaintext, String associatedData) {
        if (plaintext == null) {
            return null;
        }
        byte[] nonce = new byte[NONCE_BYTES];
        random.nextBytes(nonce);
        try {
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, nonce, associatedData)
                    .doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.allocate(NONCE_BYTES + sealed.length).put(nonce).put(sealed).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt a stored value.", e);
        }
    }

    /**
     * The plaintext of {@link #encrypt}'s output; {@code null} stays {@code null}. A value that
     * was altered, or is read under other associated data or another key, throws
     * {@link IllegalStateException}.
     */
    public String decrypt(byte[] stored, String associatedData) {
        if (stored == null) {
            return null;
        }
        // Too short to hold a nonce and a tag: the same failure as a bad tag.
        if (stored.length < NONCE_BYTES + TAG_BITS / 8) {
            throw unreadable(null);
        }
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE,
                    Arrays.copyOf(stored, NONCE_BYTES), associatedData)
                    .doFinal(stored, NONCE_BYTES, stored.length - NONCE_BYTES);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw unreadable(e);
        }
    }

    private Cipher cipher(int mode, byte[] nonce, String associatedData) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, key, new GCMParameterSpec(TAG_BITS, nonce));
        c.updateAAD(associatedData.getBytes(StandardCharsets.UTF_8));
        return c;
    }

    private static IllegalStateException unreadable(Throwable cause) {
        return new IllegalStateException(
                "A stored value could not be decrypted (wrong key, or the data was altered).", cause);
    }
}
