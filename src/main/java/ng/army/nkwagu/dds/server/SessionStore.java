package ng.army.nkwagu.dds.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-side sessions, keyed by the SHA-256 of an opaque random token.
 *
 * <p>Sessions live in memory, not in the database: a restart signs everyone out.
 */
public final class SessionStore {

    /**
     * Immutable; every update puts a new Entry in place of the old one.
     */
    public record Entry(UUID userId, Instant created, Instant lastSeen, boolean restricted) {

    }

    /** Keyed by token hash, so a heap dump never yields a live token. */
    private final Map<String, Entry> byHash = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Clock clock;
    private final Duration idle;
    private final Duration lifetime;

    public SessionStore(Clock clock, Duration idle, Duration lifetime) {
        this.clock = clock;
        this.idle = idle;
        this.lifetime = lifetime;
    }

    /** Sessions allowed at once per account — a new one ends the least recently used. */
    private static final int MAX_PER_USER = 5;

    /** Starts a session and returns its token. */
    public String create(UUID userId, boolean restricted) {
        purgeExpired(); // opportunistic — the map does not grow without bound
        // Bound concurrent sessions per account — evict the one idle the longest.
        long same = byHash.values().stream().filter(e -> e.userId().equals(userId)).count();
        if (same >= MAX_PER_USER) {
            byHash.entrySet().stream()
                    .filter(e -> e.getValue().userId().equals(userId))
                    .min((a, b) -> a.getValue().lastSeen().compareTo(b.getValue().lastSeen()))
                    .ifPresent(e -> byHash.remove(e.getKey()));
        }
        byte[] raw = new byte[32];
        random.nextBytes(raw);
        // 32 random bytes encode to 43 URL-safe characters, well under the 128-character limit in
        // touch.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        Instant now = this.clock.instant();
        byHash.put(hash(token), new Entry(userId, now, now, restricted));
        return token;
    }

    /**
     * Resolves a token to a live session, sliding its idle window. Returns empty
     * — and forgets the token — if it is unknown, idle too long, or past max
     * lifetime.
     */
    public Optional<Entry> touch(String token) {
        if (token == null || token.isBlank() || token.length() > 128) {
            return Optional.empty(); // an oversized "token" must not reach SHA-256
        }
        String h = hash(token);
        Entry e = byHash.get(h);
        if (e == null) {
            return Optional.empty();
        }
        Instant now = this.clock.instant();
        // Both limits apply. With a 30-minute idle window and a 12-hour lifetime, a session used
        // every minute still ends at 12 hours. isAfter keeps a session live at the exact boundary
        // instant.
        if (now.isAfter(e.lastSeen().plus(idle)) || now.isAfter(e.created().plus(lifetime))) {
            byHash.remove(h);
            return Optional.empty();
        }
        Entry fresh = new Entry(e.userId(), e.created(), now, e.restricted());
        // A conditional replace: if another thread has changed or removed the entry meanwhile, the
        // map keeps that version.
        byHash.replace(h, e, fresh);
        return Optional.of(fresh);
    }

    public void setRestricted(String token, boolean restricted) {
        String h = hash(token);
        // An unknown or already removed token is ignored; no session is created.
        byHash.computeIfPresent(h, (k, e) -> new Entry(e.userId(), e.created(), e.lastSeen(), restricted));
    }

    public void end(String token) {
        if (token != null) {
            byHash.remove(hash(token));
        }
    }

    /** Ends all of a user's sessions. */
    public void revokeUser(UUID userId) {
        // Removing through the values view removes the entries from the map.
        byHash.values().removeIf(e -> e.userId().equals(userId));
    }

    public void revokeAll() {
        byHash.clear();
    }

    public int size() {
        purgeExpired(); // so expired sessions are not counted
        return byHash.size();
    }

    /** Drops every session past its idle window or maximum lifetime. */
    public void purgeExpired() {
        Instant now = this.clock.instant();
        byHash.values().removeIf(e -> now.isAfter(e.lastSeen().plus(idle))
                || now.isAfter(e.created().plus(lifetime)));
    }

    private static String hash(String token) {
        try {
            // 64 hex characters. SHA-256 is available on every Java platform, so the catch below
            // is not expected to run.
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
