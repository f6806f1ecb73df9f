/*
 * Turns a CSV of soldiers into validated personnel records, and writes a site's personnel back out
 * as CSV. preview parses the text, maps header names to column positions, and checks each row
 * against the known ranks and existing army numbers. It returns per-row problems together with
 * ready-built inputs. importAll reruns preview and, only when the result is importable, hands each
 * input to the personnel service and logs one audit event. exportPersonnel needs an export
 * permission and an accepted authenticator code before it lists a site's non-archived soldiers and
 * logs the count.
 */
package ng.army.nkwagu.dds.service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ng.army.nkwagu.dds.auth.AuthService;
import ng.army.nkwagu.dds.db.AuditLog;
import ng.army.nkwagu.dds.db.Db;
import ng.army.nkwagu.dds.util.Csv;

public final class ImportExportServiceImpl implements ImportExportService {

    /**
     * Columns the header must contain; every other column, such as enlistment_date, phone or unit,
     * is optional and reads as empty when absent.
     */
    private static final List<String> REQUIRED = List.of("army_number", "surname", "other_names", "rank");

    private final Db db;
    private final AuthService auth;
    private final PersonnelService personnel;
    private final ReferenceService reference;

    public ImportExportServiceImpl(Db db, AuthService auth, PersonnelService personnel,
                                   ReferenceService reference) {
        this.db = db;
        this.auth = auth;
        this.personnel = personnel;
        this.reference = reference;
    }

    // ---- import ----

    @Override
    public Preview preview(UUID actor, UUID siteId, String csv) {
        // The permission check runs in its own transaction before any parsing, so it applies even
        // when the file turns out to be empty.
        db.tx(c -> Guard.require(c, actor, "personnel.import"));

        List<String> fileProblems = new ArrayList<>();
        List<List<String>> table = Csv.parse(csv == null ? "" : csv);
        if (table.isEmpty()) return new Preview(List.of("The file is empty."), List.of());
        // The limit is 5001 because the first row is the header: a header plus 5000 soldiers
        // passes, while a header plus 5001 is refused.
        if (table.size() > 5001) {
            return new Preview(List.of("A single import may contain at most 5000 soldiers."), List.of());
        }

        Map<String, Integer> col = new HashMap<>();
        List<String> header = table.get(0);
        for (int i = 0; i < header.size(); i++) {
            // Headers are normalised before lookup, so 'Army Number' becomes army_number; if two
            // headers normalise to the same name, the later column wins because put overwrites.
            col.put(header.get(i).trim().toLowerCase(Locale.ROOT).replace(' ', '_'), i);
        }
        for (String r : REQUIRED) {
            if (!col.containsKey(r)) fileProblems.add("Missing column: " + r);
        }
        if (!fileProblems.isEmpty()) return new Preview(fileProblems, List.of());

        // Each rank can be found by its short name and by its full name, both lower-cased, so the
        // rank cell matches regardless of case.
        Map<String, ReferenceService.Rank> ranks = new HashMap<>();
        for (ReferenceService.Rank r : reference.ranks()) {
            ranks.put(r.shortName().toLowerCase(Locale.ROOT), r);
            ranks.put(r.fullName().toLowerCase(Locale.ROOT), r);
        }
        Set<String> existing = existingArmyNumbers();
        Set<String> seen = new HashSet<>();
        // Without the contact permission, the contact columns are ignored and the created records
        // get no contact.
        boolean mayHaveContact = db.tx(c -> Guard.load(c, actor).can("personnel.view_contact"));

        List<ParsedRow> rows = new ArrayList<>();
        for (int i = 1; i < table.size(); i++) {
            List<String> cells = table.get(i);
            List<String> problems = new ArrayList<>();

            String army = cell(cells, col, "army_number").toUpperCase(Locale.ROOT);
            String surname = cell(cells, col, "surname");
            String other = cell(cells, col, "other_names");
            String rankText = cell(cells, col, "rank");
            ReferenceService.Rank rank = ranks.get(rankText.toLowerCase(Locale.ROOT));

            // The else-if chain reports only the first army-number problem. A number enters seen
            // only after passing the format and existing checks, so of two identical new numbers
            // the second is the one flagged. Numbers are upper-cased first, so 'ab/12' and 'AB/12'
            // count as the same.
            if (army.isEmpty()) problems.add("army number is empty");
            else if (!army.matches("[A-Z0-9/-]{3,24}")) problems.add("army number '" + army + "' has invalid characters");
            else if (existing.contains(army)) problems.add("army number " + army + " already exists");
            else if (!seen.add(army)) problems.add("army number " + army + " appears twice in the file");

            if (surname.isEmpty()) problems.add("surname is empty");
            if (other.isEmpty()) problems.add("other names are empty");
            if (rank == null) problems.add("unknown rank '" + rankText + "'");

            LocalDate enlisted = null;
            String dateText = cell(cells, col, "enlistment_date");
            if (!dateText.isEmpty()) {
                try {
                    // Only ISO yyyy-mm-dd is accepted; an empty cell leaves the date null rather
                    // than raising a problem.
                    enlisted = LocalDate.parse(dateText);
                } catch (DateTimeParseException e) {
                    problems.add("enlistment date '" + dateText + "' is not yyyy-mm-dd");
                }
            }

            PersonnelService.Contact contact = mayHaveContact
                    ? new PersonnelService.Contact(cell(cells, col, "phone"), cell(cells, col, "next_of_kin"),
                    cell(cells, col, "next_of_kin_phone"), cell(cells, col, "address"))
                    : null;
            // An input is built only for a row with no problems, which also guarantees rank is
            // non-null here; the site id fills both home and current site, and qualifications stay
            // null.
            PersonnelService.Input input = problems.isEmpty() ? new PersonnelService.Input(
                    army, surname, other, rank.id(), cell(cells, col, "unit"), cell(cells, col, "corps"),
                    siteId, siteId, enlisted, contact, null) : null;
            // i + 1 is the line number in the file: the first data row, index 1, is reported as
            // row 2 because the header is row 1.
            rows.add(new ParsedRow(i + 1, input, problems));
        }
        return new Preview(List.of(), rows);
    }

    @Override
    public int importAll(UUID actor, UUID siteId, String csv) {
        // Parsing and validation run again instead of reusing an earlier preview, so numbers that
        // have become duplicates since then are caught again.
        Preview p = preview(actor, siteId, csv);
        if (!p.importable()) {
            throw new IllegalArgumentException("The file still has problems; fix them and preview again.");
        }
        int n = 0;
        for (ParsedRow r : p.rows()) {
            personnel.create(actor, r.input());
            n++;
        }
        // Copied into an effectively final variable because the lambda below cannot capture n,
        // which was reassigned in the loop.
        int count = n;
        db.tx(c -> {
            Guard.require(c, actor, "personnel.import");
            AuditLog.write(c, AuditLog.Event.of(actor, "personnel.imported", "personnel", null,
                    Map.of("count", count, "siteId", siteId.toString())));
            return null;
        });
        return n;
    }

    private Set<String> existingArmyNumbers() {
        return db.read(c -> {
            Set<String> out = new HashSet<>();
            // Reads every army number in the table, archived soldiers included, so an import
            // cannot reuse any of them.
            try (PreparedStatement ps = c.prepareStatement("SELECT army_number FROM personnel");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1));
            }
            return out;
        });
    }

    private static String cell(List<String> cells, Map<String, Integer> col, String name) {
        Integer i = col.get(name);
        // A column absent from the header and a row shorter than the header both yield an empty
        // string; present cells are trimmed.
        return i == null || i >= cells.size() ? "" : cells.get(i).trim();
    }

    // ---- export ----

    @Override
    public String exportPersonnel(UUID actor, UUID siteId, String totpCode) {
        db.tx(c -> Guard.require(c, actor, "personnel.export"));
        // Besides the permission, export needs a fresh authenticator code, and a rejected code
        // stops the export before any data is read.
        if (!auth.confirmStepUp(actor, totpCode)) {
            throw new IllegalArgumentException("The authenticator code was not accepted. Export cancelled.");
        }
        List<PersonnelService.Row> rows =
                personnel.list(actor, new PersonnelService.Filter(null, siteId, null, false));
        StringBuilder sb = new StringBuilder(Csv.line(List.of("army_number", "surname", "other_names", "rank",
                "unit", "corps", "status", "enlistment_date", "qualifications")));
        for (PersonnelService.Row r : rows) {
            // A missing unit, corps or enlistment date becomes an empty cell, and qualification
            // names are joined with '; ' into one cell, so each line has as many fields as the
            // header.
            sb.append(Csv.line(List.of(r.armyNumber(), r.surname(), r.otherNames(), r.rankShort(),
                    nz(r.unit()), nz(r.corps()), r.status(),
                    r.enlisted() == null ? "" : r.enlisted().toString(),
                    String.join("; ", r.qualificationNames()))));
        }
        int count = rows.size();
        // The export is audited only after the CSV has been built, recording how many soldiers
        // were written and for which site.
        db.tx(c -> {
            AuditLog.write(c, AuditLog.Event.of(actor, "personnel.exported", "personnel", null,
                    Map.of("count", count, "siteId", siteId.toString())));
            return null;
        });
        return sb.toString();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
