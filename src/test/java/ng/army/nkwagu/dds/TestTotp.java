package ng.army.nkwagu.dds;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The authenticator app of the tests: RFC 6238 codes, each from a later time step than the last
 * one given for that secret, since the server refuses a step twice. It uses the steps one either
 * side of now that the server allows, and waits for the clock when those are spent.
 */
public final class TestTotp {

    private static final Map<String, Long> LAST = new HashMap<>();

    private TestTotp() {}

    public static synchronized String next(byte[] secret) throws Exception {
        String key = java.util.Base64.getEncoder().encodeToString(secret);
        long step = Math.max(LAST.getOrDefault(key, 0L) + 1, System.currentTimeMillis() / 30_000 - 1);
        while (step > System.currentTimeMillis() / 30_000 + 1) Thread.sleep(1000);
        LAST.put(key, step);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        int o = h[h.length - 1] & 0x0F;
        int bin = ((h[o] & 0x7F) << 24) | ((h[o + 1] & 0xFF) << 16) | ((h[o + 2] & 0xFF) << 8) | (h[o + 3] & 0xFF);
        return String.format("%06d", bin % 1_000_000);
    }
}
