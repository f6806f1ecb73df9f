/*
 * Stores leave passes in the database and moves them through their statuses. A pass goes from
 * APPLIED to RECOMMENDED to APPROVED; sync then makes it ACTIVE on its start date and OVERDUE once
 * its end date passes, until recordReturn closes it as RETURNED. REJECTED and CANCELLED end the
 * flow early. Each operation works inside a database transaction and calls Guard with a permission
 * name, and the decision steps share one transition helper that locks the pass row before checking
 * its status. sync also sets AVAILABLE soldiers to ON_PASS while they hold a started pass, and
 * recordReturn sets them back.
 */
package ng.army.nkwagu.dds.service;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ng.army.nkwagu.dds.db.AuditLog;
import ng.army.nkwagu.dds.db.Db;

public final class PassServiceImpl implements PassService {

    private final Db db;
    /**
     * The clock and zone together define today for every date rule and for sync.
     */
    private final Clock clock;
    private final ZoneId zone;

    public PassServiceImpl(Db db, Clock clock, ZoneId zone) {
        this.db = db;
        this.clock = clock;
        this.zone = zone;
    }

    /**
     * Reading the date through the injected clock in the configured zone makes the day boundary
     * follow that zone rather than the JVM default.
     */
    private LocalDate today() {
        return LocalDate.now(clock.withZone(zone));
    }

    @Override
    public List<Pass> list(UUID actor, String statusFilter, UUID personnelId) {
        // Statuses are brought up to date first, in their own transaction, so the list does not
        // show an APPROVED pass that should already be ACTIVE or OVERDUE.
        sync(actor);
        return db.tx(c -> {
            Guard.require(c, actor, "pass.view");
            List<Pass> out = new ArrayList<>();
            // Each filter is bound twice: a null value makes the IS NULL test true and switches
            // that filter off, and the casts give the database a type for the null parameter.
            // Recommender and approver use left joins because those steps may not have happened
            // yet.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT ps.id, p.id, r.short_name || ' ' || p.surname || ' ' || p.other_names,"
                            + " p.army_number, ps.pass_type, ps.starts_on, ps.ends_on, ps.destination,"
                            + " ps.status, ua.full_name, ur.full_name, uv.full_name, ps.decision_reason,"
                            + " ps.actual_return, ps.remarks"
                            + " FROM passes ps"
                            + " JOIN personnel p ON p.id = ps.personnel_id"
                            + " JOIN ranks r ON r.id = p.rank_id"
                            + " JOIN users ua ON ua.id = ps.applied_by"
                            + " LEFT JOIN users ur ON ur.id = ps.recommended_by"
                            + " LEFT JOIN users uv ON uv.id = ps.approved_by"
                            + " WHERE (?::text IS NULL OR ps.status = ?)"
                            + " AND (?::uuid IS NULL OR ps.personnel_id = ?)"
                            + " ORDER BY ps.starts_on DESC, p.surname")) {
                ps.setString(1, statusFilter);
                ps.setString(2, statusFilter);
                ps.setObject(3, personnelId);
                ps.setObject(4, personnelId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Only the actual return date is checked for null; the start and end dates
                        // are read without a check.
                        Date ret = rs.getDate(14);
                        out.add(new Pass(
                                rs.getObject(1, UUID.class), rs.getObject(2, UUID.class),
                                rs.getString(3), rs.getString(4), rs.getString(5),
                                rs.getDate(6).toLocalDate(), rs.getDate(7).toLocalDate(),
                                rs.getString(8), rs.getString(9), rs.getString(10), rs.getString(11),
                                rs.getString(12), rs.getString(13),
                                ret == null ? null : ret.toLocalDate(), rs.getString(15)));
                    }
                }
            }
            return out;
        });
    }

    @Override
    public UUID apply(UUID actor, UUID personnelId, String type, LocalDate starts, LocalDate ends,
                      String destination, String remarks) {
        // These checks run before any database work, and the type must match an entry of TYPES
        // exactly.
        if (!TYPES.contains(type)) throw new IllegalArgumentException("Choose a pass type.");
        if (starts == null || ends == null || ends.isBefore(starts)) {
            throw new IllegalArgumentException("The end date cannot be before the start date.");
        }
        // The end may be at most 120 days after the start: a pass starting on day 0 may end on day
        // 120, 121 days counted inclusively, but not on day 121.
        if (ends.isAfter(starts.plusDays(120))) {
            throw new IllegalArgumentException("A pass cannot exceed 120 days.");
        }
        // A start of yesterday is still allowed, leaving one day of slack; a start two days back
        // is refused.
        if (starts.isBefore(today().minusDays(1))) {
            throw new IllegalArgumentException("A pass cannot start in the past.");
        }
        return db.tx(c -> {
            Guard.require(c, actor, "pass.apply");

            String status;
            // Locking the soldier row makes concurrent applications for the same soldier wait for
            // each other, so the overlap check and the insert below act as one step.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT status, is_archived FROM personnel WHERE id = ? FOR UPDATE")) {
                ps.setObject(1, personnelId);
                try (ResultSet rs = ps.executeQuery()) {
                    // An archived soldier is reported as not found.
                    if (!rs.next() || rs.getBoolean(2)) {
                        throw new IllegalArgumentException("Soldier not found.");
                    }
                    status = rs.getString(1);
                }
            }
            if ("DISCHARGED".equals(status) || "SUSPENDED".equals(status)) {
                throw new IllegalArgumentException("A " + status.toLowerCase() + " soldier cannot be granted a pass.");
            }

            // No two open passes may overlap for the same soldier.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT 1 FROM passes WHERE personnel_id = ?"
                            + " AND status IN ('APPLIED','RECOMMENDED','APPROVED','ACTIVE','OVERDUE')"
                            + " AND starts_on <= ? AND ends_on >= ?")) {
                // Two date ranges overlap when each starts no later than the other ends, with both
                // ends inclusive: an existing pass from day 1 to day 10 blocks a new one from day
                // 10 to day 15. Rejected, cancelled and returned passes are not counted.
                ps.setObject(1, personnelId);
                ps.setObject(2, ends);
                ps.setObject(3, starts);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        throw new IllegalArgumentException(
                                "This soldier already has a pass overlapping those dates.");
                    }
                }
            }

            UUID id = UUID.randomUUID();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO passes (id, personnel_id, pass_type, starts_on, ends_on, destination,"
                            + " remarks, applied_by) VALUES (?,?,?,?,?,?,?,?)")) {
                ps.setObject(1, id);
                ps.setObject(2, personnelId);
                ps.setString(3, type);
                ps.setObject(4, starts);
                ps.setObject(5, ends);
                ps.setString(6, Sql.blankToNull(destination));
                ps.setString(7, Sql.blankToNull(remarks));
                ps.setObject(8, actor);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actor, "pass.applied", "pass", id,
                    Map.of("personnelId", personnelId.toString(), "type", type,
                            "from", starts.toString(), "to", ends.toString())));
            return id;
        });
    }

    @Override
    public void recommend(UUID actor, UUID passId) {
        // Only an APPLIED pass can be recommended, and the actor is stored as the recommender.
        transition(actor, passId, "pass.recommend", "APPLIED", "RECOMMENDED", "recommended_by",
                null, "pass.recommended");
    }

    @Override
    public void approve(UUID actor, UUID passId) {
        transition(actor, passId, "pass.approve", "RECOMMENDED", "APPROVED", "approved_by",
                null, "pass.approved");
        // Sync runs right after approval, in a separate transaction, so a pass whose dates already
        // cover today becomes ACTIVE, and its soldier ON_PASS, without waiting for the next sync.
        sync(actor);
    }

    @Override
    public void reject(UUID actor, UUID passId, String reason) {
        // The reason must have at least five characters after trimming, so a few spaces or a bare
        // 'no' are refused.
        if (reason == null || reason.trim().length() < 5) {
            throw new IllegalArgumentException("Give a reason for rejecting.");
        }
        // A rejection is allowed from APPLIED or RECOMMENDED and records the rejecting user in
        // approved_by, the same column an approval uses.
        transition(actor, passId, "pass.reject", "APPLIED,RECOMMENDED", "REJECTED", "approved_by",
                reason.trim(), "pass.rejected");
    }

    @Override
    public void cancel(UUID actor, UUID passId) {
        // Cancelling is possible until the pass starts; once sync makes it ACTIVE it can only be
        // closed with recordReturn. No user column is written.
        transition(actor, passId, "pass.cancel", "APPLIED,RECOMMENDED,APPROVED", "CANCELLED",
                null, null, "pass.cancelled");
    }

    @Override
    public void recordReturn(UUID actor, UUID passId, LocalDate returned) {
        // A null return date means the soldier returned today.
        LocalDate day = returned == null ? today() : returned;
        db.tx(c -> {
            Guard.require(c, actor, "pass.record_return");
            UUID personnelId;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT personnel_id, status, starts_on FROM passes WHERE id = ? FOR UPDATE")) {
                ps.setObject(1, passId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw new IllegalArgumentException("Pass not found.");
                    // Only passes that sync has started can be closed; an APPROVED pass whose
                    // start is still ahead cannot be returned.
                    if (!List.of("ACTIVE", "OVERDUE").contains(rs.getString(2))) {
                        throw new IllegalArgumentException("Only a pass that has started can be closed.");
                    }
                    // The return may come before the planned end but not before the start.
                    if (day.isBefore(rs.getDate(3).toLocalDate())) {
                        throw new IllegalArgumentException("The return date cannot be before the pass began.");
                    }
                    personnelId = rs.getObject(1, UUID.class);
                }
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE passes SET status = 'RETURNED', actual_return = ? WHERE id = ?")) {
                ps.setObject(1, day);
                ps.setObject(2, passId);
                ps.executeUpdate();
            }
            // The soldier goes back to AVAILABLE only if currently ON_PASS and holding no other
            // ACTIVE or OVERDUE pass; a status set by hand, such as SICK, is left alone.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE personnel SET status = 'AVAILABLE', updated_at = now()"
                            + " WHERE id = ? AND status = 'ON_PASS'"
                            + " AND NOT EXISTS (SELECT 1 FROM passes"
                            + " WHERE personnel_id = ? AND id <> ? AND status IN ('ACTIVE','OVERDUE'))")) {
                ps.setObject(1, personnelId);
                ps.setObject(2, personnelId);
                ps.setObject(3, passId);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actor, "pass.returned", "pass", passId,
                    Map.of("returned", day.toString())));
            return null;
        });
    }

    @Override
    public int sync(UUID actor) {
        // The date is read once, so all three updates compare against the same day even if the
        // transaction runs past midnight.
        LocalDate today = today();
        return db.tx(c -> {
            int changed = 0;
            // An APPROVED pass whose window contains today becomes ACTIVE: with today as day 5, a
            // pass from day 5 to day 9 is activated, while one starting on day 6 waits for a later
            // sync.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE passes SET status = 'ACTIVE' WHERE status = 'APPROVED'"
                            + " AND starts_on <= ? AND ends_on >= ?")) {
                ps.setObject(1, today);
                ps.setObject(2, today);
                changed += ps.executeUpdate();
            }
            // Passes whose end date has gone by become OVERDUE.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE passes SET status = 'OVERDUE'"
                            + " WHERE status IN ('ACTIVE','APPROVED') AND ends_on < ?")) {
                // APPROVED is included so that a pass approved but never activated before its end
                // goes straight to OVERDUE; for example, day 3 to day 4 seen first on day 5. This
                // update and the one above touch disjoint rows, since one needs ends_on on or
                // after today and the other before it.
                ps.setObject(1, today);
                changed += ps.executeUpdate();
            }
            // Keep the personnel status in step; only AVAILABLE moves to ON_PASS on its own,
            // other statuses are left as they are.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE personnel p SET status = 'ON_PASS', updated_at = now()"
                            + " WHERE p.status IN ('AVAILABLE')"
                            + " AND EXISTS (SELECT 1 FROM passes ps"
                            + " WHERE ps.personnel_id = p.id AND ps.status IN ('ACTIVE','OVERDUE'))")) {
                // This runs after the pass updates, so soldiers whose pass became ACTIVE in this
                // same call are moved at once.
                changed += ps.executeUpdate();
            }
            // changed adds the rows from all three updates; a repeated call on the same day finds
            // nothing left to change, returns 0 and writes no audit entry.
            if (changed > 0) {
                AuditLog.write(c, AuditLog.Event.of(actor, "pass.status_sync", "pass", null,
                        Map.of("changes", changed)));
            }
            return changed;
        });
    }

    private void transition(UUID actor, UUID passId, String perm, String fromStates, String to,
                            String actorColumn, String reason, String auditAction) {
        db.tx(c -> {
            Guard.require(c, actor, perm);
            String current = lock(c, passId);
            // fromStates is a comma-separated list of allowed current statuses, matched exactly
            // after the split; a status outside it is refused with a message naming both states.
            if (!List.of(fromStates.split(",")).contains(current)) {
                throw new IllegalArgumentException(
                        "A " + current.toLowerCase() + " pass cannot be moved to " + to.toLowerCase() + ".");
            }
            // The target column is one of two fixed names, never taken from input,
            // so building the statement around it cannot inject anything.
            String column = "recommended_by".equals(actorColumn) ? "recommended_by" : "approved_by";
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE passes SET status = ?, " + column + " = COALESCE(?, " + column
                            + "), decision_reason = COALESCE(?, decision_reason) WHERE id = ?")) {
                ps.setString(1, to);
                // With no actor column, null is bound and COALESCE keeps the existing approved_by,
                // so cancel writes only the status; in the same way, a null reason keeps any
                // stored decision_reason.
                ps.setObject(2, actorColumn == null ? null : actor);
                ps.setString(3, reason);
                ps.setObject(4, passId);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actor, auditAction, "pass", passId,
                    reason == null ? null : Map.of("reason", reason)));
            return null;
        });
    }

    /**
     * Reads the status under a row lock held until the surrounding transaction ends, so two
     * decisions on the same pass run one after the other and the second sees the first one's
     * result. It must be called inside a transaction.
     */
    private static String lock(Connection c, UUID passId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT status FROM passes WHERE id = ? FOR UPDATE")) {
            ps.setObject(1, passId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("Pass not found.");
                return rs.getString(1);
            }
        }
    }
}
