/*
 * Tests UserSession's permission checks on hand-built sessions, with no database. A permission
 * held at one site is compared with one held globally, and denials are checked against roles and
 * grants at the scope each names. The helper fixes the home site and passes roles, grants and
 * denials in that order.
 */
package ng.army.nkwagu.dds.rbac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import ng.army.nkwagu.dds.rbac.UserSession.ScopedPermission;

import org.junit.jupiter.api.Test;

class UserSessionTest {

    private static final UUID HOME = UUID.randomUUID();
    private static final UUID OTHER = UUID.randomUUID();

    private static UserSession session(List<ScopedPermission> roles, List<ScopedPermission> grants,
                                       List<ScopedPermission> denials) {
        return new UserSession(UUID.randomUUID(), "u", "U", HOME, false, false, roles, grants, denials);
    }

    @Test
    void siteScopedHoldingCoversOnlyItsOwnSite() {
        // Held at HOME only: the check succeeds for HOME and fails for OTHER and for the check
        // with no scope. canAnywhere succeeds, because holding the permission at any site is
        // enough.
        UserSession s = session(List.of(new ScopedPermission(Perm.POST_VIEW, UserSession.siteScope(HOME))),
                List.of(), List.of());
        assertTrue(s.can(Perm.POST_VIEW, UserSession.siteScope(HOME)));
        assertFalse(s.can(Perm.POST_VIEW, UserSession.siteScope(OTHER)));
        assertFalse(s.can(Perm.POST_VIEW));
        assertTrue(s.canAnywhere(Perm.POST_VIEW));
    }

    @Test
    void denialsWinAtTheirScope() {
        ScopedPermission global = new ScopedPermission(Perm.PASS_APPROVE, UserSession.GLOBAL);
        // A global role with a denial at OTHER: only OTHER is refused, HOME stays allowed, and
        // canAnywhere still holds.
        UserSession siteDenied = session(List.of(global), List.of(),
                List.of(new ScopedPermission(Perm.PASS_APPROVE, UserSession.siteScope(OTHER))));
        assertTrue(siteDenied.can(Perm.PASS_APPROVE, UserSession.siteScope(HOME)));
        assertFalse(siteDenied.can(Perm.PASS_APPROVE, UserSession.siteScope(OTHER)));
        assertTrue(siteDenied.canAnywhere(Perm.PASS_APPROVE));

        // The same permission given as a global role, grant and denial: the global denial beats
        // both, so allCodes is empty and requiresMfa on the empty set is false.
        UserSession globallyDenied = session(List.of(global), List.of(global), List.of(global));
        assertFalse(globallyDenied.can(Perm.PASS_APPROVE, UserSession.siteScope(HOME)));
        assertFalse(globallyDenied.canAnywhere(Perm.PASS_APPROVE));
        assertEquals(Set.of(), globallyDenied.allCodes());
        assertFalse(Perm.requiresMfa(globallyDenied.allCodes()));
        // By contrast, a single site-scoped grant of ROSTER_APPROVE is enough for the session's
        // codes to call for MFA.
        assertTrue(Perm.requiresMfa(session(List.of(), List.of(new ScopedPermission(Perm.ROSTER_APPROVE,
                UserSession.siteScope(HOME))), List.of()).allCodes()));
    }
}
