/*
 * Checks two database guarantees on the real test database: a second run of the migrations leaves
 * the reference tables as they were, and audit verification passes on untouched rows and names the
 * row whose payload was changed afterwards. The database is emptied and migrated once, and both
 * tests share it.
 */
package ng.army.nkwagu.dds.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import ng.army.nkwagu.dds.TestDb;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SchemaAndAuditTest {

    private static Db db;

    @BeforeAll
    static void open() throws Exception {
        db = Db.open(TestDb.fresh());
        new Migrator(db).migrate();
    }

    @AfterAll
    static void close() {
        db.close();
    }

    /**
     * Joins the row counts of four reference tables into one string of the form
     * permissions/ranks/role_permissions/sites, so one assertEquals compares all four.
     */
    private static String referenceCounts() {
        return db.read(c -> {
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
                    "SELECT (SELECT count(*) FROM permissions), (SELECT count(*) FROM ranks), "
                            + "(SELECT count(*) FROM role_permissions), (SELECT count(*) FROM sites)")) {
                rs.next();
                return rs.getLong(1) + "/" + rs.getLong(2) + "/" + rs.getLong(3) + "/" + rs.getLong(4);
            }
        });
    }

    @Test
    void migratingAgainChangesNothing() {
        String before = referenceCounts();
        new Migrator(db).migrate();
        assertEquals(before, referenceCounts());
        // Permissions come first in the string; a leading zero would mean nothing was seeded, and
        // the equality above would then hold trivially.
        assertFalse(before.startsWith("0/"));
    }

    @Test
    void auditChainVerifiesAndFindsATamperedRow() {
        UUID user = UUID.randomUUID();
        db.tx(c -> {
            AuditLog.write(c, AuditLog.Event.of(user, "test.one", "thing", 1, Map.of("a", "x")));
            AuditLog.write(c, AuditLog.Event.of(user, "test.two", "thing", 2, Map.of("b", 2)));
            // A null actor, a null id and a null payload must also verify.
            AuditLog.write(c, AuditLog.Event.of(null, "test.three", "thing", null, null));
            return null;
        });
        AuditLog.Verification ok = db.read(AuditLog::verify);
        assertTrue(ok.intact());

        // Rewrites the second event's payload with plain SQL, outside AuditLog.write, so only the
        // stored row changes.
        long second = db.tx(c -> {
            try (Statement st = c.createStatement();
                 PreparedStatement ps = c.prepareStatement("UPDATE audit_log SET payload = ? WHERE id = ?")) {
                ResultSet rs = st.executeQuery("SELECT id FROM audit_log WHERE action = 'test.two'");
                rs.next();
                long id = rs.getLong(1);
                ps.setString(1, "{\"b\":3}");
                ps.setLong(2, id);
                ps.executeUpdate();
                return id;
            }
        });
        AuditLog.Verification broken = db.read(AuditLog::verify);
        assertFalse(broken.intact());
        // The altered row itself, not a later one, must be reported as the first broken row.
        assertEquals(second, broken.firstBrokenId());
    }
}
