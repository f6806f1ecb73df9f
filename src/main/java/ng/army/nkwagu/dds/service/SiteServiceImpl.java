/*
 * Lists, creates and edits rows in the sites table. Each call runs in one db.tx transaction that
 * first checks the actor's permission through Guard. The name and approval mode are checked before
 * the transaction opens, so bad input fails without touching the database. Create and update each
 * write an audit event alongside the change.
 */
package ng.army.nkwagu.dds.service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ng.army.nkwagu.dds.db.AuditLog;
import ng.army.nkwagu.dds.db.Db;

public final class SiteServiceImpl implements SiteService {

    private final Db db;

    public SiteServiceImpl(Db db) { this.db = db; }

    @Override
    public List<Site> list(UUID actor, boolean includeInactive) {
        return db.tx(c -> {
            Guard.require(c, actor, "site.view");
            List<Site> out = new ArrayList<>();
            // The personnel count for each site comes from a correlated subquery that skips
            // archived personnel; results are sorted by site type, then name.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT s.id, s.name, s.site_type, s.lga, s.state, s.parent_site_id,"
                    + "       s.approval_mode, s.is_active,"
                    + "       (SELECT count(*) FROM personnel p WHERE p.current_site_id = s.id"
                    + "          AND NOT p.is_archived)"
                    + "  FROM sites s WHERE ? OR s.is_active"
                    + " ORDER BY s.site_type, s.name")) {
                // The bound flag short-circuits the WHERE clause: true returns every site, false
                // returns only active ones.
                ps.setBoolean(1, includeInactive);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next())
                        out.add(new Site(rs.getObject(1, UUID.class), rs.getString(2),
                                rs.getString(3), rs.getString(4), rs.getString(5),
                                rs.getObject(6, UUID.class), rs.getString(7),
                                rs.getBoolean(8), rs.getInt(9)));
                }
            }
            return out;
        });
    }

    @Override
    public UUID createOutpost(UUID actor, String name, String lga, String approvalMode) {
        // The name is trimmed, must not be blank, and may be at most 80 characters.
        String n = Sql.require(name, "Name", 80);
        checkMode(approvalMode);
        return db.tx(c -> {
            Guard.require(c, actor, "site.create");
            UUID id = UUID.randomUUID();
            // The new outpost's parent is the id of a CANTONMENT_HQ site; if no such site exists,
            // the subquery yields NULL.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO sites (id, name, site_type, lga, parent_site_id, approval_mode)"
                    + " VALUES (?, ?, 'OUTPOST', ?,"
                    + " (SELECT id FROM sites WHERE site_type = 'CANTONMENT_HQ' LIMIT 1), ?)")) {
                ps.setObject(1, id);
                ps.setString(2, n);
                // A blank or whitespace-only lga is stored as NULL; any other value is trimmed.
                ps.setString(3, Sql.blankToNull(lga));
                ps.setString(4, approvalMode);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actor, "site.created", "site", id,
                    Map.of("name", n, "approvalMode", approvalMode)));
            return id;
        });
    }

    @Override
    public void update(UUID actor, UUID siteId, String name, String lga,
                       String approvalMode, boolean active) {
        String n = Sql.require(name, "Name", 80);
        checkMode(approvalMode);
        db.tx(c -> {
            Guard.require(c, actor, "site.edit");
            // is_active is forced true for the CANTONMENT_HQ site, so passing active=false only
            // deactivates other sites.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE sites SET name = ?, lga = ?, approval_mode = ?, is_active = (? OR site_type = 'CANTONMENT_HQ') WHERE id = ?")) {
                ps.setString(1, n);
                ps.setString(2, Sql.blankToNull(lga));
                ps.setString(3, approvalMode);
                ps.setBoolean(4, active);
                ps.setObject(5, siteId);
                // Any count other than one updated row, such as zero for an unknown id, throws
                // before the audit write.
                if (ps.executeUpdate() != 1)
                    throw new IllegalArgumentException("Site not found.");
            }
            AuditLog.write(c, AuditLog.Event.of(actor, "site.updated", "site", siteId,
                    Map.of("name", n, "approvalMode", approvalMode, "active", active)));
            return null;
        });
    }

    private static void checkMode(String mode) {
        // The match is exact and case-sensitive, so "local" or null is rejected.
        if (!"LOCAL".equals(mode) && !"ESCALATE_TO_HQ".equals(mode))
            throw new IllegalArgumentException("Approval mode must be LOCAL or ESCALATE_TO_HQ.");
    }
}
