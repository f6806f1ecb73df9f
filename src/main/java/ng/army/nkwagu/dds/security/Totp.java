package ng.army.nkwagu.dds.security;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes as authenticator apps make them (RFC 6238): HMAC-SHA1 over
 * 30-second steps, 6 digits.
 *
 * <p>{@link #verify} returns the time step a code was accepted for, so the caller can store it
 * and refuse that step and every earlier one next time.
 */
public final class Totp {

    private static final int SECRET_BYTES = 20; // 160 bits, as RFC 4226 recommends
    private static final int PERIOD_SECONDS = 30;
    private static final int DIGITS = 6;
    /** Steps accepted either side of the current one, for clock drift. */
    private static final int DRIFT_STEPS = 1;
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"; // RFC 4648 base32

    private static final SecureRandom RANDOM = new SecureRandom();

    private Totp() {}

    /** A fresh random shared secret. */
    public static byte[] newSecret() {
        byte[] secret = new byte[SECRET_BYTES];
        RANDOM.nextBytes(secret);
        return secret;
    }

    /** Base32 without padding, the form authenticator apps take a key in. */
    public static String base32(byte[] data) {
        StringBuilder sb = new StringBuilder((data.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                sb.append(ALPHABET.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        // The last few bits are padded with zeros on the right.
        if (bits > 0) {
            sb.append(ALPHABET.charAt((buffer << (5 - bits)) & 31));
        }
        return sb.toString();
    }

    /** Reverses {@link #base32}; case, spaces and '=' padding are ignored. */
    public static byte[] fromBase32(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char ch : text.toUpperCase(Locale.ROOT).toCharArray()) {
            if (ch == ' ' || ch == '=') {
                continue;
            }
            int v = ALPHABET.indexOf(ch);
            if (v < 0) {
                throw new IllegalArgumentException("Not a base32 key.");
            }
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out.write((buffer >> (bits - 8)) & 0xFF);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }

    /**
     * The {@code otpauth://totp/} address an authenticator app reads from a QR code, labelled
     * {@code issuer:account}.
     */
    public static String otpAuthUri(String issuer, String account, byte[] secret) {
        return "otpauth://totp/" + encode(issuer) + ":" + encode(account)
                + "?secret=" + base32(secret)
                + "&issuer=" + encode(issuer)
                + "&algorithm=SHA1&digits=" + DIGITS + "&period=" + PERIOD_SECONDS;
    }

    /**
     * The time step {@code code} is valid for at {@code now} (within one step either way), or
     * -1 if it is not valid, is not six digits, or its step is at or before
     * {@code lastUsedStep} (a replay).
     */
    public static long verify(byte[] secret, String code, Instant now, long lastUsedStep) {
        if (code == null || code.length() != DIGITS || !code.chars().allMatch(ch -> ch >= '0' && ch <= '9')) {
            return -1;
        }
        byte[] given = code.getBytes(StandardCharsets.US_ASCII);
        long current = Math.floorDiv(now.getEpochSecond(), PERIOD_SECONDS);
        for (long step = current - DRIFT_STEPS; step <= current + DRIFT_STEPS; step++) {
            if (step <= lastUsedStep) {
                continue;
            }
            byte[] expected = codeAt(secret, step).getBytes(StandardCharsets.US_ASCII);
            if (MessageDigest.isEqual(expected, given)) {
                return step;
            }
        }
        return -1;
    }

    /** RFC 4226 HOTP of one time step, zero-padded to six digits. */
    private static String codeAt(byte[] secret, long step) {
        byte[] hmac;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            hmac = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // Dynamic truncation: the low nibble of the last byte picks 4 bytes, top bit dropped.
        int offset = hmac[hmac.length - 1] & 0x0F;
        int binary = ((hmac[offset] & 0x7F) << 24) | ((hmac[offset + 1] & 0xFF) << 16)
                | ((hmac[offset + 2] & 0xFF) << 8) | (hmac[offset + 3] & 0xFF);
        return String.format("%06d", binary % 1_000_000);
    }

    private static String encode(String s) {
        // URLEncoder is for form data: a space must be %20, not '+', in a URI.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
