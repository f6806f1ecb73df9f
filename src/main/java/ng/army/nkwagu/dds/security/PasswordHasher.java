package ng.army.nkwagu.dds.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/**
 * Argon2id password hashes in the self-describing form
 * {@code $argon2id$v=19$m=<KiB>,t=<passes>,p=<lanes>$<salt>$<hash>} (unpadded base64).
 *
 * <p>New hashes use the parameters below; {@link #verify} uses the ones stored in the hash,
 * so raising them later leaves existing passwords valid.
 */
public final class PasswordHasher {

    /** Argon2id 19 MiB / t=2 / p=1 — OWASP's minimum, a fraction of a second per sign-in. */
    private static final int MEMORY_KIB = 19 * 1024;
    private static final int ITERATIONS = 2;
    private static final int PARALLELISM = 1;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BYTES = 32;

    private static final Base64.Encoder B64 = Base64.getEncoder().withoutPadding();
    private static final Base64.Decoder B64_IN = Base64.getDecoder();

    private final SecureRandom random = new SecureRandom();

    /** A new hash with a fresh random salt. */
    public String hash(String plaintext) {
        byte[] salt = new byte[SALT_BYTES];
        random.nextBytes(salt);
        byte[] hash = derive(plaintext, salt, MEMORY_KIB, ITERATIONS, PARALLELISM, HASH_BYTES);
        return "$argon2id$v=19$m=" + MEMORY_KIB + ",t=" + ITERATIONS + ",p=" + PARALLELISM
                + "$" + B64.encodeToString(salt) + "$" + B64.encodeToString(hash);
    }

    /** True only if {@code plaintext} is the password {@code storedHash} was made from. */
    public boolean verify(String storedHash, String plaintext) {
        if (storedHash == null || plaintext == null) {
            return false;
        }
        // "", "argon2id", "v=19", "m=..,t=..,p=..", salt, hash
        String[] parts = storedHash.split("\\$");
        if (parts.length != 6 || !parts[1].equals("argon2id") || !parts[2].equals("v=19")) {
            return false;
        }
        int m;
        int t;
        int p;
        byte[] salt;
        byte[] expected;
        try {
            String[] params = parts[3].split(",");
            if (params.length != 3 || !params[0].startsWith("m=") || !params[1].startsWith("t=")
                    || !params[2].startsWith("p=")) {
                return false;
            }
            m = Integer.parseInt(params[0].substring(2));
            t = Integer.parseInt(params[1].substring(2));
            p = Integer.parseInt(params[2].substring(2));
            salt = B64_IN.decode(parts[4]);
            expected = B64_IN.decode(parts[5]);
        } catch (IllegalArgumentException e) { // NumberFormatException included
            return false;
        }
        if (expected.length == 0) {
            return false;
        }
        byte[] actual = derive(plaintext, salt, m, t, p, expected.length);
        // Constant-time comparison, so timing does not reveal how many bytes matched.
        return MessageDigest.isEqual(expected, actual);
    }

    /**
     * Spends the same work as a {@link #verify} against a current hash, for a sign-in attempt
     * with no account to check it against.
     */
    public void burn(String plaintext) {
        byte[] salt = new byte[SALT_BYTES];
        random.nextBytes(salt);
        derive(plaintext == null ? "" : plaintext, salt, MEMORY_KIB, ITERATIONS, PARALLELISM, HASH_BYTES);
    }

    private static byte[] derive(String plaintext, byte[] salt, int memoryKib, int iterations,
                                 int parallelism, int length) {
        Argon2Parameters params = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withMemoryAsKB(memoryKib)
                .withIterations(iterations)
                .withParallelism(parallelism)
                .withSalt(salt)
                .build();
        Argon2BytesGenerator gen = new Argon2BytesGenerator();
        gen.init(params);
        byte[] out = new byte[length];
        gen.generateBytes(plaintext.getBytes(StandardCharsets.UTF_8), out);
        return out;
    }
}
