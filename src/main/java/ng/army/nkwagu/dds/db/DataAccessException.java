package ng.army.nkwagu.dds.db;

import java.sql.SQLException;

/** An unchecked wrapper for a database error, so service lambdas need not declare it. */
public class DataAccessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** SQLSTATE for a unique-constraint violation. */
    private static final String UNIQUE_VIOLATION = "23505";

    public DataAccessException(SQLException cause) {
        super(cause.getMessage(), cause);
    }

    /** True when the statement broke a unique constraint or key. */
    public boolean isUniqueViolation() {
        return UNIQUE_VIOLATION.equals(((SQLException) getCause()).getSQLState());
    }
}
