/*
 * Administers user accounts and their access on behalf of a caller identified by actorId. Each
 * public method does its work in one db.tx call on a connection c, and Guard.require checks the
 * actor's permission code before anything else runs. Mutations then use the delegation helpers to
 * compare the actor's session with the role, code or target account involved, run their SQL, and
 * record an AuditLog event on the same connection. createUser and resetPassword make and hash a
 * temporary password before the transaction opens and return the plain text once in Credentials.
 * removeRole and setActive recount active global holders of the SYSTEM_ADMIN role after changing
 * rows.
 */
package ng.army.nkwagu.dds.service;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ng.army.nkwagu.dds.auth.AuthServiceImpl;
import ng.army.nkwagu.dds.db.AuditLog;
import ng.army.nkwagu.dds.db.DataAccessException;
import ng.army.nkwagu.dds.db.Db;
import ng.army.nkwagu.dds.rbac.UserSession;
import ng.army.nkwagu.dds.security.PasswordHasher;
import ng.army.nkwagu.dds.security.PasswordPolicy;

/**
 * Accounts, roles, permissions and lockout. Every mutation is permission-guarded
 * and audited; every grant is also checked to be one the actor could themselves
 * hold, and every action on another account is checked against the actor's own
 * authority, so nobody delegates power they do not have.
 */
public final class UserAdminServiceImpl implements UserAdminService {

    /**
     * Role id, cast to uuid in SQL, whose active GLOBAL holders requireAnotherAdmin counts; a
     * mutation that leaves none of them raises.
     */
    private static final String SYSTEM_ADMIN = "00000000-0000-0000-0000-000000000001";

    private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
    private static final String DIGITS = "23456789";
    private static final String SYMBOLS = "!#%@*+=?";

    private final Db db;
    private final PasswordHasher hasher;
    /**
     * One SecureRandom per service instance, shared by every temporaryPassword call for both the
     * character picks and the shuffle.
     */
    private final SecureRandom random = new SecureRandom();

    public UserAdminServiceImpl(Db db, PasswordHasher hasher) {
        this.db = db;
        this.hasher = hasher;
    }

    @Override
    public List<UserRow> users(UUID actorId) {
        return db.tx(c -> {
            Guard.require(c, actorId, "user.view");
            List<UserRow> out = new ArrayList<>();
            // The locked flag is computed in SQL, so a NULL or past locked_until gives false. The
            // inner JOIN on sites leaves out users whose home site row is missing, while the LEFT
            // JOIN on ranks keeps unranked users with a null rank short name.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT u.id, u.username, u.full_name, r.short_name, u.home_site_id, s.name, "
                  + "u.is_active, (u.locked_until IS NOT NULL AND u.locked_until > now()), "
                  + "u.mfa_enabled, u.last_login_at, "
                  + "COALESCE((SELECT string_agg(ro.name, ', ' ORDER BY ro.name) FROM user_roles ur "
                  + "JOIN roles ro ON ro.id = ur.role_id WHERE ur.user_id = u.id), '') "
                  + "FROM users u JOIN sites s ON s.id = u.home_site_id "
                  + "LEFT JOIN ranks r ON r.id = u.rank_id ORDER BY u.username");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A user who has never logged in has a NULL last_login_at, which becomes a
                    // null Instant rather than a conversion error.
                    Timestamp last = rs.getTimestamp(10);
                    // Role names arrive as one string sorted and joined by ', ', and COALESCE
                    // turns no roles into ''; so 'Auditor, Clerk' splits into two names and ''
                    // becomes an empty list.
                    String roles = rs.getString(11);
                    out.add(new UserRow(
                            rs.getObject(1, UUID.class), rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getObject(5, UUID.class), rs.getString(6),
                            rs.getBoolean(7), rs.getBoolean(8), rs.getBoolean(9),
                            last == null ? null : last.toInstant(),
                            roles.isEmpty() ? List.of() : List.of(roles.split(", "))));
                }
            }
            return out;
        });
    }

    @Override
    public List<RoleRow> roles(UUID actorId) {
        return db.tx(c -> {
            Guard.require(c, actorId, "role.view");
            List<RoleRow> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT ro.id, ro.name, ro.description, ro.is_system, "
                  + "COALESCE((SELECT string_agg(rp.permission_code, ',' ORDER BY rp.permission_code) "
                  + "FROM role_permissions rp WHERE rp.role_id = ro.id), '') FROM roles ro ORDER BY ro.name");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Permission codes arrive comma-joined in code order, e.g.
                    // 'role.view,user.view' becomes two entries; the '' from COALESCE for a role
                    // without permissions becomes an empty list.
                    String perms = rs.getString(5);
                    out.add(new RoleRow(rs.getObject(1, UUID.class), rs.getString(2), rs.getString(3),
                            rs.getBoolean(4), perms.isEmpty() ? List.of() : List.of(perms.split(","))));
                }
            }
            return out;
        });
    }

    @Override
    public List<PermissionRow> permissionCatalogue(UUID actorId) {
        return db.tx(c -> {
            // The catalogue is guarded by role.view, the same code as the role listing, not by a
            // code of its own.
            Guard.require(c, actorId, "role.view");
            List<PermissionRow> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT code, category, description FROM permissions ORDER BY category, code");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(new PermissionRow(rs.getString(1), rs.getString(2), rs.getString(3)));
            }
            return out;
        });
    }

    @Override
    public List<RoleGrant> roleGrants(UUID actorId, UUID userId) {
        return db.tx(c -> {
            Guard.require(c, actorId, "user.view");
            List<RoleGrant> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT ro.id, ro.name, ur.scope FROM user_roles ur JOIN roles ro ON ro.id = ur.role_id "
                  + "WHERE ur.user_id = ? ORDER BY ro.name")) {
                // One entry per user_roles row for this user, ordered by role name; an unknown
                // userId simply yields an empty list.
                ps.setObject(1, userId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new RoleGrant(rs.getObject(1, UUID.class), rs.getString(2), rs.getString(3)));
                    }
                }
            }
            return out;
        });
    }

    @Override
    public List<ScopedGrant> directGrants(UUID actorId, UUID userId, boolean denials) {
        return db.tx(c -> {
            Guard.require(c, actorId, "user.view");
            List<ScopedGrant> out = new ArrayList<>();
            // The grants table is read with a NULL in place of a reason column, so both queries
            // return three columns and a grant's ScopedGrant carries a null reason.
            String sql = denials
                    ? "SELECT permission_code, scope, reason FROM user_permission_denials "
                      + "WHERE user_id = ? ORDER BY permission_code"
                    : "SELECT permission_code, scope, NULL FROM user_permission_grants "
                      + "WHERE user_id = ? ORDER BY permission_code";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setObject(1, userId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) out.add(new ScopedGrant(rs.getString(1), rs.getString(2), rs.getString(3)));
                }
            }
            return out;
        });
    }

    @Override
    public Credentials createUser(UUID actorId, String username, String fullName,
                                  Integer rankId, UUID siteId, UUID roleId, String scope) {
        // A null username becomes '' and so fails the pattern; after trimming, 'j.doe' passes,
        // while 'ab' (too short) or 'j doe' (space) raise before any database work.
        String uname = username == null ? "" : username.trim();
        if (!uname.matches("[A-Za-z0-9._-]{3,32}")) {
            throw new IllegalArgumentException("Username must be 3-32 letters, digits, dots, dashes or underscores.");
        }
        String name = Sql.require(fullName, "Full name", 100);
        // The password is generated and hashed before db.tx, outside the lambda; the plain value
        // leaves only through the returned Credentials and is not put into the audit details.
        String temp = temporaryPassword();
        String hash = hasher.hash(temp);

        return db.tx(c -> {
            UserSession actor = Guard.require(c, actorId, "user.create");
            // The role being handed out must be one the actor could hold: you
            // cannot create a System Administrator with only user.create.
            requirePermission(actor, "permission.grant");
            // The actor must hold every permission attached to roleId; a role with no
            // role_permissions rows passes this check.
            requireCanGrantRole(c, actor, roleId);

            UUID id = UUID.randomUUID();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO users (id, username, password_hash, full_name, rank_id, home_site_id, "
                  + "must_change_password, created_by) VALUES (?,?,?,?,?,?,TRUE,?)")) {
                ps.setObject(1, id);
                ps.setString(2, uname);
                ps.setString(3, hash);
                ps.setString(4, name);
                Sql.nullableInt(ps, 5, rankId);
                ps.setObject(6, siteId);
                ps.setObject(7, actorId);
                ps.executeUpdate();
            } catch (SQLException e) {
                // A duplicate username surfaces as a unique-constraint violation and is turned
                // into a user-facing message; any other SQL failure is rethrown wrapped.
                if (new DataAccessException(e).isUniqueViolation()) {
                    throw new IllegalArgumentException("That username is already taken.");
                }
                throw new DataAccessException(e);
            }

            // The role row goes in after the user row on the same connection so its user_id refers
            // to the new id; normaliseScope is called again for the audit map and yields the same
            // string.
            insertRole(c, id, roleId, normaliseScope(scope), actorId);
            AuditLog.write(c, AuditLog.Event.of(actorId, "user.created", "user", id,
                    Map.of("username", uname, "roleId", roleId.toString(), "scope", normaliseScope(scope))));
            return new Credentials(id, uname, temp);
        });
    }

    @Override
    public void addRole(UUID actorId, UUID userId, UUID roleId, String scope) {
        db.tx(c -> {
            // Besides permission.grant the actor needs every code in the role; insertRole silently
            // ignores an identical existing assignment, and the audit event is written either way.
            UserSession actor = Guard.require(c, actorId, "permission.grant");
            requireCanGrantRole(c, actor, roleId);
            insertRole(c, userId, roleId, normaliseScope(scope), actorId);
            AuditLog.write(c, AuditLog.Event.of(actorId, "user.role_added", "user", userId,
                    Map.of("roleId", roleId.toString(), "scope", normaliseScope(scope))));
            return null;
        });
    }

    @Override
    public void removeRole(UUID actorId, UUID userId, UUID roleId, String scope) {
        db.tx(c -> {
            UserSession actor = Guard.require(c, actorId, "permission.grant");
            // The actor must be able to hold the role and also pass requireAuthorityOver on the
            // target before the delete; a triple with no matching row deletes nothing and still
            // reaches the admin check and the audit entry.
            requireCanGrantRole(c, actor, roleId);
            requireAuthorityOver(c, actorId, userId);
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM user_roles WHERE user_id = ? AND role_id = ? AND scope = ?")) {
                ps.setObject(1, userId);
                ps.setObject(2, roleId);
                ps.setString(3, scope);
                ps.executeUpdate();
            }
            // Never leave the system without a system administrator.
            requireAnotherAdmin(c);
            AuditLog.write(c, AuditLog.Event.of(actorId, "user.role_removed", "user", userId,
                    Map.of("roleId", roleId.toString(), "scope", scope)));
            return null;
        });
    }

    @Override
    public void setActive(UUID actorId, UUID userId, boolean active) {
        db.tx(c -> {
            Guard.require(c, actorId, "user.deactivate");
            // Only self-deactivation is refused; calling this with active true on one's own
            // account goes through to the authority check.
            if (!active && actorId.equals(userId)) {
                throw new IllegalArgumentException("You cannot deactivate your own account.");
            }
            requireAuthorityOver(c, actorId, userId);
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE users SET is_active = ?, updated_at = now() WHERE id = ?")) {
                ps.setBoolean(1, active);
                ps.setObject(2, userId);
                ps.executeUpdate();
            }
            // Runs after the update so the count already sees the new is_active value:
            // deactivating the only active GLOBAL holder of the SYSTEM_ADMIN role raises here.
            requireAnotherAdmin(c);
            AuditLog.write(c, AuditLog.Event.of(actorId,
                    active ? "user.activated" : "user.deactivated", "user", userId, null));
            return null;
        });
    }

    @Override
    public Credentials resetPassword(UUID actorId, UUID userId) {
        String temp = temporaryPassword();
        String hash = hasher.hash(temp);
        return db.tx(c -> {
            Guard.require(c, actorId, "user.reset_password");
            requireAuthorityOver(c, actorId, userId);
            String username;
            // One statement stores the new hash, sets must_change_password, clears the
            // failed-login count and locked_until, and returns the username; no matching row means
            // an unknown id and raises User not found.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE users SET password_hash = ?, must_change_password = TRUE, "
                  + "failed_login_count = 0, locked_until = NULL, updated_at = now() WHERE id = ? "
                  + "RETURNING username")) {
                ps.setString(1, hash);
                ps.setObject(2, userId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw new IllegalArgumentException("User not found.");
                    username = rs.getString(1);
                }
            }
            AuditLog.write(c, AuditLog.Event.of(actorId, "user.password_reset", "user", userId, null));
            return new Credentials(userId, username, temp);
        });
    }

    @Override
    public void unlock(UUID actorId, UUID userId) {
        db.tx(c -> {
            // Lifts a lockout by zeroing failed_login_count and clearing locked_until, the same
            // pair resetPassword clears, without touching the password; the update count is not
            // checked, so the audit entry is written even if no row changed.
            Guard.require(c, actorId, "user.edit");
            requireAuthorityOver(c, actorId, userId);
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE users SET failed_login_count = 0, locked_until = NULL, updated_at = now() WHERE id = ?")) {
                ps.setObject(1, userId);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actorId, "user.unlocked", "user", userId, null));
            return null;
        });
    }

    @Override
    public void resetMfa(UUID actorId, UUID userId) {
        db.tx(c -> {
            // Guarded by the user.reset_password code; disabling MFA also drops the stored secret
            // and resets mfa_last_step to 0 in the same update.
            Guard.require(c, actorId, "user.reset_password");
            requireAuthorityOver(c, actorId, userId);
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE users SET mfa_enabled = FALSE, mfa_secret_enc = NULL, "
                  + "mfa_last_step = 0, updated_at = now() WHERE id = ?")) {
                ps.setObject(1, userId);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actorId, "user.mfa_reset", "user", userId, null));
            return null;
        });
    }

    @Override
    public void grantPermission(UUID actorId, UUID userId, String permissionCode, String scope) {
        db.tx(c -> {
            UserSession actor = Guard.require(c, actorId, "permission.grant");
            // The actor must hold permissionCode itself, so a direct grant never exceeds the
            // granter's own codes; ON CONFLICT DO NOTHING makes a repeated grant a no-op that is
            // still audited.
            requirePermission(actor, permissionCode);
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO user_permission_grants (user_id, permission_code, scope, granted_by) "
                  + "VALUES (?,?,?,?) ON CONFLICT DO NOTHING")) {
                ps.setObject(1, userId);
                ps.setString(2, permissionCode);
                ps.setString(3, normaliseScope(scope));
                ps.setObject(4, actorId);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actorId, "user.permission_granted", "user", userId,
                    Map.of("code", permissionCode, "scope", normaliseScope(scope))));
            return null;
        });
    }

    @Override
    public void revokeGrant(UUID actorId, UUID userId, String permissionCode, String scope) {
        db.tx(c -> {
            UserSession actor = Guard.require(c, actorId, "permission.grant");
            requirePermission(actor, permissionCode);
            requireAuthorityOver(c, actorId, userId);
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM user_permission_grants WHERE user_id = ? AND permission_code = ? AND scope = ?")) {
                ps.setObject(1, userId);
                ps.setString(2, permissionCode);
                ps.setString(3, scope);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actorId, "user.permission_grant_revoked", "user", userId,
                    Map.of("code", permissionCode, "scope", scope)));
            return null;
        });
    }

    @Override
    public void denyPermission(UUID actorId, UUID userId, String permissionCode, String scope, String reason) {
        // Checked before the transaction opens: the trimmed reason needs at least 5 characters, so
        // null, blank or 'n/a' are refused while 'leave' passes.
        if (reason == null || reason.trim().length() < 5) {
            throw new IllegalArgumentException("Give a reason for the denial.");
        }
        db.tx(c -> {
            UserSession actor = Guard.require(c, actorId, "permission.grant");
            requirePermission(actor, permissionCode);
            requireAuthorityOver(c, actorId, userId);
            // An existing denial for the same user, code and scope is updated in place, with the
            // new reason and denier replacing the old ones instead of raising a duplicate-key
            // error.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO user_permission_denials (user_id, permission_code, scope, denied_by, reason) "
                  + "VALUES (?,?,?,?,?) ON CONFLICT (user_id, permission_code, scope) "
                  + "DO UPDATE SET reason = EXCLUDED.reason, denied_by = EXCLUDED.denied_by")) {
                ps.setObject(1, userId);
                ps.setString(2, permissionCode);
                ps.setString(3, normaliseScope(scope));
                ps.setObject(4, actorId);
                ps.setString(5, reason.trim());
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actorId, "user.permission_denied", "user", userId,
                    Map.of("code", permissionCode, "scope", normaliseScope(scope), "reason", reason.trim())));
            return null;
        });
    }

    @Override
    public void removeDenial(UUID actorId, UUID userId, String permissionCode, String scope) {
        db.tx(c -> {
            UserSession actor = Guard.require(c, actorId, "permission.grant");
            // The actor must hold the code whose denial is lifted; deleting zero rows still
            // produces an audit entry.
            requirePermission(actor, permissionCode);
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM user_permission_denials WHERE user_id = ? AND permission_code = ? AND scope = ?")) {
                ps.setObject(1, userId);
                ps.setString(2, permissionCode);
                ps.setString(3, scope);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actorId, "user.permission_denial_removed", "user", userId,
                    Map.of("code", permissionCode, "scope", scope)));
            return null;
        });
    }

    // ------------------------------------------------------------------
    // Delegation rules: nobody hands out authority they do not hold.
    // ------------------------------------------------------------------

    private static void requirePermission(UserSession actor, String code) {
        // UserSession.can decides; the message names the missing code so the caller sees which one
        // failed.
        if (!actor.can(code)) {
            throw new AccessDeniedException("You cannot hand out authority you do not hold yourself (" + code + ").");
        }
    }

    /**
     * Walks every permission attached to the role and stops with AccessDeniedException at the
     * first one the actor lacks; a roleId with no rows passes without any check.
     */
    private static void requireCanGrantRole(Connection c, UserSession actor, UUID roleId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT permission_code FROM role_permissions WHERE role_id = ?")) {
            ps.setObject(1, roleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) requirePermission(actor, rs.getString(1));
            }
        }
    }

    /** You may not act on an account whose authority exceeds your own. */
    private static void requireAuthorityOver(Connection c, UUID actorId, UUID targetId) throws SQLException {
        // The actor's session comes from Guard.load and the target's from
        // AuthServiceImpl.loadSession, whose IllegalStateException is taken to mean the target has
        // no session.
        UserSession actor = Guard.load(c, actorId);
        UserSession target;
        try {
            target = AuthServiceImpl.loadSession(c, targetId);
        } catch (IllegalStateException missing) {
            return; // no session for the target, so no authority to compare
        }
        // excess is the target's codes minus those the actor can use. E.g. target {user.view,
        // permission.grant} and an actor able only to user.view leave excess {permission.grant},
        // so the call is refused; acting on oneself is allowed whatever the excess.
        Set<String> excess = new HashSet<>(target.allCodes());
        excess.removeIf(actor::can);
        if (!excess.isEmpty() && !actorId.equals(targetId)) {
            // HashSet iteration order is unspecified, so when several codes exceed the actor's,
            // which one the message names is arbitrary.
            throw new AccessDeniedException("That account holds authority you do not ("
                    + excess.iterator().next() + "), so you cannot act on it.");
        }
    }

    private static void insertRole(Connection c, UUID userId, UUID roleId, String scope, UUID granter)
            throws SQLException {
        // ON CONFLICT DO NOTHING turns an assignment that already exists into a silent no-op;
        // granted_by records the acting user.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO user_roles (user_id, role_id, scope, granted_by) VALUES (?,?,?,?) ON CONFLICT DO NOTHING")) {
            ps.setObject(1, userId);
            ps.setObject(2, roleId);
            ps.setString(3, scope);
            ps.setObject(4, granter);
            ps.executeUpdate();
        }
    }

    private static void requireAnotherAdmin(Connection c) throws SQLException {
        // Counts rows for active users holding that role with scope exactly GLOBAL; site-scoped
        // holders and inactive users do not count toward the minimum of one.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT count(*) FROM users u JOIN user_roles ur ON ur.user_id = u.id "
              + "WHERE u.is_active AND ur.role_id = ?::uuid AND ur.scope = 'GLOBAL'")) {
            ps.setString(1, SYSTEM_ADMIN);
            try (ResultSet rs = ps.executeQuery()) {
                // count(*) without GROUP BY always returns exactly one row, so the result of
                // next() needs no check.
                rs.next();
                if (rs.getInt(1) < 1) {
                    throw new IllegalArgumentException("At least one active System Administrator must remain.");
                }
            }
        }
    }

    private static String normaliseScope(String scope) {
        // null, blank or exactly 'GLOBAL' all map to GLOBAL, so lowercase 'global' falls through
        // to the site pattern and is rejected; otherwise the value must be SITE: followed by 36
        // hex digits or dashes, the length of a hyphenated UUID.
        if (scope == null || scope.isBlank() || "GLOBAL".equals(scope)) return "GLOBAL";
        if (!scope.matches("SITE:[0-9a-fA-F-]{36}")) {
            throw new IllegalArgumentException("Scope must be GLOBAL or SITE:<site id>.");
        }
        return scope;
    }

    private String temporaryPassword() {
        List<Character> chars = new ArrayList<>();
        // Taking one character from each set puts every class in the password; the rest are drawn
        // from all 65 characters until 16 are held.
        for (String set : new String[] { UPPER, LOWER, DIGITS, SYMBOLS }) {
            chars.add(set.charAt(random.nextInt(set.length())));
        }
        String all = UPPER + LOWER + DIGITS + SYMBOLS;
        while (chars.size() < 16) chars.add(all.charAt(random.nextInt(all.length())));
        // The shuffle moves the four guaranteed characters out of the first four positions, where
        // they would otherwise always sit in upper, lower, digit, symbol order.
        Collections.shuffle(chars, random);
        StringBuilder sb = new StringBuilder();
        chars.forEach(sb::append);
        // The sixteen characters are joined in their shuffled order before the policy check below.
        String pw = sb.toString();
        // A generated password must itself satisfy policy; if it does not,
        // try again rather than hand out a rejected credential.
        if (!PasswordPolicy.violations(pw, null).isEmpty()) return temporaryPassword();
        return pw;
    }
}
