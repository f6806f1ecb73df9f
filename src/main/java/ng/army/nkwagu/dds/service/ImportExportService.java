package ng.army.nkwagu.dds.service;

import java.util.List;
import java.util.UUID;

/**
 * CSV bulk import of personnel, and CSV export of the personnel list.
 *
 * <p>{@link #preview} parses and validates a file so its problems can be shown before
 * {@link #importAll} is called.
 */
public interface ImportExportService {

    /** The import-file template: a header row and one example row. */
    String TEMPLATE =
            "army_number,surname,other_names,rank,unit,corps,enlistment_date,phone,next_of_kin,next_of_kin_phone,address\r\n"
          + "NA/12/34567,Okeke,Chinedu Emeka,Cpl,Engr Bn,NAE,2019-03-14,,,,\r\n";

    /** One parsed row, valid or not, carried so a preview can show it either way. */
    record ParsedRow(int line, PersonnelService.Input input, List<String> problems) {
        /**
         * A row is valid only when it has no problems.
         */
        public boolean valid() { return problems.isEmpty(); }
    }

    /** The whole-file verdict a preview shows. */
    record Preview(List<String> fileProblems, List<ParsedRow> rows) {
        /**
         * Recounted on every call; nothing is cached.
         */
        public int validCount() { return (int) rows.stream().filter(ParsedRow::valid).count(); }
        /**
         * Derived: 10 rows with 7 valid gives 3 invalid.
         */
        public int invalidCount() { return rows.size() - validCount(); }

        /** True when the file has no problems, at least one row, and every row is valid. */
        public boolean importable() {
            // A file with no problems but no rows is still not importable.
            return fileProblems.isEmpty() && !rows.isEmpty() && invalidCount() == 0;
        }
    }

    /** Parse and validate {@code csv} for {@code siteId}. */
    Preview preview(UUID actor, UUID siteId, String csv);

    /** Import the rows of {@code csv} for {@code siteId} and return the count. */
    int importAll(UUID actor, UUID siteId, String csv);

    /** Export the personnel list of {@code siteId} as CSV, once {@code totpCode} is accepted. */
    String exportPersonnel(UUID actor, UUID siteId, String totpCode);
}
