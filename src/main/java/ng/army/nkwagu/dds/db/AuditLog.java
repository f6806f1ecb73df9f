package ng.army.nkwagu.dds.db;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import ng.army.nkwagu.dds.util.Json;

/**
 * Writes and verifies the append-only, hash-chained audit trail.
 *
 * <p>Each row's {@code row_hash} covers the previous row's hash plus the row's own content, so any
 * later edit or deletion breaks the chain from that point forward. Writes serialize on an advisory
 * lock to keep the chain consistent under concurrency.
 */
public final class AuditLog {

    /** Sentinel prev-hash for the first row in the chain. */
    public static final String GENESIS = "0".repeat(64);

    /** Fixed advisory-lock key reserved for the audit chain. */
    private static final long CHAIN_LOCK = 71834473681996L;

    /** A business event to record. */
    public record Event(UUID userId, UUID siteId, String action, String entityType, String entityId, Map<String, ?> payload) {
        /**
         * siteId is always null through this factory.
         */
        public static Event of(UUID userId, String action, String entityType, Object entityId, Map<String, ?> payload) {
            return new Event(userId, null, action, entityType, entityId == null ? null : entityId.toString(), payload);
        }
    }

    /** Result of a chain verification. */
    public record Verification(boolean intact, long rowsChecked, Long firstBrokenId) {}

    private AuditLog() {}

    /** Appends one event, chained to the current tail. Must run inside a transaction. */
    public static void write(Connection c, Event e) throws SQLException {
        // Serialize appends so the "read tail → insert" step is atomic across transactions.
        try (Statement st = c.createStatement()) {
            // pg_advisory_xact_lock is held until commit or rollback. Under autocommit it would be
            // released after this statement, and two writers could read the same tail.
            st.execute("SELECT pg_advisory_xact_lock(" + CHAIN_LOCK + ")");
        }

        // An empty table makes the first row chain to GENESIS.
        String prev = GENESIS;
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT row_hash FROM audit_log ORDER BY id DESC LIMIT 1")) {
            if (rs.next()) prev = rs.getString(1);
        }

        // Truncated to microseconds because PostgreSQL timestamps keep only that precision.
        // Nanoseconds would be hashed here but lost on storage, and verify would then fail.
        Instant at = Instant.now().truncatedTo(ChronoUnit.MICROS);
        // The same string is both hashed and stored, and verify hashes the stored text.
        String payload = e.payload() == null ? null : Json.write(e.payload());
        String hash = hashOf(prev, at, e.userId(), e.siteId(), e.action(), e.entityType(), e.entityId(), payload);

        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO audit_log (occurred_at, user_id, site_id, action, entity_type, entity_id, "
                        + "payload, prev_hash, row_hash) VALUES (?,?,?,?,?,?,?,?,?)")) {
            // The offset does not affect the hash, because hashOf uses the Instant's UTC text.
            ps.setObject(1, OffsetDateTime.ofInstant(at, ZoneOffset.UTC));
            ps.setObject(2, e.userId());
            ps.setObject(3, e.siteId());
            ps.setString(4, e.action());
            ps.setString(5, e.entityType());
            ps.setString(6, e.entityId());
            ps.setString(7, payload);
            ps.setString(8, prev);
            ps.setString(9, hash);
            ps.executeUpdate();
        }
    }

    /** Walks the chain and recomputes every hash to detect tampering. */
    public static Verification verify(Connection c) throws SQLException {
        // Starting from GENESIS means that deleting leading rows is caught: the first remaining
        // row no longer links.
        String prev = GENESIS;
        long n = 0;
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT id, occurred_at, user_id, site_id, action, entity_type, entity_id, payload, "
                             + "prev_hash, row_hash FROM audit_log ORDER BY id")) {
            while (rs.next()) {
                // rowsChecked includes the failing row.
                n++;
                long id = rs.getLong("id");
                Instant at = rs.getObject("occurred_at", OffsetDateTime.class).toInstant();
                String expected = hashOf(prev, at,
                        rs.getObject("user_id", UUID.class),
                        rs.getObject("site_id", UUID.class),
                        rs.getString("action"),
                        rs.getString("entity_type"),
                        rs.getString("entity_id"),
                        rs.getString("payload"));
                // The link and the content are checked separately, so a row with a self-consistent
                // hash but the wrong predecessor still fails.
                boolean linked = prev.equals(rs.getString("prev_hash"));
                boolean matches = expected.equals(rs.getString("row_hash"));
                if (!linked || !matches) return new Verification(false, n, id);
                prev = rs.getString("row_hash");
            }
        }
        return new Verification(true, n, null);
    }

    static String hashOf(String prev, Instant at, UUID user, UUID site, String action,
                         String entityType, String entityId, String payload) {
        // Null fields contribute the text "null" through String.valueOf and String.join.
        // Instant.toString is ISO-8601 in UTC, ending in Z.
        String canonical = String.join("|",
                prev, at.toString(), String.valueOf(user), String.valueOf(site),
                action, entityType, String.valueOf(entityId), String.valueOf(payload));
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            // SHA-256 is required on every Java platform, so this is not expected to occur.
            throw new IllegalStateException(ex);
        }
    }
}
