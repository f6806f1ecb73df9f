/*
 * Checks service-level rules through one ServerContext opened over a fresh test database, with a
 * first administrator created and MFA-enrolled in open() before any test runs. Every test shares
 * that context, database and administrator, so each one makes its own users, soldiers and posts
 * under distinct usernames and army numbers, and they don't collide whatever order JUnit picks.
 * The helpers enrol an authenticator, add a soldier at the HQ site, count audit entries for an
 * action, and rewrite roster assignment rows directly in SQL so that stored roster content changes
 * behind the services' backs.
 */
package ng.army.nkwagu.dds.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.Set;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import ng.army.nkwagu.dds.TestDb;
import ng.army.nkwagu.dds.TestTotp;
import ng.army.nkwagu.dds.auth.AuthService;
import ng.army.nkwagu.dds.auth.AuthService.LoginResult;
import ng.army.nkwagu.dds.server.ServerContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, through the server's own wiring over the test database. */
class ServiceRulesTest {

    /**
     * Role id handed to createUser for every user made here, so clerk, granter, sentry and
     * approver all hold this one role under GLOBAL scope.
     */
    private static final UUID SYSTEM_ADMIN = UUID.fromString("00000000-0000-0000-0000-000000000001");

    private static ServerContext ctx;
    private static UUID admin;
    private static byte[] adminSecret;
    private static UUID hq;

    @BeforeAll
    static void open() throws Exception {
        // Opened once for the class, so rows and audit entries left by one test are visible to the
        // others; close() is the only teardown.
        ctx = ServerContext.open(TestDb.fresh(), new SecretKeySpec(new byte[32], "AES"));
        admin = ctx.auth.createFirstAdministrator("admin", "Maj Admin", "Adm1n!Password");
        // The administrator enrols once here, and the roster test later draws approval codes from
        // this secret.
        adminSecret = enrol(admin);
        hq = ctx.reference.hqSiteId();
    }

    @AfterAll
    static void close() {
        ctx.close();
    }

    /**
     * Begins enrolment, confirms it with the next TOTP code for the returned secret, and returns
     * that secret so callers can produce further codes; confirm must get the same enrolment object
     * that begin returned.
     */
    static byte[] enrol(UUID user) throws Exception {
        AuthService.MfaEnrolment e = ctx.auth.beginMfaEnrolment(user, "Nkwagu DDS");
        ctx.auth.confirmMfaEnrolment(user, e, TestTotp.next(e.secret()));
        return e.secret();
    }

    static UUID soldier(String armyNumber) {
        // Takes the first rank with seniority 1; orElseThrow stops the test at once if the
        // reference data has none.
        int pte = ctx.reference.ranks().stream().filter(r -> r.seniority() == 1).findFirst().orElseThrow().id();
        // Only the army number, the names, the rank and the two HQ site ids are set; the other
        // fields are null and the qualification set is empty.
        return ctx.personnel.create(admin, new PersonnelService.Input(armyNumber, "Eze", "Obi", pte,
                null, null, hq, hq, null, null, Set.of()));
    }

    @Test
    void signInLocksAfterFiveFailuresUntilUnlocked() {
        UserAdminService.Credentials clerk =
                ctx.users.createUser(admin, "clerk", "Cpl Clerk", null, hq, SYSTEM_ADMIN, "GLOBAL");
        // Each of the five wrong-password attempts gets the same generic bad-credentials message.
        for (int i = 0; i < 5; i++) {
            assertEquals(AuthService.BAD_CREDENTIALS,
                    ((LoginResult.Rejected) ctx.auth.login("clerk", "Wrong!Password1")).message());
        }
        // After the fifth failure even the right temporary password is refused, now with the
        // lockout message.
        LoginResult locked = ctx.auth.login("clerk", clerk.temporaryPassword());
        assertTrue(((LoginResult.Rejected) locked).message().startsWith("Too many failed attempts"));

        ctx.users.unlock(admin, clerk.userId());
        // The username is typed in upper case after the unlock and still matches; a fresh
        // account's session must still change its temporary password.
        LoginResult ok = ctx.auth.login("CLERK", clerk.temporaryPassword());
        assertTrue(((LoginResult.Authenticated) ok).session().mustChangePassword());
    }

    @Test
    void aGranterCannotDenyOrRevokeOnAStrongerAccount() {
        UUID granter = ctx.users.createUser(admin, "granter", "Capt Granter", null, hq, SYSTEM_ADMIN, "GLOBAL").userId();
        // Denying the granter system.restore leaves it holding less than admin, and the granter
        // then tries to act on admin's own pass.approve grant.
        ctx.users.denyPermission(admin, granter, "system.restore", "GLOBAL", "Restores are the CO's alone");
        ctx.users.grantPermission(admin, admin, "pass.approve", "GLOBAL");
        assertThrows(AccessDeniedException.class,
                () -> ctx.users.denyPermission(granter, admin, "pass.approve", "GLOBAL", "Under investigation"));
        assertThrows(AccessDeniedException.class,
                () -> ctx.users.revokeGrant(granter, admin, "pass.approve", "GLOBAL"));
        // Neither refused attempt left a trace: admin has no denials and still exactly one direct
        // grant.
        assertTrue(ctx.users.directGrants(admin, admin, true).isEmpty());
        assertEquals(1, ctx.users.directGrants(admin, admin, false).size());
    }

    /**
     * Counts audit entries for one action with the other search filters null, capped at 2000 rows.
     */
    static long audited(String action) {
        return ctx.audit.search(admin, action, null, null, null, 2000).size();
    }

    /**
     * Sets is_2ic on every assignment of one roster version straight in the database, so the
     * stored rows no longer match what was submitted or signed.
     */
    static void tamper(UUID version, boolean is2ic) {
        ctx.db.tx(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE roster_assignments SET is_2ic = ? WHERE roster_version_id = ?")) {
                ps.setBoolean(1, is2ic);
                ps.setObject(2, version);
                return ps.executeUpdate();
            }
        });
    }

    @Test
    void aWrongCurrentPasswordIsRefusedAndAudited() {
        UserAdminService.Credentials user =
                ctx.users.createUser(admin, "sentry", "Pte Sentry", null, hq, SYSTEM_ADMIN, "GLOBAL");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ctx.auth.changePassword(user.userId(), "Wrong!Password1", "N3w!Password-1"));
        // The refusal carries this exact user-facing message and is written to the audit log once,
        // and the hash chain still verifies after that new entry.
        assertEquals("Your current password is incorrect.", e.getMessage());
        assertEquals(1, audited("auth.password_change_rejected"));
        assertTrue(ctx.audit.verify(admin).intact());
    }

    @Test
    void aPassOverlappingAnotherIsRefused() {
        UUID s = soldier("NA/10/1");
        LocalDate d = LocalDate.now(ServerContext.ZONE).plusDays(1);
        // The first pass runs from tomorrow (d) to d+9; the second one starts on d+9, so a shared
        // end day counts as an overlap.
        ctx.passes.apply(admin, s, "ANNUAL", d, d.plusDays(9), "Enugu", null);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ctx.passes.apply(admin, s, "CASUAL", d.plusDays(9), d.plusDays(12), "Aba", null));
        assertTrue(e.getMessage().contains("overlapping"));
        // Starting on d+10, the day after the first pass ends, is accepted.
        ctx.passes.apply(admin, s, "CASUAL", d.plusDays(10), d.plusDays(12), "Aba", null);
    }

    @Test
    void rosterApprovalNeedsACodeAnotherApproverAndStaysSigned() throws Exception {
        // A rotational HQ post with the minimum options set, enough for one manual assignment.
        UUID post = ctx.posts.create(admin, new PostService.Input(hq, "Main Gate", "MG", "ROTATIONAL", 1, 0,
                false, false, null, null, 1.0, "24HR", false, 0, Set.of()));
        UUID s = soldier("NA/10/2");
        UUID cycle = ctx.rosters.createCycle(admin, hq, "WEEKLY", LocalDate.now(ServerContext.ZONE).plusDays(30));
        UUID draft = ctx.rosters.createManualDraft(admin, cycle);
        ctx.rosters.setAssignment(admin, draft, post, s, false);
        ctx.rosters.submit(admin, draft);

        // A code that isn't the authenticator's current one is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ctx.rosters.approve(admin, draft, "12345"));
        // Once separation of duties is on, the submitter can't approve even with a valid code;
        // assertThrows accepts any RuntimeException and assertInstanceOf then requires it to be
        // AccessDeniedException.
        ctx.settings.set(admin, SettingsService.SEPARATION_OF_DUTIES, "true");
        assertInstanceOf(AccessDeniedException.class, assertThrows(RuntimeException.class,
                () -> ctx.rosters.approve(admin, draft, TestTotp.next(adminSecret))));

        UserAdminService.Credentials second =
                ctx.users.createUser(admin, "approver", "Lt Col Approver", null, hq, SYSTEM_ADMIN, "GLOBAL");
        byte[] secondSecret = enrol(second.userId());
        // With rows altered after submission, approval by a different user detects the change,
        // audits one integrity failure and leaves the version SUBMITTED.
        tamper(draft, true);
        IllegalStateException changed = assertThrows(IllegalStateException.class,
                () -> ctx.rosters.approve(second.userId(), draft, TestTotp.next(secondSecret)));
        assertTrue(changed.getMessage().startsWith("The roster changed"));
        assertEquals(1, audited("roster.integrity_failure"));
        assertEquals("SUBMITTED", ctx.rosters.detail(admin, draft).version().status());

        // Putting the original value back lets the second approver's approval through, and the
        // stored signature then verifies.
        tamper(draft, false);
        ctx.rosters.approve(second.userId(), draft, TestTotp.next(secondSecret));
        assertEquals("APPROVED", ctx.rosters.detail(admin, draft).version().status());
        assertTrue(ctx.rosters.verifySignature(admin, draft));

        // Changing rows after approval is caught when the signature is checked again.
        tamper(draft, true);
        assertFalse(ctx.rosters.verifySignature(admin, draft));
    }
}
