package ng.army.nkwagu.dds.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import ng.army.nkwagu.dds.config.AppConfig;

/**
 * The database: each unit of work gets one connection of its own, so concurrent requests never
 * share a transaction.
 */
public final class Db implements AutoCloseable {

    /** Work done on one connection. */
    @FunctionalInterface
    public interface Work<T> {
        T apply(Connection c) throws SQLException;
    }

    private final AppConfig cfg;
    private volatile boolean closed;

    private Db(AppConfig cfg) {
        this.cfg = cfg;
    }

    /** Opens the database, checking once that it can be reached. */
    public static Db open(AppConfig cfg) {
        Db db = new Db(cfg);
        db.read(c -> null);
        return db;
    }

    /** Runs work in autocommit mode, each statement on its own. */
    public <T> T read(Work<T> work) {
        try (Connection c = connect()) {
            return work.apply(c);
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    /** Runs the work in one transaction: commits on success, rolls back and rethrows on any failure. */
    public <T> T tx(Work<T> work) {
        try (Connection c = connect()) {
            c.setAutoCommit(false);
            try {
                T out = work.apply(c);
                c.commit();
                return out;
            } catch (SQLException | RuntimeException | Error e) {
                c.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    private Connection connect() throws SQLException {
        if (closed) throw new IllegalStateException("The database is closed.");
        return DriverManager.getConnection(cfg.jdbcUrl(), cfg.dbUser(), cfg.dbPassword());
    }

    @Override
    public void close() {
        closed = true;
    }
}
