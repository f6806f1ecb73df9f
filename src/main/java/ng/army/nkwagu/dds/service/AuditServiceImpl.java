/*
 * Serves the audit viewer. Each call opens a transaction through Db.tx and checks audit.view with
 * Guard.require before reading anything. search runs one fixed SQL statement in which any filter
 * is switched off by binding null, so user input never becomes SQL text. verify passes the same
 * connection to AuditLog.verify.
 */
package ng.army.nkwagu.dds.service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ng.army.nkwagu.dds.db.AuditLog;
import ng.army.nkwagu.dds.db.Db;

/** Postgres-backed {@link AuditService}. */
public final class AuditServiceImpl implements AuditService {

    private final Db db;

    public AuditServiceImpl(Db db) {
        this.db = db;
    }

    @Override
    public List<Entry> search(UUID actor, String actionPrefix, String userContains,
                              Instant from, Instant to, int limit) {
        // The limit is clamped before use. For example, 0 or -5 becomes 1, 5000 becomes 2000, and
        // 50 stays 50.
        int cap = Math.max(1, Math.min(limit, 2000));
        return db.tx(c -> {
            // The permission check runs inside the same transaction and before the query. A denial
            // throws AccessDeniedException and no rows are read.
            Guard.require(c, actor, "audit.view");
            List<Entry> out = new ArrayList<>();
            // LEFT JOIN: system events carry no user_id and must still be listed.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT a.id, a.occurred_at, COALESCE(u.username, '(system)'), a.action,"
                            + "       a.entity_type, a.entity_id, a.payload"
                            + "  FROM audit_log a"
                            + "  LEFT JOIN users u ON u.id = a.user_id"
                            + " WHERE (?::text IS NULL OR a.action LIKE ? ESCAPE '\\')"
                            + "   AND (?::text IS NULL OR u.username ILIKE ?)"
                            + "   AND (?::timestamptz IS NULL OR a.occurred_at >= ?)"
                            + "   AND (?::timestamptz IS NULL OR a.occurred_at < ?)"
                            + " ORDER BY a.id DESC LIMIT ?")) {
                // Escape LIKE wildcards in the user's input so "ok_ke" matches that
                // literally instead of "ok" + any-char + "ke".
                String prefix = (actionPrefix == null || actionPrefix.isBlank()) ? null
                        : actionPrefix.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
                // The user fragment is wrapped in % on both sides so it matches anywhere in the
                // username, and ILIKE makes the match case-insensitive. For example, " Oke "
                // becomes "%Oke%". Backslash is escaped first so the escapes added for % and _ are
                // not doubled.
                String user = (userContains == null || userContains.isBlank()) ? null
                        : "%" + userContains.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
                // Each filter is bound twice: once to its IS NULL test, which disables the
                // condition when the value is null, and once to the real comparison. The casts on
                // the test placeholders give Postgres a type to resolve them with.
                ps.setString(1, prefix);
                ps.setString(2, prefix);
                ps.setString(3, user);
                ps.setString(4, user);
                // from is inclusive (>=) and to is exclusive (<), so back-to-back windows never
                // list the same entry twice.
                ps.setObject(5, from == null ? null : Timestamp.from(from));
                ps.setObject(6, from == null ? null : Timestamp.from(from));
                ps.setObject(7, to == null ? null : Timestamp.from(to));
                ps.setObject(8, to == null ? null : Timestamp.from(to));
                ps.setInt(9, cap);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Columns are read by position in SELECT order. Column 3 is already
                        // '(system)' when no user matched the LEFT JOIN.
                        out.add(new Entry(rs.getLong(1), rs.getTimestamp(2).toInstant(),
                                rs.getString(3), rs.getString(4), rs.getString(5),
                                rs.getString(6), rs.getString(7)));
                    }
                }
            }
            return out;
        });
    }

    @Override
    public AuditLog.Verification verify(UUID actor) {
        return db.tx(c -> {
            Guard.require(c, actor, "audit.view");
            // Verification runs in the same transaction as the permission check.
            return AuditLog.verify(c);
        });
    }
}
