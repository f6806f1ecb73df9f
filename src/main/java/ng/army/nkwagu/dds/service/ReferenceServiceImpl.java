/*
 * Loads reference data through db.read callbacks, one query per method, and builds new lists of
 * the records. Ranks come ordered by seniority and qualifications by name. hqSiteId returns the id
 * of one site whose type is CANTONMENT_HQ. No state is kept between calls, so each call queries
 * the database again.
 */
package ng.army.nkwagu.dds.service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ng.army.nkwagu.dds.db.Db;

/** Read-only reference data. */
public final class ReferenceServiceImpl implements ReferenceService {

    private final Db db;

    public ReferenceServiceImpl(Db db) {
        this.db = db;
    }

    @Override
    public List<Rank> ranks() {
        return db.read(c -> {
            List<Rank> out = new ArrayList<>();
            // Ordering by seniority keeps rank lists in seniority order for the caller.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, short_name, full_name, category, seniority FROM ranks ORDER BY seniority");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new Rank(rs.getInt(1), rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getInt(5)));
                }
            }
            return out;
        });
    }

    @Override
    public List<Qualification> qualifications() {
        return db.read(c -> {
            List<Qualification> out = new ArrayList<>();
            // Sorted by display name, which is what Qualification.toString returns.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, code, name FROM qualifications ORDER BY name");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new Qualification(rs.getInt(1), rs.getString(2), rs.getString(3)));
                }
            }
            return out;
        });
    }

    @Override
    public UUID hqSiteId() {
        return db.read(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id FROM sites WHERE site_type = 'CANTONMENT_HQ' LIMIT 1");
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getObject(1, UUID.class);
            }
        });
    }
}
