package ng.army.nkwagu.dds;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import ng.army.nkwagu.dds.config.AppConfig;

/** The real PostgreSQL test database the README prepares, emptied for each test class that asks. */
public final class TestDb {

    private TestDb() {}

    /** Drops everything in the test database and returns its settings; the caller migrates it. */
    public static AppConfig fresh() throws Exception {
        String url = env("DDS_TEST_DB_URL", "jdbc:postgresql://localhost:5432/dds_test");
        String user = env("DDS_TEST_DB_USER", "dds");
        String password = env("DDS_TEST_DB_PASSWORD", "dds");
        try (Connection c = DriverManager.getConnection(url, user, password);
             Statement st = c.createStatement()) {
            st.execute("DROP SCHEMA public CASCADE");
            st.execute("CREATE SCHEMA public");
        } catch (SQLException e) {
            throw new IllegalStateException("The test database is not reachable; see the README.", e);
        }
        Path dataDir = Files.createTempDirectory("dds-test-");
        return new AppConfig(url, user, password, dataDir);
    }

    private static String env(String name, String fallback) {
        String v = System.getenv(name);
        return v == null || v.isBlank() ? fallback : v;
    }
}
