package ng.army.nkwagu.dds.service;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * System-administration operations on user accounts, roles and permissions.
 */
public interface UserAdminService {

    /**
     * roles holds role names only. Use roleGrants for the ids and scopes.
     */
    record UserRow(UUID id, String username, String fullName, String rank, UUID siteId,
                   String siteName, boolean active, boolean locked, boolean mfa,
                   Instant lastLogin, List<String> roles) {}

    /**
     * This makes a RoleRow render as its name wherever it is turned into text.
     */
    record RoleRow(UUID id, String name, String description, boolean system,
                   List<String> permissions) {
        @Override public String toString() { return name; }
    }

    record PermissionRow(String code, String category, String description) {}

    /**
     * Both createUser and resetPassword return the temporary password to the caller in plain text
     * for handover.
     */
    record Credentials(UUID userId, String username, String temporaryPassword) {}

    /** All user accounts. */
    List<UserRow> users(UUID actor);
    /** All roles. */
    List<RoleRow> roles(UUID actor);
    /** The permission vocabulary. */
    List<PermissionRow> permissionCatalogue(UUID actor);

    /** A role granted to a user, with its scope. */
    record RoleGrant(UUID roleId, String roleName, String scope) {}
    /**
     * One user may hold the same role at more than one scope, so each grant is listed separately.
     */
    java.util.List<RoleGrant> roleGrants(UUID actor, UUID userId);

    /** A direct grant or denial. */
    record ScopedGrant(String code, String scope, String reason) {}
    /**
     * When denials is true, this lists the direct denials; when false, the direct grants.
     */
    java.util.List<ScopedGrant> directGrants(UUID actor, UUID userId, boolean denials);

    /** Create an account with a temporary password. */
    Credentials createUser(UUID actor, String username, String fullName, Integer rankId,
                           UUID siteId, UUID roleId, String scope);
    /** Grant a role at a scope. */
    void addRole(UUID actor, UUID userId, UUID roleId, String scope);
    /**
     * A role is removed by the same role and scope pair that addRole was given.
     */
    void removeRole(UUID actor, UUID userId, UUID roleId, String scope);

    void setActive(UUID actor, UUID userId, boolean active);
    /** Generate a new temporary password. */
    Credentials resetPassword(UUID actor, UUID userId);
    void unlock(UUID actor, UUID userId);
    void resetMfa(UUID actor, UUID userId);

    /**
     * Grants and denials are both keyed by permission code plus scope. Each is undone by its own
     * pair: revokeGrant or removeDenial.
     */
    void grantPermission(UUID actor, UUID userId, String permCode, String scope);
    void revokeGrant(UUID actor, UUID userId, String permCode, String scope);
    /**
     * Only a denial carries a reason. It shows up as ScopedGrant.reason when listing with denials
     * set to true.
     */
    void denyPermission(UUID actor, UUID userId, String permCode, String scope, String reason);
    void removeDenial(UUID actor, UUID userId, String permCode, String scope);
}
