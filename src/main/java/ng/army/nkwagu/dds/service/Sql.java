package ng.army.nkwagu.dds.service;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;

/**
 * Small JDBC-binding helpers so LocalDate ↔ DATE bindings and form-text checks
 * do not repeat across services.
 */
final class Sql {

    /**
     * This is a static helper holder and is never instantiated.
     */
    private Sql() {}

    /** Set a nullable DATE parameter. */
    static void date(PreparedStatement ps, int index, LocalDate value) throws SQLException {
        // Null is bound as a typed DATE NULL so the driver knows the parameter type.
        if (value == null) ps.setNull(index, java.sql.Types.DATE);
        else ps.setObject(index, value); // LocalDate → DATE via driver
    }

    /** Set a nullable integer parameter. */
    static void nullableInt(PreparedStatement ps, int index, Integer value) throws SQLException {
        // Null is typed SMALLINT, while a non-null value goes through setInt.
        if (value == null) ps.setNull(index, java.sql.Types.SMALLINT);
        else ps.setInt(index, value);
    }

    /** Trim to null when blank: lets optional form fields stay empty. */
    static String blankToNull(String s) {
        // For example, "  Kaduna " becomes "Kaduna", and "   " or null becomes null.
        return (s == null || s.isBlank()) ? null : s.trim();
    }

    /** Fail fast on blank or overlong free text so the form shows a clear message. */
    static String require(String value, String label, int maxLen) {
        // Length is counted after trimming. With maxLen 80, an 81-character trimmed value fails,
        // and surrounding spaces never count.
        if (value == null || value.isBlank())
            throw new IllegalArgumentException(label + " is required.");
        String t = value.trim();
        if (t.length() > maxLen)
            throw new IllegalArgumentException(label + " must be at most " + maxLen + " characters.");
        return t;
    }
}
