package ng.army.nkwagu.dds.rbac;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The authenticated account and everything needed to answer permission questions for it.
 *
 * <p>The {@code scope} on each permission is either {@code GLOBAL} or {@code SITE:<uuid>};
 * {@link #can} honours both so a site-scoped account can act at its own site and nowhere else.
 * A matching denial always wins.
 */
public record UserSession(
        UUID userId,
        String username,
        String fullName,
        UUID homeSiteId,
        boolean mfaEnabled,
        boolean mustChangePassword,
        List<UserSession.ScopedPermission> rolePermissions,
        List<UserSession.ScopedPermission> grants,
        List<UserSession.ScopedPermission> denials) {

    /** A resolved permission with the scope it applies at. */
    public record ScopedPermission(String code, String scope) {}

    public static final String GLOBAL = "GLOBAL";

    public static String siteScope(UUID siteId) {
        // Scope strings are compared with equals, so entries must use exactly this form: SITE:
        // followed by UUID.toString.
        return "SITE:" + siteId;
    }

    /** True when the permission applies at GLOBAL scope. */
    public boolean can(String permission) {
        // A site-scoped entry never matches GLOBAL, so an account holding a permission only at its
        // own site gets false here.
        return can(permission, GLOBAL);
    }

    /**
     * True when the permission applies to the given resource scope. A GLOBAL grant covers every
     * site; a SITE grant covers only its own site. A matching denial overrides everything.
     */
    public boolean can(String permission, String requestedScope) {
        // Denials are checked first. A GLOBAL denial blocks every site; a SITE denial blocks only
        // that site.
        if (denials.stream().anyMatch(d -> matches(d, permission, requestedScope))) {
            return false;
        }
        if (grants.stream().anyMatch(g -> matches(g, permission, requestedScope))) {
            return true;
        }
        // Grants and role permissions both allow, so their order does not change the result.
        return rolePermissions.stream().anyMatch(r -> matches(r, permission, requestedScope));
    }

    /** True if the permission is held anywhere, at any scope, and not denied globally. */
    public boolean canAnywhere(String permission) {
        // Only a GLOBAL denial hides the code here; a site denial still leaves it listed.
        if (denials.stream().anyMatch(d -> d.code().equals(permission) && GLOBAL.equals(d.scope()))) {
            return false;
        }
        return allCodes().contains(permission);
    }

    /** All permission codes effectively held, regardless of scope, minus globally denied ones. */
    public Set<String> allCodes() {
        Set<String> denied = new HashSet<>();
        for (ScopedPermission d : denials) {
            if (GLOBAL.equals(d.scope())) denied.add(d.code()); // a same-site denial is enforced in can(); the menu stays open
        }
        Set<String> out = new HashSet<>();
        for (ScopedPermission p : rolePermissions) if (!denied.contains(p.code())) out.add(p.code());
        for (ScopedPermission p : grants) if (!denied.contains(p.code())) out.add(p.code());
        return out;
    }

    /** A GLOBAL-scoped entry matches everything; a SITE-scoped one matches only its own site. */
    private static boolean matches(ScopedPermission p, String code, String requestedScope) {
        // Every entry's scope must be non-null.
        return p.code().equals(code)
                && (GLOBAL.equals(p.scope()) || p.scope().equals(requestedScope));
    }

    /** Returns a copy with the MFA/password flags replaced. */
    public UserSession withFlags(boolean mfa, boolean mustChange) {
        // The permission lists are passed on as the same references.
        return new UserSession(userId, username, fullName, homeSiteId, mfa, mustChange,
                rolePermissions, grants, denials);
    }
}
