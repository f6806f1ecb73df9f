package ng.army.nkwagu.dds.service;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;

import ng.army.nkwagu.dds.auth.AuthServiceImpl;
import ng.army.nkwagu.dds.rbac.UserSession;

/**
 * Server-side authorization.
 *
 * Service methods call {@link #require} with the acting user and the permission
 * they need before touching data. The UI may also hide controls by role, but a role
 * that lacks a permission throws here.
 */
public final class Guard {

    /**
     * Static helpers only; never instantiated.
     */
    private Guard() {}

    /**
     * Load the session for {@code actorId} and assert it holds {@code permission}.
     *
     * @return the loaded session, for reuse
     * @throws AccessDeniedException if the user is missing or lacks the permission
     */
    public static UserSession require(Connection c, UUID actorId, String permission) throws SQLException {
        // The session is reloaded through the given connection on every call, so role changes take
        // effect on the next call.
        UserSession session = load(c, actorId);
        if (!session.can(permission)) {
            throw new AccessDeniedException("You do not have permission to do that (" + permission + ").");
        }
        return session;
    }

    /**
     * Assert {@code permission} at one specific site. Use this, rather than
     * {@link #require(Connection, UUID, String)}, when the action is confined to a
     * single site.
     */
    public static UserSession require(Connection c, UUID actorId, String permission, UUID siteId) throws SQLException {
        UserSession session = load(c, actorId);
        // Checked against the scope of siteId alone, not the user's other sites.
        if (!session.can(permission, UserSession.siteScope(siteId))) {
            throw new AccessDeniedException("You do not have permission to do that at this site (" + permission + ").");
        }
        return session;
    }

    /** Load the session, turning a missing/inactive user into an access-denied error. */
    public static UserSession load(Connection c, UUID actorId) throws SQLException {
        try {
            // Only IllegalStateException is turned into access denied; SQLException passes through
            // unchanged.
            return AuthServiceImpl.loadSession(c, actorId);
        } catch (IllegalStateException e) {
            throw new AccessDeniedException("Your account is no longer active.");
        }
    }
}
