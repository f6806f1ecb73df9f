/*
 * Runs a real TestServer and reaches it only through AppContext's client, the way the app does.
 * start uses the setup code to create the first administrator, checks that the gate then closes,
 * and creates a clerk directly through the server context. Each test signs in with a fresh
 * context, so sessions never mix. The tests check that calls need a session, that only the
 * interface's own methods are reachable, and that a session acts only as its own user and, while
 * restricted, only on its security steps.
 */
package ng.army.nkwagu.dds.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.UUID;

import ng.army.nkwagu.dds.TestServer;
import ng.army.nkwagu.dds.auth.AuthService.LoginResult;
import ng.army.nkwagu.dds.remote.RemoteFailureException;
import ng.army.nkwagu.dds.remote.SessionExpiredException;
import ng.army.nkwagu.dds.service.AccessDeniedException;
import ng.army.nkwagu.dds.service.UserAdminService;
import ng.army.nkwagu.dds.ui.AppContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The wire's own rules, through the client as the app uses it. */
class WireRulesTest {

    /**
     * Used as a role id: the clerk is created with it and later loses it.
     */
    private static final UUID SYSTEM_ADMIN = UUID.fromString("00000000-0000-0000-0000-000000000001");

    /**
     * Shared by the tests: the running server, the first administrator's id, and the clerk's
     * credentials with its temporary password.
     */
    private static TestServer server;
    private static UUID admin;
    private static UserAdminService.Credentials clerk;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer();
        AppContext app = AppContext.connect(server.uri);
        app.client.setupCode("wrong-code");
        // A wrong setup code must fail as an AccessDeniedException and create no administrator.
        assertInstanceOf(AccessDeniedException.class, assertThrows(RuntimeException.class,
                () -> app.auth.createFirstAdministrator("admin", "Maj Admin", "Adm1n!Password")));
        // The lower-cased setup code is accepted.
        app.client.setupCode(TestServer.SETUP_CODE.toLowerCase());
        admin = app.auth.createFirstAdministrator("admin", "Maj Admin", "Adm1n!Password");
        // The gate closes once the first administrator exists.
        assertThrows(AccessDeniedException.class,
                () -> app.auth.createFirstAdministrator("admin2", "Maj Two", "Adm1n!Password"));
        // Once an administrator exists, the client no longer reports that first-run setup is
        // needed.
        assertFalse(app.auth.needsFirstRunSetup());
        // Created through the server context rather than over the wire, at the HQ site, holding
        // SYSTEM_ADMIN at GLOBAL scope.
        clerk = server.ctx.users.createUser(admin, "clerk", "Cpl Clerk", null, server.ctx.reference.hqSiteId(),
                SYSTEM_ADMIN, "GLOBAL");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Every call builds a new client connection, checks that login authenticated outright, and
     * checks that the client now holds a session.
     */
    private static AppContext signIn(String user, String password) {
        AppContext app = AppContext.connect(server.uri);
        assertInstanceOf(LoginResult.Authenticated.class, app.auth.login(user, password));
        assertTrue(app.client.signedIn());
        return app;
    }

    @Test
    void aCallWithoutASessionIsUnauthenticated() {
        AppContext app = AppContext.connect(server.uri);
        // With no login, the client raises SessionExpiredException, which Async routes to the
        // app-wide handler.
        assertThrows(SessionExpiredException.class, () -> app.dashboard.summary(admin, null));
        // Only the interface's own methods are callable, not its static helpers.
        assertThrows(RemoteFailureException.class, () -> app.client.call("auth", "mfaEnrolmentRequired",
                boolean.class, new Object[]{null}, Duration.ofSeconds(5)));
    }

    @Test
    void aSessionActsOnlyAsItsOwnUserAndARestrictedOneOnlyOnItsSecuritySteps() {
        AppContext app = signIn("clerk", clerk.temporaryPassword());
        // The temporary password must be changed, and the role's permissions need MFA.
        assertThrows(AccessDeniedException.class, () -> app.sites.list(clerk.userId(), false));
        // Even on its own security step, the clerk's session cannot change another user's
        // password.
        assertThrows(AccessDeniedException.class, () -> app.auth.changePassword(admin, "Adm1n!Password", "x"));
        // After the clerk changes its own password, it is no longer asked to change it, but the
        // MFA demand below still blocks it.
        assertFalse(app.auth.changePassword(clerk.userId(), clerk.temporaryPassword(), "N3w!Password-1")
                .mustChangePassword());
        assertThrows(AccessDeniedException.class, () -> app.sites.list(clerk.userId(), false));

        // Replaces the role with a single site.view grant, directly on the server. reloadSession
        // then makes the signed-in session pick up the change.
        server.ctx.users.removeRole(admin, clerk.userId(), SYSTEM_ADMIN, "GLOBAL");
        server.ctx.users.grantPermission(admin, clerk.userId(), "site.view", "GLOBAL");
        app.auth.reloadSession(clerk.userId());
        // The fresh database lists one site.
        assertEquals(1, app.sites.list(clerk.userId(), false).size());
        // Passing the administrator's id as the acting user is refused, because the session acts
        // only as the clerk.
        assertThrows(AccessDeniedException.class, () -> app.sites.list(admin, false));
    }
}
