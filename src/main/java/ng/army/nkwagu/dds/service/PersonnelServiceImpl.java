/*
 * Implements the personnel register. Each public method runs inside one db.tx transaction, checks
 * the actor's permission with Guard.require first, and then reads or writes the personnel tables.
 * Each write, and each contact read, ends with an AuditLog entry in the same transaction. Reads
 * share the SELECT text and the query method, which turns every result row into a Row, including
 * the qualification pairs packed into one column. Contact fields are stored encrypted per column,
 * with associated data from aad, and create and update validate input before their transaction
 * opens.
 */
package ng.army.nkwagu.dds.service;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import ng.army.nkwagu.dds.db.AuditLog;
import ng.army.nkwagu.dds.db.DataAccessException;
import ng.army.nkwagu.dds.db.Db;
import ng.army.nkwagu.dds.rbac.UserSession;
import ng.army.nkwagu.dds.security.FieldCrypto;

public final class PersonnelServiceImpl implements PersonnelService {

    /**
     * Used with matches(), so the whole string must fit. validate upper-cases the input first, so
     * "na/123" passes and is stored as "NA/123".
     */
    private static final Pattern ARMY_NO = Pattern.compile("[A-Z0-9/-]{3,24}");
    /**
     * Checked against the trimmed value, which must be 7 to 20 characters of digits, '+',
     * brackets, spaces or hyphens.
     */
    private static final Pattern PHONE = Pattern.compile("[0-9+() -]{7,20}");

    private final Db db;
    private final FieldCrypto crypto;

    /**
     * query reads these columns by position, so their order is fixed: 1 to 15 are plain values and
     * 16 is the qualification aggregate. Because ranks and sites are inner joins, a personnel row
     * whose rank or current site has no match is never returned. Callers append their own WHERE
     * clause.
     */
    private static final String SELECT =
            "SELECT p.id, p.army_number, p.surname, p.other_names, p.rank_id, r.short_name, r.seniority, "
          + "p.unit, p.corps, p.home_site_id, p.current_site_id, s.name, p.status, p.is_archived, "
          + "p.date_of_enlistment, "
          + "COALESCE((SELECT string_agg(q.id::text || ':' || q.name, ',' ORDER BY q.name) "
          + "           FROM personnel_qualifications pq JOIN qualifications q ON q.id = pq.qualification_id "
          + "           WHERE pq.personnel_id = p.id), '') "
          + "FROM personnel p JOIN ranks r ON r.id = p.rank_id JOIN sites s ON s.id = p.current_site_id";

    public PersonnelServiceImpl(Db db, FieldCrypto crypto) {
        this.db = db;
        this.crypto = crypto;
    }

    @Override
    public List<Row> list(UUID actor, Filter f) {
        return db.tx(c -> {
            Guard.require(c, actor, "personnel.view");
            // "WHERE TRUE" lets every optional filter below be appended as " AND ..." without
            // tracking which one comes first.
            StringBuilder sql = new StringBuilder(SELECT).append(" WHERE TRUE");
            List<Object> args = new ArrayList<>();
            if (!f.includeArchived()) sql.append(" AND NOT p.is_archived");
            if (f.siteId() != null) {
                sql.append(" AND p.current_site_id = ?");
                args.add(f.siteId());
            }
            if (f.status() != null && !f.status().isBlank()) {
                sql.append(" AND p.status = ?");
                args.add(f.status());
            }
            if (f.search() != null && !f.search().isBlank()) {
                sql.append(" AND (p.surname ILIKE ? OR p.other_names ILIKE ? OR p.army_number ILIKE ?)");
                // Backslashes are escaped first so the escapes added for '%' and '_' are not
                // doubled. For example, "a_1" becomes "%a\_1%", where the underscore matches only
                // itself, anywhere in the value and ignoring case under ILIKE.
                String like = "%" + f.search().trim().replace("\\", "\\\\")
                        .replace("%", "\\%").replace("_", "\\_") + "%";
                // The same pattern is added once for each of the three placeholders.
                args.add(like); args.add(like); args.add(like);
            }
            // The most senior ranks come first, then the names in alphabetical order.
            sql.append(" ORDER BY r.seniority DESC, p.surname, p.other_names");
            return query(c, sql.toString(), args);
        });
    }

    @Override
    public Row get(UUID actor, UUID id) {
        return db.tx(c -> {
            Guard.require(c, actor, "personnel.view");
            // If the id matches nothing, the empty list becomes the not-found error; otherwise the
            // first row is returned.
            List<Row> rows = query(c, SELECT + " WHERE p.id = ?", List.of(id));
            if (rows.isEmpty()) throw new IllegalArgumentException("Soldier not found.");
            return rows.get(0);
        });
    }

    @Override
    public Contact contact(UUID actor, UUID id) {
        return db.tx(c -> {
            // This needs its own permission, separate from personnel.view, because it returns
            // decrypted fields.
            Guard.require(c, actor, "personnel.view_contact");
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT phone_number_enc, next_of_kin_name_enc, next_of_kin_phone_enc, address_enc "
                  + "FROM personnel WHERE id = ?")) {
                ps.setObject(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw new IllegalArgumentException("Soldier not found.");
                    // Each column is decrypted with the same associated data that enc used when
                    // writing it, so the column name and record id must match those used at
                    // insert.
                    Contact out = new Contact(
                            crypto.decrypt(rs.getBytes(1), aad("phone", id)),
                            crypto.decrypt(rs.getBytes(2), aad("nok_name", id)),
                            crypto.decrypt(rs.getBytes(3), aad("nok_phone", id)),
                            crypto.decrypt(rs.getBytes(4), aad("address", id)));
                    // The view is logged only after every field has been decrypted, and it commits
                    // with the transaction, so each returned contact leaves an audit entry.
                    AuditLog.write(c, AuditLog.Event.of(actor, "personnel.contact_viewed",
                            "personnel", id, null));
                    return out;
                }
            }
        });
    }

    @Override
    public UUID create(UUID actor, Input in) {
        // Validation runs before the transaction, so bad input is rejected without opening a
        // transaction.
        Input v = validate(in);
        return db.tx(c -> {
            UserSession s = Guard.require(c, actor, "personnel.create");
            // The id is made here, not by the database, because enc needs it for the associated
            // data before the row exists.
            UUID id = UUID.randomUUID();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO personnel (id, army_number, surname, other_names, rank_id, unit, corps, "
                  + "home_site_id, current_site_id, date_of_enlistment, phone_number_enc, "
                  + "next_of_kin_name_enc, next_of_kin_phone_enc, address_enc, created_by) "
                  + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                // The running index keeps the setters in step with the 15 placeholders, so any
                // change to the column list must change both.
                int i = 1;
                ps.setObject(i++, id);
                ps.setString(i++, v.armyNumber());
                ps.setString(i++, v.surname());
                ps.setString(i++, v.otherNames());
                ps.setInt(i++, v.rankId());
                ps.setString(i++, v.unit());
                ps.setString(i++, v.corps());
                ps.setObject(i++, v.homeSiteId());
                ps.setObject(i++, v.currentSiteId());
                Sql.date(ps, i++, v.enlisted());
                // Without view_contact, the supplied contact is ignored and all four encrypted
                // columns are stored as null.
                Contact ct = s.can("personnel.view_contact") ? v.contact() : null;
                ps.setBytes(i++, enc(ct == null ? null : ct.phone(), "phone", id));
                ps.setBytes(i++, enc(ct == null ? null : ct.nextOfKinName(), "nok_name", id));
                ps.setBytes(i++, enc(ct == null ? null : ct.nextOfKinPhone(), "nok_phone", id));
                ps.setBytes(i++, enc(ct == null ? null : ct.address(), "address", id));
                // This is the last placeholder (15), so the index is not advanced.
                ps.setObject(i, actor);
                ps.executeUpdate();
            } catch (SQLException e) {
                // A unique violation becomes a readable duplicate-army-number message; other SQL
                // errors are wrapped in DataAccessException.
                throw mapUnique(e);
            }
            // If qualificationIds is null, replaceQualifications only deletes, which finds nothing
            // on a new row.
            if (s.can("personnel.manage_qualifications")) replaceQualifications(c, id, v.qualificationIds());
            // Map.of rejects null values. The army number and rankId are never null here, and the
            // site id is turned into a string by String.valueOf.
            AuditLog.write(c, AuditLog.Event.of(actor, "personnel.created", "personnel", id,
                    Map.of("armyNumber", v.armyNumber(), "rankId", v.rankId(),
                            "siteId", String.valueOf(v.currentSiteId()))));
            return id;
        });
    }

    @Override
    public void update(UUID actor, UUID id, Input in) {
        Input v = validate(in);
        db.tx(c -> {
            UserSession s = Guard.require(c, actor, "personnel.edit");
            // FOR UPDATE OF p locks only the personnel row until commit, so "before" stays the
            // state the change list is built against.
            Row before = query(c, SELECT + " WHERE p.id = ? FOR UPDATE OF p", List.of(id))
                    .stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Soldier not found."));
            if (before.archived()) {
                throw new IllegalArgumentException("Archived records cannot be edited. Restore the soldier first.");
            }
            // Contact and qualification columns are not written here; they are updated below only
            // when permitted.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE personnel SET army_number=?, surname=?, other_names=?, rank_id=?, unit=?, corps=?, "
                  + "home_site_id=?, current_site_id=?, date_of_enlistment=?, updated_at=now() WHERE id=?")) {
                int i = 1;
                ps.setString(i++, v.armyNumber());
                ps.setString(i++, v.surname());
                ps.setString(i++, v.otherNames());
                ps.setInt(i++, v.rankId());
                ps.setString(i++, v.unit());
                ps.setString(i++, v.corps());
                ps.setObject(i++, v.homeSiteId());
                ps.setObject(i++, v.currentSiteId());
                Sql.date(ps, i++, v.enlisted());
                // The id is the tenth placeholder, after the nine values being set.
                ps.setObject(i, id);
                ps.executeUpdate();
            } catch (SQLException e) {
                throw mapUnique(e);
            }
            // Only army number, rank and current site are compared. For example, a rank change
            // from 5 to 7 gives {"rankId": {"from": 5, "to": 7}}, kept in insertion order for the
            // audit entry.
            Map<String, Object> changed = new LinkedHashMap<>();
            if (!before.armyNumber().equals(v.armyNumber()))
                changed.put("armyNumber", Map.of("from", before.armyNumber(), "to", v.armyNumber()));
            if (before.rankId() != v.rankId())
                changed.put("rankId", Map.of("from", before.rankId(), "to", v.rankId()));
            if (!before.currentSiteId().equals(v.currentSiteId()))
                changed.put("currentSiteId", Map.of("from", before.currentSiteId().toString(), "to", v.currentSiteId().toString()));
            // A null contact leaves the stored fields untouched. Otherwise all four are
            // overwritten, so a blank field clears its column through enc.
            if (v.contact() != null && s.can("personnel.view_contact")) {
                Contact ct = v.contact();
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE personnel SET phone_number_enc=?, next_of_kin_name_enc=?, "
                      + "next_of_kin_phone_enc=?, address_enc=? WHERE id=?")) {
                    ps.setBytes(1, enc(ct.phone(), "phone", id));
                    ps.setBytes(2, enc(ct.nextOfKinName(), "nok_name", id));
                    ps.setBytes(3, enc(ct.nextOfKinPhone(), "nok_phone", id));
                    ps.setBytes(4, enc(ct.address(), "address", id));
                    ps.setObject(5, id);
                    ps.executeUpdate();
                }
                // The audit records only that contact details changed, never their values.
                changed.put("contactDetails", "updated");
            }
            // A null set keeps the current qualifications, while an empty set removes them all.
            // The ids are sorted so the audit entry does not depend on set order.
            if (s.can("personnel.manage_qualifications") && v.qualificationIds() != null) {
                replaceQualifications(c, id, v.qualificationIds());
                changed.put("qualifications", v.qualificationIds().stream().sorted().toList());
            }
            AuditLog.write(c, AuditLog.Event.of(actor, "personnel.updated", "personnel", id, changed));
            // db.tx needs a return value, so this void update returns null.
            return null;
        });
    }

    @Override
    public void setStatus(UUID actor, UUID id, String status) {
        // The status is checked against MANUAL_STATUSES before any transaction opens.
        if (!MANUAL_STATUSES.contains(status)) {
            throw new IllegalArgumentException("Status " + status + " cannot be set by hand.");
        }
        db.tx(c -> {
            Guard.require(c, actor, "personnel.edit");
            // The row is locked so the ON_PASS check and the update below see the same status.
            Row before = query(c, SELECT + " WHERE p.id = ? FOR UPDATE OF p", List.of(id))
                    .stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Soldier not found."));
            // A soldier on pass cannot be moved to another status here.
            if ("ON_PASS".equals(before.status())) {
                throw new IllegalArgumentException(
                        "This soldier is on an active pass. Record the return on the Passes screen first.");
            }
            // The update count is not checked because the locked select above has already proved
            // the row exists.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE personnel SET status = ?, updated_at = now() WHERE id = ?")) {
                ps.setString(1, status);
                ps.setObject(2, id);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actor, "personnel.status_changed", "personnel", id,
                    Map.of("from", before.status(), "to", status)));
            return null;
        });
    }

    @Override
    public void setArchived(UUID actor, UUID id, boolean archived) {
        db.tx(c -> {
            Guard.require(c, actor, "personnel.archive");
            // Restoring (archived false) skips this check.
            if (archived) {
                // Cannot archive someone who still holds a permanent appointment.
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT 1 FROM permanent_appointments WHERE personnel_id = ? AND effective_to IS NULL")) {
                    ps.setObject(1, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            throw new IllegalArgumentException(
                                    "Relieve this soldier of the permanent appointment before archiving.");
                        }
                    }
                }
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE personnel SET is_archived = ?, updated_at = now() WHERE id = ?")) {
                ps.setBoolean(1, archived);
                ps.setObject(2, id);
                // An unknown id updates no rows and is reported as not found. For an archive
                // request, the appointment check above has already found nothing for that id.
                if (ps.executeUpdate() != 1) {
                    throw new IllegalArgumentException("Soldier not found.");
                }
            }
            AuditLog.write(c, AuditLog.Event.of(actor,
                    archived ? "personnel.archived" : "personnel.restored",
                    "personnel", id, null));
            return null;
        });
    }

    // --- Internals

    private static List<Row> query(Connection c, String sql, List<?> args) throws SQLException {
        // Binds args to placeholders 1..n in list order, so callers must list them in the order
        // the ? marks appear in sql.
        List<Row> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.size(); i++) ps.setObject(i + 1, args.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    List<Integer> qids = new ArrayList<>();
                    List<String> qnames = new ArrayList<>();
                    // Column 16 is the COALESCE'd aggregate in SELECT, so it is never null; a
                    // soldier with no qualifications gives "". Each part is split at its first
                    // colon, so "3:Driver,7:Medic" gives ids [3, 7] and names [Driver, Medic],
                    // both in name order. Parts break only at a comma before "<id>:", so a name
                    // may itself hold a comma.
                    String agg = rs.getString(16);
                    if (!agg.isEmpty()) {
                        for (String part : agg.split(",(?=\\d+:)")) {
                            int colon = part.indexOf(':');
                            qids.add(Integer.parseInt(part.substring(0, colon)));
                            qnames.add(part.substring(colon + 1));
                        }
                    }
                    // The enlistment date may be null and stays null in the Row.
                    Date enl = rs.getDate(15);
                    // These positions must match the column order in SELECT.
                    out.add(new Row(
                            rs.getObject(1, UUID.class), rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getInt(5), rs.getString(6), rs.getInt(7),
                            rs.getString(8), rs.getString(9),
                            rs.getObject(10, UUID.class), rs.getObject(11, UUID.class),
                            rs.getString(12), rs.getString(13), rs.getBoolean(14),
                            enl == null ? null : enl.toLocalDate(),
                            qids, qnames));
                }
            }
        }
        return out;
    }

    /**
     * Replaces all qualification links for a soldier by deleting them all and then inserting the
     * given ids in one batch. Since ids is a Set, no pair is inserted twice.
     */
    private static void replaceQualifications(Connection c, UUID id, Set<Integer> ids)
            throws SQLException {
        try (PreparedStatement del = c.prepareStatement(
                "DELETE FROM personnel_qualifications WHERE personnel_id = ?")) {
            del.setObject(1, id);
            del.executeUpdate();
        }
        // A null set leaves the soldier with no qualifications.
        if (ids == null) return;
        try (PreparedStatement ins = c.prepareStatement(
                "INSERT INTO personnel_qualifications (personnel_id, qualification_id) VALUES (?, ?)")) {
            for (int q : ids) {
                ins.setObject(1, id);
                ins.setInt(2, q);
                ins.addBatch();
            }
            ins.executeBatch();
        }
    }

    /**
     * Returns a normalised copy of the input: the army number is upper-cased, and blank optional
     * text and contact fields become null.
     */
    private Input validate(Input in) {
        String army = Sql.require(in.armyNumber(), "Army number", 24).toUpperCase();
        if (!ARMY_NO.matcher(army).matches()) {
            throw new IllegalArgumentException(
                    "Army number may only contain letters, digits, '/' and '-' (3-24 characters).");
        }
        String surname = Sql.require(in.surname(), "Surname", 60);
        String other = Sql.require(in.otherNames(), "Other names", 80);
        // Both site ids are required because current_site_id feeds the SELECT join and update
        // compares it without a null check.
        if (in.homeSiteId() == null || in.currentSiteId() == null) {
            throw new IllegalArgumentException("Home site and current site are required.");
        }
        // A null enlistment date is allowed, and so is today's date; only later dates are
        // rejected.
        if (in.enlisted() != null && in.enlisted().isAfter(LocalDate.now())) {
            throw new IllegalArgumentException("Date of enlistment cannot be in the future.");
        }
        Contact ct = in.contact();
        if (ct != null) {
            // Only the two phone fields are pattern-checked, and blank ones are skipped.
            for (String ph : new String[]{ct.phone(), ct.nextOfKinPhone()}) {
                if (ph != null && !ph.isBlank() && !PHONE.matcher(ph.trim()).matches()) {
                    throw new IllegalArgumentException(
                            "Phone numbers may contain only digits, spaces, '+', '-' and brackets.");
                }
            }
            ct = new Contact(Sql.blankToNull(ct.phone()), Sql.blankToNull(ct.nextOfKinName()),
                    Sql.blankToNull(ct.nextOfKinPhone()), Sql.blankToNull(ct.address()));
        }
        // rankId and qualificationIds pass through unchecked.
        return new Input(army, surname, other, in.rankId(), Sql.blankToNull(in.unit()),
                Sql.blankToNull(in.corps()), in.homeSiteId(), in.currentSiteId(), in.enlisted(),
                ct, in.qualificationIds());
    }

    /**
     * A null or blank value is stored as null; otherwise the trimmed text is encrypted with the
     * column's associated data.
     */
    private byte[] enc(String value, String column, UUID id) {
        return (value == null || value.isBlank()) ? null : crypto.encrypt(value.trim(), aad(column, id));
    }

    /**
     * For example, aad("phone", id) gives "personnel.phone:" followed by the id, which ties the
     * ciphertext to one column of one soldier.
     */
    static String aad(String column, UUID id) {
        return "personnel." + column + ":" + id;
    }

    /**
     * Returns the exception for the caller to throw, so the call sites can write "throw
     * mapUnique(e)".
     */
    private static RuntimeException mapUnique(SQLException e) {
        DataAccessException d = new DataAccessException(e);
        if (d.isUniqueViolation()) {
            return new IllegalArgumentException("A soldier with that army number already exists.");
        }
        return d;
    }

}
