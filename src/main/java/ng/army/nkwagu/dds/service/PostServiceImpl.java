/*
 * Manages duty posts, their permanent appointments and their relief pools through JDBC. Each
 * public method runs its work inside a db.tx callback on one connection, calls Guard.require for a
 * permission before or right after looking up the post's site, and then reads or writes rows.
 * Writes add an AuditLog entry on the same connection. Post input goes through validate before any
 * database work, and create and update use the normalised copy it returns. replaceQualifications
 * then rewrites the post's qualification links. Unique-constraint failures become
 * IllegalArgumentException with a readable message. Other SQL errors are wrapped in
 * DataAccessException.
 */
package ng.army.nkwagu.dds.service;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import ng.army.nkwagu.dds.db.AuditLog;
import ng.army.nkwagu.dds.db.DataAccessException;
import ng.army.nkwagu.dds.db.Db;

/** PostService implementation. */
public final class PostServiceImpl implements PostService {

    /**
     * Upper-case letters, digits and dashes, 2 to 12 characters; validate upper-cases the code
     * before matching, so "ab-1" passes as "AB-1".
     */
    private static final Pattern CODE = Pattern.compile("[A-Z0-9-]{2,12}");

    private final Db db;

    public PostServiceImpl(Db db) {
        this.db = db;
    }

    @Override
    public List<Post> list(UUID actor, UUID siteId, boolean includeInactive) {
        // Viewing needs only "post.view", with no site argument, even when siteId narrows the
        // listing to one site.
        return db.tx(c -> {
            Guard.require(c, actor, "post.view");
            List<Post> out = new ArrayList<>();
            // Column 18 packs the post's qualification ids into one comma-separated string, or ''
            // when there are none, and column 19 counts appointments with no end date, so each
            // post needs only one row.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT dp.id, dp.site_id, s.name, dp.name, dp.code, dp.assignment_mode,"
                            + " dp.required_strength, dp.min_ncos, dp.requires_officer, dp.requires_2ic,"
                            + " dp.min_rank_seniority, dp.max_rank_seniority, dp.difficulty_weight,"
                            + " dp.shift_pattern, dp.is_armed, dp.cooldown_cycles, dp.is_active,"
                            + " COALESCE((SELECT string_agg(qualification_id::text, ',') FROM duty_post_qualifications"
                            + " WHERE duty_post_id = dp.id), ''),"
                            + " (SELECT count(*) FROM permanent_appointments pa"
                            + " WHERE pa.duty_post_id = dp.id AND pa.effective_to IS NULL)"
                            + " FROM duty_posts dp JOIN sites s ON s.id = dp.site_id"
                            + " WHERE (?::uuid IS NULL OR dp.site_id = ?)"
                            + " AND (? OR dp.is_active) ORDER BY s.name, dp.name")) {
                // siteId is bound twice: a null siteId makes the first test true, so posts from
                // all sites are listed.
                ps.setObject(1, siteId);
                ps.setObject(2, siteId);
                // True turns the active filter off, so retired posts are included; false keeps
                // only active ones.
                ps.setBoolean(3, includeInactive);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Splitting "3,7" gives [3, 7]; splitting the empty string gives one empty
                        // part, which is skipped, so a post with no qualifications gets an empty
                        // list.
                        List<Integer> qualIds = new ArrayList<>();
                        for (String part : rs.getString(18).split(",")) {
                            if (!part.isEmpty()) {
                                qualIds.add(Integer.parseInt(part));
                            }
                        }
                        // Columns 11 and 12 are read with getObject so that a NULL seniority bound
                        // stays null instead of becoming 0.
                        out.add(new Post(rs.getObject(1, UUID.class), rs.getObject(2, UUID.class),
                                rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6),
                                rs.getInt(7), rs.getInt(8), rs.getBoolean(9), rs.getBoolean(10),
                                (Integer) rs.getObject(11), (Integer) rs.getObject(12),
                                rs.getDouble(13), rs.getString(14), rs.getBoolean(15),
                                rs.getInt(16), rs.getBoolean(17), qualIds, rs.getInt(19)));
                    }
                }
            }
            return out;
        });
    }

    @Override
    public UUID create(UUID actor, Input in) {
        // Validation runs before the transaction opens, so bad input never touches the database.
        Input valid = validate(in);
        return db.tx(c -> {
            // Permission is checked against the site given in the input, so creating a post needs
            // rights at that site.
            Guard.require(c, actor, "post.create", valid.siteId());
            UUID id = UUID.randomUUID();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO duty_posts (id, site_id, name, code, assignment_mode,"
                            + " required_strength, min_ncos, requires_officer, requires_2ic,"
                            + " min_rank_seniority, max_rank_seniority, difficulty_weight,"
                            + " shift_pattern, is_armed, cooldown_cycles, created_by)"
                            + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                // bind fills all 16 placeholders in column order, ending with the actor as
                // created_by.
                bind(ps, id, valid, actor);
                ps.executeUpdate();
            } catch (SQLException e) {
                // mapUnique returns the exception to throw: a duplicate code at the site becomes a
                // readable message, and anything else stays a DataAccessException.
                throw mapUnique(e);
            }
            // Runs only after the insert succeeds, because the qualification rows refer to the new
            // post id.
            replaceQualifications(c, id, valid.qualificationIds());
            // Map.of rejects null values, which is fine here because validate guarantees code,
            // mode and strength are set.
            AuditLog.write(c, AuditLog.Event.of(actor, "post.created", "duty_post", id,
                    Map.of("code", valid.code(), "mode", valid.mode(),
                            "strength", valid.strength())));
            return id;
        });
    }

    @Override
    public void update(UUID actor, UUID id, Input in) {
        Input valid = validate(in);
        db.tx(c -> {
            // The site comes from the input, and the UPDATE below also requires it to match the
            // stored site, so a post cannot be moved to another site through this method.
            Guard.require(c, actor, "post.edit", valid.siteId());
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE duty_posts SET name=?, code=?, assignment_mode=?, required_strength=?,"
                            + " min_ncos=?, requires_officer=?, requires_2ic=?, min_rank_seniority=?,"
                            + " max_rank_seniority=?, difficulty_weight=?, shift_pattern=?,"
                            + " is_armed=?, cooldown_cycles=?, updated_at=now() WHERE id=? AND site_id=?")) {
                // The placeholder order must match the SET list, then id, then site_id; unlike
                // bind, there is no id first and no actor last.
                int i = 1;
                ps.setString(i++, valid.name());
                ps.setString(i++, valid.code());
                ps.setString(i++, valid.mode());
                ps.setInt(i++, valid.strength());
                ps.setInt(i++, valid.minNcos());
                ps.setBoolean(i++, valid.requiresOfficer());
                ps.setBoolean(i++, valid.requires2ic());
                Sql.nullableInt(ps, i++, valid.minSeniority());
                Sql.nullableInt(ps, i++, valid.maxSeniority());
                ps.setBigDecimal(i++, BigDecimal.valueOf(valid.difficulty()));
                ps.setString(i++, valid.shift());
                ps.setBoolean(i++, valid.armed());
                ps.setInt(i++, valid.cooldownCycles());
                ps.setObject(i++, id);
                ps.setObject(i, valid.siteId());
                // Zero rows means either no such post or a post at a different site; both give the
                // same message.
                if (ps.executeUpdate() != 1) {
                    throw new IllegalArgumentException("Duty post not found at that site.");
                }
            } catch (SQLException e) {
                throw mapUnique(e);
            }
            // The post's qualifications are replaced completely, so the caller must pass the full
            // set, not only the changes.
            replaceQualifications(c, id, valid.qualificationIds());
            AuditLog.write(c, AuditLog.Event.of(actor, "post.updated", "duty_post", id,
                    Map.of("code", valid.code(), "mode", valid.mode(),
                            "strength", valid.strength())));
            return null;
        });
    }

    @Override
    public void setActive(UUID actor, UUID id, boolean active) {
        db.tx(c -> {
            // The site is looked up from the post itself, which also raises "Duty post not found."
            // for an unknown id before any permission check.
            UUID site = siteOfPost(c, id);
            Guard.require(c, actor, "post.archive", site);
            // Only archiving is blocked by open appointments; restoring a post skips this check.
            if (!active) {
                // A retired post must not keep holders: relieve them first.
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT 1 FROM permanent_appointments WHERE duty_post_id = ?"
                                + " AND effective_to IS NULL")) {
                    ps.setObject(1, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            throw new IllegalArgumentException(
                                    "Relieve the appointment holder(s) before retiring this post.");
                        }
                    }
                }
            }
            // No row-count check is needed here, because siteOfPost has already shown that the
            // post exists.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE duty_posts SET is_active = ?, updated_at = now() WHERE id = ?")) {
                ps.setBoolean(1, active);
                ps.setObject(2, id);
                ps.executeUpdate();
            }
            // "post.restored" or "post.archived" is logged with no detail map, even when the flag
            // already had that value.
            AuditLog.write(c, AuditLog.Event.of(actor,
                    active ? "post.restored" : "post.archived", "duty_post", id, null));
            return null;
        });
    }

    // --- appointments ----------------------------------------------------

    @Override
    public List<Appointment> appointments(UUID actor, UUID siteId, boolean openOnly) {
        return db.tx(c -> {
            Guard.require(c, actor, "post.view");
            List<Appointment> out = new ArrayList<>();
            // The name column joins rank short name, surname and other names. Within each post,
            // 2ic rows come first (true sorts before false with DESC) and then the newest start
            // dates.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT pa.id, dp.id, dp.name, p.id,"
                            + " r.short_name || ' ' || p.surname || ' ' || p.other_names,"
                            + " p.army_number, pa.is_2ic, pa.effective_from, pa.effective_to,"
                            + " pa.standing_order_ref, p.status"
                            + " FROM permanent_appointments pa JOIN duty_posts dp ON dp.id = pa.duty_post_id"
                            + " JOIN personnel p ON p.id = pa.personnel_id"
                            + " JOIN ranks r ON r.id = p.rank_id"
                            + " WHERE (?::uuid IS NULL OR dp.site_id = ?)"
                            + " AND (NOT ? OR pa.effective_to IS NULL)"
                            + " ORDER BY dp.name, pa.is_2ic DESC, pa.effective_from DESC")) {
                ps.setObject(1, siteId);
                ps.setObject(2, siteId);
                // When openOnly is false, NOT ? is true and ended appointments are listed too;
                // when true, only rows with no end date remain.
                ps.setBoolean(3, openOnly);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // effective_to is NULL for a current appointment, so it becomes a null
                        // LocalDate instead of being converted.
                        Date to = rs.getDate(9);
                        out.add(new Appointment(rs.getObject(1, UUID.class),
                                rs.getObject(2, UUID.class), rs.getString(3),
                                rs.getObject(4, UUID.class), rs.getString(5),
                                rs.getString(6), rs.getBoolean(7), rs.getDate(8).toLocalDate(),
                                to == null ? null : to.toLocalDate(), rs.getString(10),
                                rs.getString(11)));
                    }
                }
            }
            return out;
        });
    }

    @Override
    public UUID appoint(UUID actor, UUID postId, UUID personnelId, boolean is2ic,
            LocalDate from, String orderRef) {
        // Checked before the transaction so a missing date fails without a database round trip.
        if (from == null) {
            throw new IllegalArgumentException("Effective date is required.");
        }
        return db.tx(c -> {
            // siteOfPost throws for an unknown post, so the later rs.next() on the same post id
            // always finds a row.
            UUID site = siteOfPost(c, postId);
            Guard.require(c, actor, "post.manage_permanent", site);

            // Post must be active and in a mode that has permanent slots.
            String mode;
            int strength;
            boolean active;
            // FOR UPDATE locks the post row for the rest of the surrounding transaction, so two
            // appointments to the same post run one after the other and the slot count below
            // cannot be read twice before either insert.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT assignment_mode, required_strength, is_active"
                            + " FROM duty_posts WHERE id = ? FOR UPDATE")) {
                ps.setObject(1, postId);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    mode = rs.getString(1);
                    strength = rs.getInt(2);
                    active = rs.getBoolean(3);
                }
            }
            if (!active) {
                throw new IllegalArgumentException("This post is retired.");
            }
            // PERMANENT and HYBRID posts are accepted; only ROTATIONAL is refused.
            if ("ROTATIONAL".equals(mode)) {
                throw new IllegalArgumentException(
                        "This post is purely rotational. Change its mode to Permanent or Hybrid first.");
            }

            // Soldier must be effective: right site, active.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT current_site_id, is_archived, status FROM personnel WHERE id = ?")) {
                ps.setObject(1, personnelId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new IllegalArgumentException("Soldier not found.");
                    }
                    // The soldier's current site must equal the post's site; a soldier with no
                    // current site also fails this test.
                    if (!site.equals(rs.getObject(1, UUID.class))) {
                        throw new IllegalArgumentException(
                                "That soldier is not currently at this post's site.");
                    }
                    // Archived soldiers are refused, and so are soldiers with status DISCHARGED;
                    // any other status is allowed.
                    if (rs.getBoolean(2) || "DISCHARGED".equals(rs.getString(3))) {
                        throw new IllegalArgumentException(
                                "That soldier is archived or discharged.");
                    }
                }
            }
            // Strength ceiling.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT count(*) FROM permanent_appointments"
                            + " WHERE duty_post_id = ? AND effective_to IS NULL")) {
                // Only open appointments count. With a required strength of 2 and two open
                // holders, count 2 >= 2 refuses a third appointment.
                ps.setObject(1, postId);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    if (rs.getInt(1) >= strength) {
                        throw new IllegalArgumentException("All " + strength
                                + " slot(s) of this post are already held by appointees.");
                    }
                }
            }

            UUID id = UUID.randomUUID();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO permanent_appointments"
                            + " (id, duty_post_id, personnel_id, is_2ic, effective_from,"
                            + " standing_order_ref, appointed_by) VALUES (?,?,?,?,?,?,?)")) {
                ps.setObject(1, id);
                ps.setObject(2, postId);
                ps.setObject(3, personnelId);
                ps.setBoolean(4, is2ic);
                ps.setObject(5, from);
                // A blank order reference is stored as NULL.
                ps.setString(6, Sql.blankToNull(orderRef));
                ps.setObject(7, actor);
                ps.executeUpdate();
            } catch (SQLException e) {
                // A unique violation on this insert is reported as the soldier already holding a
                // permanent appointment; any other SQL error is rethrown wrapped.
                if (new DataAccessException(e).isUniqueViolation()) {
                    throw new IllegalArgumentException(
                            "That soldier already holds a permanent appointment. Relieve them first.");
                }
                throw new DataAccessException(e);
            }
            AuditLog.write(c, AuditLog.Event.of(actor, "appointment.created",
                    "permanent_appointment", id,
                    Map.of("postId", postId.toString(),
                            "personnelId", personnelId.toString(), "is2ic", is2ic)));
            return id;
        });
    }

    @Override
    public void relieve(UUID actor, UUID appointmentId, LocalDate effectiveTo) {
        if (effectiveTo == null) {
            throw new IllegalArgumentException("Relief date is required.");
        }
        db.tx(c -> {
            UUID site;
            // FOR UPDATE OF pa locks only the appointment row and not the joined post, so two
            // reliefs of the same appointment cannot both see it as open.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT dp.site_id, pa.effective_from, pa.effective_to"
                            + " FROM permanent_appointments pa"
                            + " JOIN duty_posts dp ON dp.id = pa.duty_post_id"
                            + " WHERE pa.id = ? FOR UPDATE OF pa")) {
                ps.setObject(1, appointmentId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new IllegalArgumentException("Appointment not found.");
                    }
                    site = rs.getObject(1, UUID.class);
                    // A non-null effective_to means the appointment was already relieved, so
                    // relieving twice is refused.
                    if (rs.getDate(3) != null) {
                        throw new IllegalArgumentException("This appointment has already ended.");
                    }
                    // Relief on the same day the appointment starts is allowed; only an earlier
                    // date fails.
                    if (effectiveTo.isBefore(rs.getDate(2).toLocalDate())) {
                        throw new IllegalArgumentException(
                                "Relief date cannot be before the appointment began.");
                    }
                }
            }
            // Permission is checked after the lookup, because the appointment's site is only known
            // from that query.
            Guard.require(c, actor, "post.manage_permanent", site);
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE permanent_appointments SET effective_to = ? WHERE id = ?")) {
                ps.setObject(1, effectiveTo);
                ps.setObject(2, appointmentId);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actor, "appointment.relieved",
                    "permanent_appointment", appointmentId,
                    Map.of("effectiveTo", effectiveTo.toString())));
            return null;
        });
    }

    // --- relief pool -----------------------------------------------------

    @Override
    public List<ReliefMember> reliefPool(UUID actor, UUID postId) {
        return db.tx(c -> {
            // An unknown postId gives an empty list rather than an error, since nothing checks
            // that the post exists.
            Guard.require(c, actor, "post.view");
            List<ReliefMember> out = new ArrayList<>();
            // Members come in ascending priority, so priority 1 is listed first, with surname
            // breaking ties.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT p.id, r.short_name || ' ' || p.surname || ' ' || p.other_names,"
                            + " p.army_number, rp.priority, p.status"
                            + " FROM permanent_relief_pool rp JOIN personnel p ON p.id = rp.personnel_id"
                            + " JOIN ranks r ON r.id = p.rank_id"
                            + " WHERE rp.duty_post_id = ? ORDER BY rp.priority, p.surname")) {
                ps.setObject(1, postId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new ReliefMember(rs.getObject(1, UUID.class), rs.getString(2),
                                rs.getString(3), rs.getInt(4), rs.getString(5)));
                    }
                }
            }
            return out;
        });
    }

    @Override
    public void addRelief(UUID actor, UUID postId, UUID personnelId, int priority) {
        // The 1 to 20 range is checked before any database work.
        if (priority < 1 || priority > 20) {
            throw new IllegalArgumentException("Priority must be between 1 and 20.");
        }
        db.tx(c -> {
            Guard.require(c, actor, "post.manage_relief_pool", siteOfPost(c, postId));
            // Adding a soldier who is already in the pool does not fail; it overwrites their
            // priority.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO permanent_relief_pool (duty_post_id, personnel_id, priority)"
                            + " VALUES (?,?,?) ON CONFLICT (duty_post_id, personnel_id)"
                            + " DO UPDATE SET priority = EXCLUDED.priority")) {
                ps.setObject(1, postId);
                ps.setObject(2, personnelId);
                ps.setInt(3, priority);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actor, "relief_pool.added", "duty_post", postId,
                    Map.of("personnelId", personnelId.toString(), "priority", priority)));
            return null;
        });
    }

    @Override
    public void removeRelief(UUID actor, UUID postId, UUID personnelId) {
        db.tx(c -> {
            // Removing a soldier who is not in the pool deletes nothing and still writes the audit
            // entry.
            Guard.require(c, actor, "post.manage_relief_pool", siteOfPost(c, postId));
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM permanent_relief_pool WHERE duty_post_id = ? AND personnel_id = ?")) {
                ps.setObject(1, postId);
                ps.setObject(2, personnelId);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actor, "relief_pool.removed", "duty_post", postId,
                    Map.of("personnelId", personnelId.toString())));
            return null;
        });
    }

    // --- internals -------------------------------------------------------

    private static UUID siteOfPost(Connection c, UUID postId) throws SQLException {
        // Raises IllegalArgumentException for an unknown post, so every caller also gets an
        // existence check.
        try (PreparedStatement ps = c.prepareStatement("SELECT site_id FROM duty_posts WHERE id = ?")) {
            ps.setObject(1, postId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalArgumentException("Duty post not found.");
                }
                return rs.getObject(1, UUID.class);
            }
        }
    }

    /**
     * Binds the 16 INSERT placeholders of create in column order: id, site, the validated fields,
     * then the actor.
     */
    private static void bind(PreparedStatement ps, UUID id, Input valid, UUID actor)
            throws SQLException {
        int i = 1;
        ps.setObject(i++, id);
        ps.setObject(i++, valid.siteId());
        ps.setString(i++, valid.name());
        ps.setString(i++, valid.code());
        ps.setString(i++, valid.mode());
        ps.setInt(i++, valid.strength());
        ps.setInt(i++, valid.minNcos());
        ps.setBoolean(i++, valid.requiresOfficer());
        ps.setBoolean(i++, valid.requires2ic());
        Sql.nullableInt(ps, i++, valid.minSeniority());
        Sql.nullableInt(ps, i++, valid.maxSeniority());
        ps.setBigDecimal(i++, BigDecimal.valueOf(valid.difficulty()));
        ps.setString(i++, valid.shift());
        ps.setBoolean(i++, valid.armed());
        ps.setInt(i++, valid.cooldownCycles());
        ps.setObject(i, actor);
    }

    private static void replaceQualifications(Connection c, UUID postId, Set<Integer> ids)
            throws SQLException {
        // The existing links are deleted first, so a null or empty set leaves the post with no
        // qualifications.
        try (PreparedStatement del = c.prepareStatement(
                "DELETE FROM duty_post_qualifications WHERE duty_post_id = ?")) {
            del.setObject(1, postId);
            del.executeUpdate();
        }
        if (ids == null || ids.isEmpty()) {
            return;
        }
        try (PreparedStatement ins = c.prepareStatement(
                "INSERT INTO duty_post_qualifications (duty_post_id, qualification_id) VALUES (?, ?)")) {
            // Ids come from a Set, so the batch has no duplicate pairs; the ids are unboxed here,
            // so the set must not contain null.
            for (int qualificationId : ids) {
                ins.setObject(1, postId);
                ins.setInt(2, qualificationId);
                ins.addBatch();
            }
            ins.executeBatch();
        }
    }

    /**
     * Returns a new Input holding the trimmed and normalised values that create and update use
     * instead of the caller's object.
     */
    private static Input validate(Input i) {
        String name = Sql.require(i.name(), "Name", 80);
        // Upper-casing happens before the pattern check, so lower-case input is accepted and
        // stored upper-case.
        String code = Sql.require(i.code(), "Code", 12).toUpperCase();
        if (!CODE.matcher(code).matches()) {
            throw new IllegalArgumentException("Code must be 2-12 letters, digits or dashes.");
        }
        if (i.siteId() == null) {
            throw new IllegalArgumentException("Site is required.");
        }
        if (!MODES.contains(i.mode())) {
            throw new IllegalArgumentException("Choose an assignment mode.");
        }
        if (!SHIFTS.contains(i.shift())) {
            throw new IllegalArgumentException("Choose a shift pattern.");
        }
        if (i.strength() < 1 || i.strength() > 200) {
            throw new IllegalArgumentException("Required strength must be between 1 and 200.");
        }
        // The minimum NCO count may equal the required strength but not exceed it; for example, a
        // strength of 4 allows 0 to 4.
        if (i.minNcos() < 0 || i.minNcos() > i.strength()) {
            throw new IllegalArgumentException("Minimum NCOs must be between 0 and the required strength.");
        }
        // Each bound is optional; the two are compared only when both are set.
        if (i.minSeniority() != null && i.maxSeniority() != null
                && i.minSeniority() > i.maxSeniority()) {
            throw new IllegalArgumentException("Minimum rank cannot be senior to maximum rank.");
        }
        if (i.difficulty() < 0.1 || i.difficulty() > 5.0) {
            throw new IllegalArgumentException("Difficulty weight must be between 0.1 and 5.0.");
        }
        if (i.cooldownCycles() < 0 || i.cooldownCycles() > 12) {
            throw new IllegalArgumentException("Cooldown must be between 0 and 12 cycles.");
        }
        // requires2ic is forced to false when the strength is below 2. Difficulty is rounded to
        // two decimals, so 1.234 becomes Math.round(123.4) / 100.0 = 1.23.
        return new Input(i.siteId(), name, code, i.mode(), i.strength(), i.minNcos(),
                i.requiresOfficer(), i.requires2ic() && i.strength() >= 2, i.minSeniority(),
                i.maxSeniority(), Math.round(i.difficulty() * 100) / 100.0, i.shift(),
                i.armed(), i.cooldownCycles(), i.qualificationIds());
    }

    /**
     * Returns instead of throwing so that callers can write `throw mapUnique(e)`. Any unique
     * violation is reported as a duplicate post code.
     */
    private static RuntimeException mapUnique(SQLException e) {
        DataAccessException d = new DataAccessException(e);
        if (d.isUniqueViolation()) {
            return new IllegalArgumentException("A post with that code already exists at this site.");
        }
        return d;
    }
}
