/*
 * Builds the dashboard summary in one transaction. The caller's session is loaded once, and each
 * panel's counts run only if the session holds that panel's permission, leaving the field null
 * otherwise. Every query binds siteId as its single parameter, and scalar runs the single-count
 * ones.
 */
package ng.army.nkwagu.dds.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import ng.army.nkwagu.dds.db.Db;
import ng.army.nkwagu.dds.rbac.UserSession;

public final class DashboardServiceImpl implements DashboardService {

    private final Db db;

    public DashboardServiceImpl(Db db) {
        this.db = db;
    }

    @Override
    public Summary summary(UUID actor, UUID siteId) {
        return db.tx(c -> {
            // The session is loaded without a permission check because no single permission gates
            // the whole call. An active user holding none of the four permissions gets a Summary
            // of nulls.
            UserSession s = Guard.load(c, actor);

            Strength strength = null;
            if (s.can("personnel.view")) {
                // One scan computes all four counts with FILTER, and archived and discharged rows
                // are excluded throughout. For example, 10 AVAILABLE, 3 ON_PASS and 2 in any other
                // status give Strength(15, 10, 3, 2).
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT count(*),"
                                + " count(*) FILTER (WHERE status = 'AVAILABLE'),"
                                + " count(*) FILTER (WHERE status = 'ON_PASS'),"
                                + " count(*) FILTER (WHERE status NOT IN ('AVAILABLE','ON_PASS','DISCHARGED'))"
                                + " FROM personnel WHERE current_site_id = ? AND NOT is_archived AND status <> 'DISCHARGED'")) {
                    ps.setObject(1, siteId);
                    try (ResultSet rs = ps.executeQuery()) {
                        // count(*) without GROUP BY always returns exactly one row, so next()
                        // succeeds even when nothing matches.
                        rs.next();
                        strength = new Strength(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4));
                    }
                }
            }

            Integer posts = s.can("post.view")
                    ? scalar(c, "SELECT count(*) FROM duty_posts WHERE site_id = ? AND is_active", siteId) : null;

            // Counts roster versions across all of the site's cycles, by status.
            Integer awaiting = null;
            Integer drafts = null;
            if (s.can("roster.view_current")) {
                // The base ends with "rv.status = ", and each call appends a constant status
                // literal to finish the predicate. Only siteId is bound.
                String base = "SELECT count(*) FROM roster_versions rv"
                        + " JOIN roster_cycles rc ON rc.id = rv.cycle_id"
                        + " WHERE rc.site_id = ? AND rv.status = ";
                awaiting = scalar(c, base + "'SUBMITTED'", siteId);
                drafts = scalar(c, base + "'DRAFT'", siteId);
            }

            // Passes are scoped to the site through the holder's current site.
            Integer pending = null;
            Integer overdue = null;
            Integer active = null;
            if (s.can("pass.view")) {
                // The base ends at "ps.status", and each suffix supplies the comparison: IN for
                // the two pending states, = for the others.
                String base = "SELECT count(*) FROM passes ps"
                        + " JOIN personnel p ON p.id = ps.personnel_id"
                        + " WHERE p.current_site_id = ? AND ps.status";
                pending = scalar(c, base + " IN ('APPLIED','RECOMMENDED')", siteId);
                overdue = scalar(c, base + " = 'OVERDUE'", siteId);
                active = scalar(c, base + " = 'ACTIVE'", siteId);
            }

            return new Summary(strength, posts, awaiting, drafts, pending, overdue, active);
        });
    }

    /**
     * Expects SQL with exactly one placeholder, which is bound to siteId, and returns the first
     * column of the single result row.
     */
    private static int scalar(Connection c, String sql, UUID siteId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, siteId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
