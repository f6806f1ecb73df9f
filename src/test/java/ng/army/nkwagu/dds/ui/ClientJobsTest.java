/*
 * Drives the client's screens end to end: a TestServer starts once, AppContext.connect gives a
 * client over its URI, and ordered tests call the same service proxies the screens use. With one
 * instance per class, fields set by earlier jobs (admin, hq, pte, the officer and the secrets, the
 * approved version and a rostered soldier) carry into later ones, so running a job alone leaves
 * them null. A second client signed in as the officer makes the approvals and exports, so the
 * approver differs from the submitter. A few steps reach the server's database directly to set up
 * states the client can't produce quickly.
 */
package ng.army.nkwagu.dds.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import ng.army.nkwagu.dds.TestServer;
import ng.army.nkwagu.dds.TestTotp;
import ng.army.nkwagu.dds.auth.AuthService;
import ng.army.nkwagu.dds.auth.AuthService.LoginResult;
import ng.army.nkwagu.dds.rbac.UserSession;
import ng.army.nkwagu.dds.remote.SessionExpiredException;
import ng.army.nkwagu.dds.service.AccessDeniedException;
import ng.army.nkwagu.dds.service.AuditService;
import ng.army.nkwagu.dds.service.DashboardService;
import ng.army.nkwagu.dds.service.ImportExportService;
import ng.army.nkwagu.dds.service.PassService;
import ng.army.nkwagu.dds.service.PersonnelService;
import ng.army.nkwagu.dds.service.PostService;
import ng.army.nkwagu.dds.service.RosterService;
import ng.army.nkwagu.dds.service.SettingsService;
import ng.army.nkwagu.dds.service.SiteService;
import ng.army.nkwagu.dds.service.UserAdminService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The client's jobs, each driven through {@link AppContext#connect} with the calls its screen
 * makes, against the real server over the test database.
 *
 * <p>The jobs run in order on one installation: setup makes the administrator the later jobs act
 * as, the roster approved in one is the dashboard's today, and the restore comes last because it
 * ends every session.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientJobsTest {

    /**
     * Set in the setup job and changed only in the final job, whose restore then ends every
     * session.
     */
    private static final String ADMIN_PASSWORD = "Adm1n!Password";

    private TestServer server;
    private AppContext app;
    private UUID admin;
    private UUID hq;
    /**
     * Id of the rank whose short name is Pte, filled in by the sign-in job and used by soldier().
     */
    private int pte;
    private byte[] adminSecret;
    // The second administrator from the security-steps job approves and exports, so that no
    // one secret needs more codes than the authenticator's window holds.
    private AppContext officerApp;
    /**
     * Filled in by the new-user job; the users job resets this account's MFA, so no job after it
     * asks the officer for a code.
     */
    private UUID officer;
    private byte[] officerSecret;
    // Left by the roster job for the dashboard and the tour history.
    private UUID approvedVersion;
    /**
     * Personnel id from the approved roster's first line; the nominal-roll job checks that this
     * soldier has one tour in history.
     */
    private UUID rostered;

    @BeforeAll
    void start() throws Exception {
        // One server and one admin client for every job; stop() closes only the server.
        server = new TestServer();
        app = AppContext.connect(server.uri);
    }

    @AfterAll
    void stop() {
        server.close();
    }

    /** Enrols the signed-in user's authenticator as SecurityStepViews does and returns its key. */
    private static byte[] enrol(AppContext a, UUID user) throws Exception {
        AuthService.MfaEnrolment e = a.auth.beginMfaEnrolment(user, "Nkwagu DDS");
        // Confirmation returns the updated session, which must now report MFA enabled.
        assertTrue(a.auth.confirmMfaEnrolment(user, e, TestTotp.next(e.secret())).mfaEnabled());
        return e.secret();
    }

    private UUID soldier(String armyNumber, String surname) {
        // A soldier at HQ with the captured Pte rank; only the army number and surname vary, and
        // the army numbers stay unique across jobs.
        return app.personnel.create(admin, new PersonnelService.Input(armyNumber, surname, "Obi", pte,
                null, null, hq, hq, null, null, Set.of()));
    }

    private PostService.Input post(String name, String code, String mode, double difficulty) {
        // Every post sits at HQ with the same fixed options, so update() can take a fresh Input
        // that differs only in name, code, mode or difficulty.
        return new PostService.Input(hq, name, code, mode, 1, 0, false, false, null, null, difficulty,
                "24HR", false, 0, Set.of());
    }

    private UserAdminService.RoleRow adminRole() {
        // Looks the role up by its display name; orElseThrow fails if no seeded role has that
        // name.
        return app.users.roles(admin).stream().filter(r -> r.name().equals("System Administrator")).findFirst().orElseThrow();
    }

    @Test
    @Order(1)
    void firstRunSetupCreatesTheAdministrator() {
        assertTrue(app.auth.needsFirstRunSetup());
        // The client must carry the server's setup code before it can create the first
        // administrator.
        app.client.setupCode(TestServer.SETUP_CODE);
        admin = app.auth.createFirstAdministrator("admin", "Maj Admin", ADMIN_PASSWORD);
        assertFalse(app.auth.needsFirstRunSetup());
    }

    @Test
    @Order(2)
    void signInAsksForTheAuthenticatorCodeOnceMfaIsOn() throws Exception {
        // The first sign-in leads to enrolment, since the administrator's permissions need MFA.
        var first = assertInstanceOf(LoginResult.Authenticated.class, app.auth.login("admin", ADMIN_PASSWORD));
        assertTrue(AuthService.mfaEnrolmentRequired(first.session()));
        // Logging out here makes the next login go through the MFA step instead of reusing this
        // session.
        adminSecret = enrol(app, admin);
        app.client.logout();

        // With MFA on, a right password yields only a pending token, and the client is not yet
        // signed in.
        var pending = assertInstanceOf(LoginResult.NeedsMfa.class, app.auth.login("admin", ADMIN_PASSWORD));
        assertFalse(app.client.signedIn());
        // The token plus a current code completes sign-in for the same user id.
        var done = assertInstanceOf(LoginResult.Authenticated.class,
                app.auth.completeMfa(pending.token(), TestTotp.next(adminSecret)));
        assertEquals(admin, done.session().userId());
        assertTrue(app.client.signedIn());
        // hq and pte are captured only once signed in, and every later job uses them.
        hq = app.reference.hqSiteId();
        pte = app.reference.ranks().stream().filter(r -> r.shortName().equals("Pte")).findFirst().orElseThrow().id();
    }

    @Test
    @Order(3)
    void aNewUserChangesThePasswordAndEnrolsBeforeAnythingElse() throws Exception {
        UserAdminService.Credentials c =
                app.users.createUser(admin, "officer", "Capt Officer", null, hq, adminRole().id(), "GLOBAL");
        officer = c.userId();
        officerApp = AppContext.connect(server.uri);
        // The officer signs in on a separate client, so its session stays apart from admin's.
        var in = assertInstanceOf(LoginResult.Authenticated.class, officerApp.auth.login("officer", c.temporaryPassword()));
        assertTrue(in.session().mustChangePassword());
        // While the temporary password stands, even a dashboard read is refused.
        assertThrows(AccessDeniedException.class, () -> officerApp.dashboard.summary(officer, hq));

        UserSession changed = officerApp.auth.changePassword(officer, c.temporaryPassword(), "Duty!Roster-2026");
        assertFalse(changed.mustChangePassword());
        // Changing the password clears that flag, but the role still calls for MFA, so calls stay
        // refused until enrolment.
        assertTrue(AuthService.mfaEnrolmentRequired(changed));
        assertThrows(AccessDeniedException.class, () -> officerApp.dashboard.summary(officer, hq));

        officerSecret = enrol(officerApp, officer);
        // A non-null strength shows the summary comes through once both steps are done.
        assertNotNull(officerApp.dashboard.summary(officer, hq).strength());
    }

    @Test
    @Order(4)
    void sitesAddAnOutpostEditAndDeactivateIt() {
        // Created with ESCALATE_TO_HQ, then renamed and switched to LOCAL in one update whose last
        // argument keeps it active.
        UUID id = app.sites.createOutpost(admin, "Ezzamgbo Outpost", "Ohaukwu", "ESCALATE_TO_HQ");
        app.sites.update(admin, id, "Ezzamgbo FOB", "Ohaukwu", "LOCAL", true);
        SiteService.Site s = app.sites.list(admin, false).stream().filter(x -> x.id().equals(id)).findFirst().orElseThrow();
        assertEquals("Ezzamgbo FOB", s.name());
        assertEquals("LOCAL", s.approvalMode());

        // A false last argument deactivates the site: the default list hides it, while the list
        // that includes inactive sites shows it with active false.
        app.sites.update(admin, id, s.name(), s.lga(), s.approvalMode(), false);
        assertTrue(app.sites.list(admin, false).stream().noneMatch(x -> x.id().equals(id)));
        assertTrue(app.sites.list(admin, true).stream().anyMatch(x -> x.id().equals(id) && !x.active()));
        app.sites.update(admin, id, s.name(), s.lga(), s.approvalMode(), true);
        assertTrue(app.sites.list(admin, false).stream().anyMatch(x -> x.id().equals(id)));
    }

    @Test
    @Order(5)
    void dutyPostsAreEditedRetiredAndManned() {
        UUID id = app.posts.create(admin, post("Armoury", "ARM", "HYBRID", 1.0));
        // Update replaces the post's fields from the new Input: the name changes, difficulty goes
        // from 1.0 to 1.5, and the code stays ARM.
        app.posts.update(admin, id, post("Armoury Guard", "ARM", "HYBRID", 1.5));
        PostService.Post p = app.posts.list(admin, hq, false).stream().filter(x -> x.id().equals(id)).findFirst().orElseThrow();
        assertEquals("Armoury Guard", p.name());
        assertEquals(1.5, p.difficulty());

        // setActive follows the same rule as sites: inactive posts appear only in the list that
        // includes inactive ones.
        app.posts.setActive(admin, id, false);
        assertTrue(app.posts.list(admin, hq, false).stream().noneMatch(x -> x.id().equals(id)));
        assertTrue(app.posts.list(admin, hq, true).stream().anyMatch(x -> x.id().equals(id) && !x.active()));
        app.posts.setActive(admin, id, true);

        // A permanent appointment, listed until relieved.
        UUID holder = soldier("NA/10/101", "Eze");
        // Appointed from today with an order reference; relieving it today drops it from the
        // appointments list.
        UUID appt = app.posts.appoint(admin, id, holder, false, LocalDate.now(AppContext.ZONE), "SO 12/26");
        assertTrue(app.posts.appointments(admin, hq, true).stream().anyMatch(a -> a.id().equals(appt)
                && a.personnelId().equals(holder)));
        app.posts.relieve(admin, appt, LocalDate.now(AppContext.ZONE));
        assertTrue(app.posts.appointments(admin, hq, true).stream().noneMatch(a -> a.id().equals(appt)));

        UUID relief = soldier("NA/10/102", "Agu");
        // The relief pool then holds exactly this soldier at priority 2, and removing the soldier
        // empties it.
        app.posts.addRelief(admin, id, relief, 2);
        List<PostService.ReliefMember> pool = app.posts.reliefPool(admin, id);
        assertEquals(1, pool.size());
        assertEquals(relief, pool.get(0).personnelId());
        assertEquals(2, pool.get(0).priority());
        app.posts.removeRelief(admin, id, relief);
        assertTrue(app.posts.reliefPool(admin, id).isEmpty());
    }

    @Test
    @Order(6)
    void aGeneratedRosterIsApprovedSignedAndAManualOneRejected() throws Exception {
        UUID guard = app.posts.create(admin, post("Quarter Guard", "QG", "ROTATIONAL", 1.0));
        UUID first = soldier("NA/10/201", "Okafor");
        soldier("NA/10/202", "Nnaji");
        // The cycle starts today, which is what makes the version approved below today's roster
        // for the dashboard job.
        UUID cycle = app.rosters.createCycle(admin, hq, "WEEKLY", LocalDate.now(AppContext.ZONE));

        RosterService.CandidateSet set = app.rosters.generateCandidates(admin, cycle);
        // With this job's data the generator offers three candidates; committing index 0 turns the
        // first into a DRAFT version.
        assertEquals(3, set.candidates().size());
        approvedVersion = app.rosters.commitCandidate(admin, set.requestId(), 0);
        assertEquals("DRAFT", app.rosters.detail(admin, approvedVersion).version().status());
        app.rosters.submit(admin, approvedVersion);
        // Admin submits and the officer approves with a code from its own secret, so the approver
        // differs from the submitter.
        officerApp.rosters.approve(officer, approvedVersion, TestTotp.next(officerSecret));
        RosterService.Detail d = app.rosters.detail(admin, approvedVersion);
        assertEquals("APPROVED", d.version().status());
        assertTrue(d.version().signed());
        assertTrue(app.rosters.verifySignature(admin, approvedVersion));
        assertFalse(d.lines().isEmpty());
        rostered = d.lines().get(0).personnelId();

        // A hand-built draft, returned with a reason.
        UUID manual = app.rosters.createManualDraft(admin, cycle);
        // The hand-built draft puts the first soldier on the guard post as its only assignment.
        app.rosters.setAssignment(admin, manual, guard, first, false);
        app.rosters.submit(admin, manual);
        // Rejection needs a reason, and the version list reports it next to status REJECTED.
        app.rosters.reject(admin, manual, "Wrong soldier on the guard");
        RosterService.Version v = app.rosters.versions(admin, cycle).stream()
                .filter(x -> x.id().equals(manual)).findFirst().orElseThrow();
        assertEquals("REJECTED", v.status());
        assertEquals("Wrong soldier on the guard", v.reason());
    }

    @Test
    @Order(7)
    void dashboardCountsTheSiteAndShowsTodaysRoster() {
        // Counts are taken before and after one soldier and one post are added, so the checks hold
        // whatever earlier jobs left at HQ; each count rises by exactly one, and the new soldier
        // counts as available.
        DashboardService.Summary before = app.dashboard.summary(admin, hq);
        soldier("NA/10/301", "Ibe");
        app.posts.create(admin, post("Signal Office", "SIG", "ROTATIONAL", 1.0));
        DashboardService.Summary after = app.dashboard.summary(admin, hq);
        assertEquals(before.strength().total() + 1, after.strength().total());
        assertEquals(before.strength().available() + 1, after.strength().available());
        assertEquals(before.activePosts() + 1, after.activePosts());

        // Today's current approved roster at HQ must be the version approved in the roster job.
        RosterService.Detail today = app.rosters.currentApproved(admin, hq, LocalDate.now(AppContext.ZONE));
        assertEquals(approvedVersion, today.version().id());
    }

    @Test
    @Order(8)
    void nominalRollAddsFindsArchivesImportsAndExports() throws Exception {
        int cpl = app.reference.ranks().stream().filter(r -> r.shortName().equals("Cpl")).findFirst().orElseThrow().id();
        int driver = app.reference.qualifications().stream().filter(q -> q.code().equals("DRIVER")).findFirst().orElseThrow().id();
        // A qualification whose name holds a comma.
        int hgv = server.ctx.db.tx(con -> {
            try (PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO qualifications (code, name) VALUES (?, ?) RETURNING id")) {
                ps.setString(1, "HGV");
                ps.setString(2, "Driver, Heavy Goods");
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getInt(1);
                }
            }
        });
        var contact = new PersonnelService.Contact("0803 555 0101", "Mrs Nwankwo", "0803 555 0102", "12 Ogoja Rd");
        UUID id = app.personnel.create(admin, new PersonnelService.Input("NA/11/1001", "Nwankwo", "Ikenna", cpl,
                "Engr Bn", "NAE", hq, hq, LocalDate.of(2015, 1, 5), contact, Set.of(driver, hgv)));
        // Matches on part of the surname at HQ; the false last flag leaves archived soldiers out.
        var filter = new PersonnelService.Filter("nwank", hq, null, false);
        List<PersonnelService.Row> found = app.personnel.list(admin, filter);
        assertEquals(List.of(id), found.stream().map(PersonnelService.Row::id).toList());
        // Each qualification comes back as one whole name in this order, the comma inside the HGV
        // name included.
        assertEquals(List.of("Driver, Heavy Goods", "Military Driver"), found.get(0).qualificationNames());
        assertEquals(contact, app.personnel.contact(admin, id));

        // Archiving hides the soldier from the default filter, the filter with true as its last
        // flag still finds it marked archived, and unarchiving brings back the single match.
        app.personnel.setStatus(admin, id, "SICK");
        assertEquals("SICK", app.personnel.get(admin, id).status());
        app.personnel.setArchived(admin, id, true);
        assertTrue(app.personnel.list(admin, filter).isEmpty());
        assertTrue(app.personnel.list(admin, new PersonnelService.Filter("nwank", hq, null, true)).get(0).archived());
        app.personnel.setArchived(admin, id, false);
        assertEquals(1, app.personnel.list(admin, filter).size());

        // The soldier detailed on the approved roster has that tour on record.
        assertEquals(1, app.rosters.history(admin, rostered).size());

        // Keeps the template up to and including its first CRLF: indexOf gives the position of the
        // \r, and +2 takes in both characters.
        String header = ImportExportService.TEMPLATE.substring(0, ImportExportService.TEMPLATE.indexOf("\r\n") + 2);
        // Two CRLF-ended rows under that header, one with a lower-case army number and a date, the
        // rest left blank; both count as valid, and the filter on NA/11/200 later finds both.
        String csv = header + "NA/11/2001,Ude,Chika,Pte,,,,,,,\r\nna/11/2002,Obi,Ada,LCpl,,,2020-02-01,,,,\r\n";
        ImportExportService.Preview preview = app.importExport.preview(admin, hq, csv);
        assertTrue(preview.importable());
        assertEquals(2, preview.validCount());
        assertEquals(2, app.importExport.importAll(admin, hq, csv));
        assertEquals(2, app.personnel.list(admin, new PersonnelService.Filter("NA/11/200", hq, null, false)).size());

        // The export needs a fresh code from the officer and returns CSV text that starts with the
        // header row.
        String export = officerApp.importExport.exportPersonnel(officer, hq, TestTotp.next(officerSecret));
        assertTrue(export.startsWith("army_number,surname"));
        assertTrue(export.contains("NA/11/2002") && export.contains("Nwankwo"));
        // Contact details never leave in an export.
        assertFalse(export.contains("0803"));
    }

    @Test
    @Order(9)
    void passesGoThroughTheirLifecycle() {
        LocalDate today = LocalDate.now(AppContext.ZONE);
        UUID going = soldier("NA/12/1", "Chukwu");
        UUID staying = soldier("NA/12/2", "Onu");

        // A 14-day pass from today (today to today+13) must be recommended and approved before
        // sync can make it active.
        UUID now = app.passes.apply(admin, going, "ANNUAL", today, today.plusDays(13), "Enugu", null);
        app.passes.recommend(admin, now);
        app.passes.approve(admin, now);
        // The sign-in sync: a pass starting today is under way and its holder away.
        app.passes.sync(admin);
        assertTrue(app.passes.list(admin, "ACTIVE", null).stream().anyMatch(p -> p.id().equals(now)));
        assertEquals("ON_PASS", app.personnel.get(admin, going).status());
        // A null return date records today as the actual return, and the soldier goes back to
        // AVAILABLE.
        app.passes.recordReturn(admin, now, null);
        PassService.Pass back = app.passes.list(admin, "RETURNED", null).stream()
                .filter(p -> p.id().equals(now)).findFirst().orElseThrow();
        assertEquals(today, back.actualReturn());
        assertEquals("AVAILABLE", app.personnel.get(admin, going).status());

        // This pass starts 30 days out, so it stays APPROVED with no sync run, and cancelling
        // moves it to CANCELLED.
        UUID later = app.passes.apply(admin, staying, "CASUAL", today.plusDays(30), today.plusDays(33), "Aba", null);
        app.passes.recommend(admin, later);
        app.passes.approve(admin, later);
        assertTrue(app.passes.list(admin, "APPROVED", null).stream().anyMatch(p -> p.id().equals(later)));
        app.passes.cancel(admin, later);
        assertTrue(app.passes.list(admin, "CANCELLED", null).stream().anyMatch(p -> p.id().equals(later)));

        // Rejected directly after applying, with no recommendation, and the reason is kept on the
        // pass.
        UUID refused = app.passes.apply(admin, staying, "CASUAL", today.plusDays(40), today.plusDays(42), "Aba", null);
        app.passes.reject(admin, refused, "Unit on exercise");
        PassService.Pass r = app.passes.list(admin, "REJECTED", null).stream()
                .filter(p -> p.id().equals(refused)).findFirst().orElseThrow();
        assertEquals("Unit on exercise", r.reason());
    }

    @Test
    @Order(10)
    void usersRolesGrantsAndAccountActions() throws Exception {
        UserAdminService.RoleRow role = adminRole();
        assertTrue(app.users.permissionCatalogue(admin).stream().anyMatch(p -> p.code().equals("roster.approve")));
        // The clerk gets the Pte rank and the administrator role under GLOBAL scope, plus a
        // non-blank temporary password.
        UserAdminService.Credentials c = app.users.createUser(admin, "clerk", "Cpl Clerk", pte, hq, role.id(), "GLOBAL");
        UUID clerk = c.userId();
        assertFalse(c.temporaryPassword().isBlank());

        // siteScope(hq) builds the HQ site's scope string; the same role at that scope makes a
        // second grant, and removing it leaves only GLOBAL.
        String site = UserSession.siteScope(hq);
        app.users.addRole(admin, clerk, role.id(), site);
        assertEquals(2, app.users.roleGrants(admin, clerk).size());
        app.users.removeRole(admin, clerk, role.id(), site);
        assertEquals(List.of("GLOBAL"), app.users.roleGrants(admin, clerk).stream().map(UserAdminService.RoleGrant::scope).toList());

        // Grants and denials are kept apart: directGrants with false lists grants, with true lists
        // denials along with their reasons, and each kind is removed by its own call.
        app.users.grantPermission(admin, clerk, "audit.view", "GLOBAL");
        assertEquals("audit.view", app.users.directGrants(admin, clerk, false).get(0).code());
        app.users.revokeGrant(admin, clerk, "audit.view", "GLOBAL");
        assertTrue(app.users.directGrants(admin, clerk, false).isEmpty());
        app.users.denyPermission(admin, clerk, "pass.approve", "GLOBAL", "Under investigation");
        assertEquals("Under investigation", app.users.directGrants(admin, clerk, true).get(0).reason());
        app.users.removeDenial(admin, clerk, "pass.approve", "GLOBAL");
        assertTrue(app.users.directGrants(admin, clerk, true).isEmpty());

        // row() reads the user list again each time, so these checks see the server's state after
        // each call.
        app.users.setActive(admin, clerk, false);
        assertFalse(row(clerk).active());
        app.users.setActive(admin, clerk, true);
        assertTrue(row(clerk).active());

        // Locked as five failed sign-ins would leave it.
        server.ctx.db.tx(con -> {
            try (PreparedStatement ps = con.prepareStatement(
                    "UPDATE users SET locked_until = now() + interval '15 minutes' WHERE id = ?")) {
                ps.setObject(1, clerk);
                return ps.executeUpdate();
            }
        });
        // The lock shows until unlock clears it.
        assertTrue(row(clerk).locked());
        app.users.unlock(admin, clerk);
        assertFalse(row(clerk).locked());

        // The reset issues a new temporary password; signing in with it on a fresh client gives a
        // session that must change it.
        UserAdminService.Credentials reset = app.users.resetPassword(admin, clerk);
        var in = assertInstanceOf(LoginResult.Authenticated.class,
                AppContext.connect(server.uri).auth.login("clerk", reset.temporaryPassword()));
        assertTrue(in.session().mustChangePassword());

        // The officer enrolled in the new-user job, and resetMfa clears that flag.
        assertTrue(row(officer).mfa());
        app.users.resetMfa(admin, officer);
        assertFalse(row(officer).mfa());
    }

    private UserAdminService.UserRow row(UUID id) {
        // Finds a user's row in the full user list; orElseThrow fails if the id is absent.
        return app.users.users(admin).stream().filter(u -> u.id().equals(id)).findFirst().orElseThrow();
    }

    @Test
    @Order(11)
    void auditSearchFiltersAndTheChainVerifies() {
        // The user filter "offic" matches the officer by part of the name; only the officer
        // approved a roster, so searching for admin finds none.
        List<AuditService.Entry> approvals = app.audit.search(admin, "roster.approved", "offic", null, null, 500);
        assertEquals(1, approvals.size());
        assertEquals("officer", approvals.get(0).user());
        assertTrue(app.audit.search(admin, "roster.approved", "admin", null, null, 500).isEmpty());
        // "pass." acts as an action prefix, matching the pass events admin made in the passes job
        // and nothing else.
        List<AuditService.Entry> passes = app.audit.search(admin, "pass.", "admin", null, null, 500);
        assertFalse(passes.isEmpty());
        assertTrue(passes.stream().allMatch(e -> e.action().startsWith("pass.")));
        // With an instant an hour ahead as the third argument nothing matches, since every entry
        // is older.
        assertTrue(app.audit.search(admin, "pass.", null, Instant.now().plusSeconds(3600), null, 500).isEmpty());

        // After every earlier job's entries the chain still verifies, with no first broken id.
        var v = app.audit.verify(admin);
        assertTrue(v.intact());
        assertNull(v.firstBrokenId());
    }

    @Test
    @Order(12)
    void settingsChangeAndABackupRestoresTheDatabase() throws Exception {
        app.auth.changePassword(admin, ADMIN_PASSWORD, "Adm1n!Password-2");
        app.settings.set(admin, SettingsService.IDLE_LOCK_MINUTES, "20");
        app.settings.set(admin, SettingsService.SEPARATION_OF_DUTIES, "true");
        // The defaults of 15 and false apply only when a key is missing, so these reads show the
        // stored values.
        assertEquals(20, app.settings.getInt(SettingsService.IDLE_LOCK_MINUTES, 15));
        assertTrue(app.settings.getBool(SettingsService.SEPARATION_OF_DUTIES, false));

        // The backup takes a passphrase, and the restore needs that same passphrase plus a fresh
        // admin code.
        byte[] backup = app.backup.backup(admin, "correct horse battery".toCharArray());
        // 45 is stored after the backup, so reading 20 afterwards shows that the restore replaced
        // it.
        app.settings.set(admin, SettingsService.IDLE_LOCK_MINUTES, "45");
        app.backup.restore(admin, backup, "correct horse battery".toCharArray(), TestTotp.next(adminSecret));
        // The database is as it was at the backup, and every session has ended.
        assertEquals(20, server.ctx.settings.getInt(SettingsService.IDLE_LOCK_MINUTES, 15));
        // The client's session ended with the restore, so its next call throws
        // SessionExpiredException.
        assertThrows(SessionExpiredException.class, () -> app.settings.getInt(SettingsService.IDLE_LOCK_MINUTES, 15));
    }
}
