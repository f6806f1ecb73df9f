/*
 * Checks the security helpers on their own: TOTP against the RFC 6238 SHA1 values and its rules
 * for reuse and clock drift, field encryption tied to a context string, password hashing, and
 * signature checks. Each test uses fixed inputs, so a failure points at a single helper.
 */
package ng.army.nkwagu.dds.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The security primitives against known answers and the attacks they exist to stop. */
class SecurityTest {

    /**
     * The 20-byte ASCII secret that the SHA1 test values are computed with.
     */
    private static final byte[] RFC_SECRET = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    @Test
    void totpMatchesRfc6238Vectors() {
        // RFC 6238 appendix B (SHA1), last six digits of each 8-digit value.
        long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        String[] codes = {"287082", "081804", "050471", "005924", "279037", "353130"};
        // verify returns the accepted time step, here the Unix seconds divided by 30 (59 / 30 =
        // step 1). The last argument is the last step already used, and 0 lets each of these steps
        // through.
        for (int i = 0; i < times.length; i++) {
            assertEquals(times[i] / 30,
                    Totp.verify(RFC_SECRET, codes[i], Instant.ofEpochSecond(times[i]), 0L),
                    "T=" + times[i]);
        }
        // The secret survives the base32 form an authenticator app is given.
        assertArrayEquals(RFC_SECRET, Totp.fromBase32(Totp.base32(RFC_SECRET).toLowerCase()));
    }

    @Test
    void totpRefusesReplayAndFarDrift() {
        Instant t = Instant.ofEpochSecond(1111111109L); // step 37037036, code 081804
        long step = Totp.verify(RFC_SECRET, "081804", t, 0L);
        // 1111111109 / 30 = 37037036, with 29 seconds left over.
        assertEquals(37037036L, step);
        // The same code again, or any code from that step, once the step is used.
        assertTrue(Totp.verify(RFC_SECRET, "081804", t, step) < 0);
        // One step either side is drift; two steps is not.
        assertEquals(step, Totp.verify(RFC_SECRET, "081804", t.plusSeconds(30), 0L));
        // Sixty seconds later is step 37037038, two steps past the code's step, so it is refused.
        // Sixty seconds earlier is step 37037034, also two away.
        assertTrue(Totp.verify(RFC_SECRET, "081804", t.plusSeconds(60), 0L) < 0);
        assertTrue(Totp.verify(RFC_SECRET, "081804", t.minusSeconds(60), 0L) < 0);
        // An empty code is refused by a negative result, not by an exception.
        assertTrue(Totp.verify(RFC_SECRET, "", t, 0L) < 0);
    }

    @Test
    void fieldCryptoBindsValueToItsContext() {
        FieldCrypto crypto = new FieldCrypto(new SecretKeySpec(new byte[32], "AES"));
        // The second argument is the context. A value sealed under personnel.phone:1 must not
        // decrypt under personnel.phone:2.
        byte[] sealed = crypto.encrypt("0803 555 0101", "personnel.phone:1");
        assertEquals("0803 555 0101", crypto.decrypt(sealed, "personnel.phone:1"));
        assertThrows(IllegalStateException.class, () -> crypto.decrypt(sealed, "personnel.phone:2"));
        // Flipping the low bit of the last byte must also make decrypt throw, so a changed
        // ciphertext is detected.
        sealed[sealed.length - 1] ^= 1;
        assertThrows(IllegalStateException.class, () -> crypto.decrypt(sealed, "personnel.phone:1"));
        // Null passes through in both directions instead of being encrypted.
        assertNull(crypto.encrypt(null, "personnel.phone:1"));
        assertNull(crypto.decrypt(null, "personnel.phone:1"));
        // A 16-byte key is refused at construction, while the 32-byte key above was accepted.
        assertThrows(IllegalArgumentException.class,
                () -> new FieldCrypto(new SecretKeySpec(new byte[16], "AES")));
    }

    @Test
    void passwordHashVerifiesOnlyItsPassword() {
        PasswordHasher hasher = new PasswordHasher();
        // The same hasher verifies its own hash; a password that differs by one character must
        // fail.
        String hash = hasher.hash("Correct-Horse-9");
        assertTrue(hasher.verify(hash, "Correct-Horse-9"));
        assertFalse(hasher.verify(hash, "Correct-Horse-8"));
    }

    @Test
    void signatureFailsOnTamperedMessage() {
        Signing.Generated kp = Signing.generate();
        // Signs with the PKCS#8 private key and verifies with the base64 public key from the same
        // generated pair.
        String sig = Signing.sign(kp.privateKeyPkcs8(), "NKWAGU-DDS-ROSTER|v1|abc");
        assertTrue(Signing.verify(kp.publicKeyBase64(), "NKWAGU-DDS-ROSTER|v1|abc", sig));
        // Changing one character of the message breaks the signature, and a malformed signature
        // gives false instead of an exception.
        assertFalse(Signing.verify(kp.publicKeyBase64(), "NKWAGU-DDS-ROSTER|v1|abd", sig));
        assertFalse(Signing.verify(kp.publicKeyBase64(), "NKWAGU-DDS-ROSTER|v1|abc", "garbled"));
    }
}
