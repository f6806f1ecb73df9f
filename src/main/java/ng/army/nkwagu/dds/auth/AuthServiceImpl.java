/*
 * Implements sign-in, second-factor checks, first-run setup, password change and second-factor
 * enrolment against PostgreSQL tables through JDBC. Each public method runs its work in one
 * `db.tx` or `db.read` callback, and the user row is read with `FOR UPDATE` so the failure
 * counter, lockout and last-used TOTP step change under a row lock. A successful password check
 * either finishes the login at once or stores a random token in the in-memory `pending` map, which
 * `completeMfa` must then redeem within three minutes. `recordFailure` and `finishLogin` are the
 * shared write paths for failures and successes. Both end by rebuilding a `UserSession` through
 * `loadSession`.
 */
package ng.army.nkwagu.dds.auth;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ng.army.nkwagu.dds.db.AuditLog;
import ng.army.nkwagu.dds.db.Db;
import ng.army.nkwagu.dds.rbac.UserSession;
import ng.army.nkwagu.dds.security.FieldCrypto;
import ng.army.nkwagu.dds.security.PasswordHasher;
import ng.army.nkwagu.dds.security.PasswordPolicy;
import ng.army.nkwagu.dds.security.Totp;

/**
 * {@link AuthService} over PostgreSQL: hashed passwords (delegated to
 * {@link PasswordHasher}), a TOTP second factor stored encrypted via
 * {@link FieldCrypto}, account lockout, and an in-process session that is
 * never persisted.
 *
 * <p>For an unknown or inactive username the password is still run through
 * the hasher, so response time does not reveal whether the account exists.
 */
public final class AuthServiceImpl implements AuthService {

    /** Id of the bootstrap administrator role. */
    private static final String SYSTEM_ADMIN_ROLE =
            "00000000-0000-0000-0000-000000000001";

    /** Failed attempts after which the account is locked. */
    private static final int MAX_FAILURES = 5;
    /** First lockout; doubles with each further failed attempt, capped at {@link #MAX_LOCK}. */
    private static final Duration BASE_LOCK = Duration.ofMinutes(15);
    private static final Duration MAX_LOCK = Duration.ofHours(24);
    /** A half-finished login must not be replayable indefinitely. */
    private static final Duration PENDING_TTL = Duration.ofMinutes(3);

    private final Db db;
    private final PasswordHasher hasher;
    private final FieldCrypto crypto;
    /**
     * Every lockout, expiry and TOTP time check reads this clock rather than the system time.
     */
    private final Clock clock;

    /** token → pending login. In-process and short-lived by design. */
    private record Pending(UUID userId, Instant expires) {}

    /**
     * Shared by concurrent logins. An entry is added in `doLogin` and removed when `completeMfa`
     * succeeds, finds it expired, finds the account locked or unusable, or locks the account.
     */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Source of the pending-login tokens built in `newToken`.
     */
    private final SecureRandom random = new SecureRandom();

    public AuthServiceImpl(Db db, PasswordHasher hasher, FieldCrypto crypto, Clock clock) {
        this.db = db;
        this.hasher = hasher;
        this.crypto = crypto;
        this.clock = clock;
    }

    // ---- First run -------------------------------------------------------

    @Override
    public boolean needsFirstRunSetup() {
        // `SELECT NOT EXISTS` always returns exactly one row, so the single `rs.next()` needs no
        // check.
        return db.read(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT NOT EXISTS (SELECT 1 FROM users)");
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getBoolean(1);
            }
        });
    }

    @Override
    public UUID createFirstAdministrator(String username, String fullName,
                                         String plaintextPassword) {
        // Checks the password, username and full name before any database work, so a bad request
        // never takes the table lock.
        List<String> problems = PasswordPolicy.violations(plaintextPassword, username);
        if (!problems.isEmpty()) {
            throw new IllegalArgumentException("Password is too weak: " + String.join("; ", problems));
        }
        requireUsername(username);
        if (fullName == null || fullName.isBlank()) {
            throw new IllegalArgumentException("Full name is required.");
        }

        // Hash outside the transaction so hashing does not hold a DB lock.
        String hash = hasher.hash(plaintextPassword);

        return db.tx(c -> {
            // The zero-accounts check races against a concurrent first-run
            // attempt. The users table is locked for the whole check-and-insert
            // so only one can win.
            lockUsersTable(c);
            // Runs after the table lock, so a second first-run attempt waits here and then sees
            // the row the first one inserted.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT EXISTS (SELECT 1 FROM users)");
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                if (rs.getBoolean(1)) {
                    throw new IllegalStateException("The system has already been set up.");
                }
            }
            UUID id = UUID.randomUUID();
            try (PreparedStatement ps = c.prepareStatement("""
                    INSERT INTO users (id, username, password_hash, full_name, home_site_id, created_by)
                    VALUES (?, ?, ?, ?, (SELECT id FROM sites WHERE site_type = 'CANTONMENT_HQ' LIMIT 1), NULL)
                    """)) {
                ps.setObject(1, id);
                // The same trimmed username is validated, stored and audited.
                ps.setString(2, username.trim());
                ps.setString(3, hash);
                ps.setString(4, fullName.trim());
                ps.executeUpdate();
            }
            // The role id is bound as a string and cast with `::uuid`. The grant is global, and
            // the new user is recorded as its own grantor.
            try (PreparedStatement ps = c.prepareStatement("""
                    INSERT INTO user_roles (user_id, role_id, scope, granted_by)
                    VALUES (?, ?::uuid, 'GLOBAL', ?)
                    """)) {
                ps.setObject(1, id);
                ps.setString(2, SYSTEM_ADMIN_ROLE);
                ps.setObject(3, id);
                ps.executeUpdate();
            }
            // No other user exists yet, so the new administrator is recorded
            // as the actor of its own creation.
            AuditLog.write(c, AuditLog.Event.of(id, "auth.first_run_admin_created", "user", id,
                    Map.of("username", username.trim())));
            return id;
        });
    }

    // ---- Login -----------------------------------------------------------

    @Override
    public LoginResult login(String username, String plaintextPassword) {
        // Missing or blank input is rejected with the generic message without opening a
        // transaction. The password is tested with `isEmpty`, not `isBlank`, because spaces may be
        // part of a password.
        if (username == null || username.isBlank() || plaintextPassword == null
                || plaintextPassword.isEmpty()) {
            return new LoginResult.Rejected(BAD_CREDENTIALS);
        }
        // Only the username is trimmed. The password is passed on exactly as typed.
        return db.tx(c -> doLogin(c, username.trim(), plaintextPassword));
    }

    private LoginResult doLogin(Connection c, String username, String password) throws SQLException {
        // The checks run in a fixed order: unknown, inactive, locked, wrong password, then the
        // second-factor branch. The first match decides the result.
        UserRow u = findByUsername(c, username);
        Instant now = clock.instant();

        // Unknown user: spend the hashing cost and audit, say nothing.
        if (u == null) {
            hasher.burn(password);
            AuditLog.write(c, AuditLog.Event.of(null, "auth.login_unknown_user", "user", null,
                    Map.of("username", clip(username))));
            return new LoginResult.Rejected(BAD_CREDENTIALS);
        }
        if (!u.active) {
            hasher.burn(password);
            AuditLog.write(c, AuditLog.Event.of(u.id, "auth.login_rejected_inactive", "user", u.id, null));
            return new LoginResult.Rejected(BAD_CREDENTIALS);
        }
        // A lock counts only while `locked_until` is after now. Expiry does not reset
        // `failed_login_count`. So after a 15-minute lock from 5 failures, one more wrong password
        // makes the count 6 and locks for 30 minutes.
        if (u.lockedUntil != null && u.lockedUntil.isAfter(now)) {
            // Locked: the password is not checked at all.
            AuditLog.write(c, AuditLog.Event.of(u.id, "auth.login_rejected_locked", "user", u.id, null));
            return new LoginResult.Rejected(
                    "Too many failed attempts. Try again later or ask an administrator.");
        }

        // A wrong password goes through `recordFailure`, which may lock the account, but the
        // caller still sees only the generic message.
        if (!hasher.verify(u.passwordHash, password)) {
            recordFailure(c, u, now, "auth.login_failed");
            return new LoginResult.Rejected(BAD_CREDENTIALS);
        }

        if (u.mfaEnabled) {
            // The failure counter is not reset here. It is reset only by `finishLogin` once the
            // second factor is accepted.
            String token = newToken();
            pending.put(token, new Pending(u.id, now.plus(PENDING_TTL)));
            AuditLog.write(c, AuditLog.Event.of(u.id, "auth.password_ok_awaiting_mfa", "user", u.id, null));
            return new LoginResult.NeedsMfa(token);
        }

        // Password alone was verified and the account has no second factor yet;
        // whether enrolment is required is decided by mfaEnrolmentRequired.
        return new LoginResult.Authenticated(finishLogin(c, u.id, now));
    }

    @Override
    public LoginResult completeMfa(String token, String totpCode) {
        Pending p = token == null ? null : pending.get(token);
        Instant now = clock.instant();
        // The token is rejected when it is unknown or its expiry is before now. An expired entry
        // is dropped here, so it cannot be tried again.
        if (p == null || p.expires.isBefore(now)) {
            pending.remove(token == null ? "" : token);
            return new LoginResult.Rejected("Sign-in expired. Please start again.");
        }
        return db.tx(c -> {
            UserRow u = findById(c, p.userId);
            // Re-reads the account under a row lock. Deactivation or a cleared secret since the
            // password step ends the pending login.
            if (u == null || !u.active || u.mfaSecretEnc == null) {
                pending.remove(token);
                return new LoginResult.Rejected(BAD_CREDENTIALS);
            }
            if (u.lockedUntil != null && u.lockedUntil.isAfter(now)) {
                pending.remove(token);
                return new LoginResult.Rejected(
                        "Too many failed attempts. Try again later or ask an administrator.");
            }

            // The stored value is the encrypted base32 text of the secret. The same user-specific
            // context string from `mfaAad` is used as at enrolment.
            byte[] secret = Totp.fromBase32(crypto.decrypt(u.mfaSecretEnc, mfaAad(u.id)));
            // A negative step means the code was rejected. Otherwise it is the accepted time step,
            // which is passed with `mfaLastStep` so older steps can be refused.
            long step = Totp.verify(secret, totpCode == null ? "" : totpCode.trim(), now, u.mfaLastStep);
            if (step < 0) {
                // After a wrong code the token normally survives, so the user may retry until it
                // expires or the account locks.
                recordFailure(c, u, now, "auth.mfa_failed");
                // Once the failures lock the account, the pending login ends
                // too — the token must not outlive the lockout.
                UserRow after = findById(c, u.id);
                if (after != null && after.lockedUntil != null && after.lockedUntil.isAfter(now)) {
                    pending.remove(token);
                }
                return new LoginResult.Rejected("That code is not valid.");
            }

            // Compare-and-set: two simultaneous submissions of the same code
            // both pass Totp.verify, but only ONE advances the high-water
            // mark — so each code buys at most one session.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE users SET mfa_last_step = ? WHERE id = ? AND mfa_last_step < ?")) {
                ps.setLong(1, step);
                ps.setObject(2, u.id);
                ps.setLong(3, step);
                // Zero updated rows means the stored step is already at or beyond this one. The
                // token is kept, so a later code can still complete the login.
                if (ps.executeUpdate() != 1) {
                    return new LoginResult.Rejected("That code was already used. Wait for the next one.");
                }
            }
            // The token is removed before the session is built, so a second call with the same
            // token fails.
            pending.remove(token);
            return new LoginResult.Authenticated(finishLogin(c, u.id, now));
        });
    }

    @Override
    public boolean confirmStepUp(UUID userId, String totpCode) {
        Instant now = clock.instant();
        return db.tx(c -> {
            UserRow u = findById(c, userId);
            // These refusals do not count as failed attempts. Only a code that is actually checked
            // and wrong calls `recordFailure`.
            if (u == null || !u.active || !u.mfaEnabled || u.mfaSecretEnc == null) {
                return false;
            }
            // A locked account may not re-authenticate either: the second
            // factor must not become a way to un-do a lockout.
            if (u.lockedUntil != null && u.lockedUntil.isAfter(now)) {
                return false;
            }
            byte[] secret = Totp.fromBase32(crypto.decrypt(u.mfaSecretEnc, mfaAad(u.id)));
            long step = Totp.verify(secret, totpCode == null ? "" : totpCode.trim(),
                    now, u.mfaLastStep);
            if (step < 0) {
                // Wrong step-up codes use the same counter and lockout rules as wrong passwords.
                recordFailure(c, u, now, "auth.step_up_failed");
                return false;
            }
            // The same compare-and-set as in `completeMfa`: of two simultaneous step-ups with one
            // code, only one returns `true`.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE users SET mfa_last_step = ? WHERE id = ? AND mfa_last_step < ?")) {
                ps.setLong(1, step);
                ps.setObject(2, u.id);
                ps.setLong(3, step);
                if (ps.executeUpdate() != 1) {
                    return false;
                }
            }
            // A successful step-up does not reset `failed_login_count`. Only `finishLogin` clears
            // it.
            AuditLog.write(c, AuditLog.Event.of(u.id, "auth.step_up_ok", "user", u.id, null));
            return true;
        });
    }

    private UserSession finishLogin(Connection c, UUID userId, Instant now) throws SQLException {
        // Clears both the failure count and any lock, and stamps `last_login_at` with the clock's
        // time.
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE users SET failed_login_count = 0, locked_until = NULL, last_login_at = ?, "
                        + "updated_at = now() WHERE id = ?")) {
            ps.setTimestamp(1, Timestamp.from(now));
            ps.setObject(2, userId);
            ps.executeUpdate();
        }
        AuditLog.write(c, AuditLog.Event.of(userId, "auth.login_success", "user", userId, null));
        // Built on the same connection, so the session reflects the row as updated in this
        // transaction.
        return loadSession(c, userId);
    }

    private void recordFailure(Connection c, UserRow u, Instant now, String action) throws SQLException {
        // The count comes from the row read `FOR UPDATE`, so concurrent failures for one account
        // queue up instead of overwriting each other.
        int count = u.failedCount + 1;
        Instant lockUntil = null;
        if (count >= MAX_FAILURES) {
            // The lock is 15 minutes times 2^(count-5), with the exponent capped at 20 so the
            // shift cannot overflow, and the result capped at 1440 minutes. So count 5 gives 15,
            // count 7 gives 60, and count 12 gives 1920, cut to 1440.
            long minutes = Math.min(BASE_LOCK.toMinutes() * (1L << Math.min(count - MAX_FAILURES, 20)),
                    MAX_LOCK.toMinutes());
            lockUntil = now.plus(Duration.ofMinutes(minutes));
        }
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE users SET failed_login_count = ?, locked_until = ?, updated_at = now() "
                        + "WHERE id = ?")) {
            // The stored count is clamped to 32767, the largest Java short. The lock length stops
            // growing well before that.
            ps.setInt(1, Math.min(count, Short.MAX_VALUE));
            // A count below 5 writes NULL, which also clears any earlier lock that has expired.
            ps.setTimestamp(2, lockUntil == null ? null : Timestamp.from(lockUntil));
            ps.setObject(3, u.id);
            ps.executeUpdate();
        }
        AuditLog.write(c, AuditLog.Event.of(u.id, action, "user", u.id,
                Map.of("attempt", count, "locked", lockUntil != null)));
    }

    // ---- Sessions --------------------------------------------------------

    @Override
    public UserSession reloadSession(UUID userId) {
        return db.read(c -> loadSession(c, userId));
    }

    /** Builds an in-process session snapshot from current grants. */
    public static UserSession loadSession(Connection c, UUID userId) throws SQLException {
        // Loads only an active account. A missing or inactive row raises `IllegalStateException`
        // instead of returning a partial session.
        String username;
        String fullName;
        UUID homeSite;
        boolean mfa;
        boolean must;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT username, full_name, home_site_id, mfa_enabled, must_change_password "
                        + "FROM users WHERE id = ? AND is_active")) {
            ps.setObject(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalStateException("Account is not active.");
                }
                username = rs.getString(1);
                fullName = rs.getString(2);
                homeSite = rs.getObject(3, UUID.class);
                mfa = rs.getBoolean(4);
                must = rs.getBoolean(5);
            }
        }

        // Role-derived permissions carry the scope of the role assignment, not a scope of their
        // own.
        List<UserSession.ScopedPermission> roleGranted = scoped(c,
                "SELECT rp.permission_code, ur.scope FROM user_roles ur "
                        + "JOIN role_permissions rp ON rp.role_id = ur.role_id "
                        + "WHERE ur.user_id = ?", userId);
        List<UserSession.ScopedPermission> granted = scoped(c,
                "SELECT permission_code, scope FROM user_permission_grants WHERE user_id = ?", userId);
        // Denials are loaded as a separate list. How grants and denials combine is left to
        // `UserSession`.
        List<UserSession.ScopedPermission> denied = scoped(c,
                "SELECT permission_code, scope FROM user_permission_denials WHERE user_id = ?", userId);

        return new UserSession(userId, username, fullName, homeSite, mfa, must,
                roleGranted, granted, denied);
    }

    private static List<UserSession.ScopedPermission> scoped(Connection c, String sql, UUID userId)
            throws SQLException {
        // Returns an empty list when the user has no matching rows. Rows keep the order the query
        // returns them in.
        List<UserSession.ScopedPermission> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new UserSession.ScopedPermission(rs.getString(1), rs.getString(2)));
                }
            }
        }
        return out;
    }

    // ---- Password change -------------------------------------------------

    @Override
    public UserSession changePassword(UUID userId, String currentPassword, String newPassword) {
        UserSession changed = db.tx(c -> {
            UserRow u = findById(c, userId);
            // An unknown id, an inactive account and a wrong current password all take this branch
            // and give the same outcome.
            if (u == null || !u.active || !hasher.verify(u.passwordHash, currentPassword)) {
                // Audit as a self-targeted event only; the generic message hides
                // whether the account exists or the current password was wrong.
                AuditLog.write(c, AuditLog.Event.of(userId, "auth.password_change_rejected",
                        "user", userId, null));
                // Nothing else has been written, so returning commits the audit row alone.
                return null;
            }
            // The policy is checked against the stored username, not one supplied by the caller.
            List<String> problems = PasswordPolicy.violations(newPassword, u.username);
            if (!problems.isEmpty()) {
                throw new IllegalArgumentException("New password needs: " + String.join("; ", problems));
            }
            // Compares the new password against the current hash, since the plain old password is
            // never stored.
            if (hasher.verify(u.passwordHash, newPassword)) {
                throw new IllegalArgumentException("Choose a password different from the current one.");
            }
            try (PreparedStatement ps = c.prepareStatement("""
                    UPDATE users SET password_hash = ?, must_change_password = FALSE,
                        password_changed_at = now(), updated_at = now() WHERE id = ?
                    """)) {
                // Unlike first-run setup, hashing happens inside the transaction while the user
                // row is locked.
                ps.setString(1, hasher.hash(newPassword));
                ps.setObject(2, userId);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(userId, "auth.password_changed", "user", userId, null));
            // Rebuild the session so it reflects any cleared rotation flag.
            return loadSession(c, userId);
        });
        // A null result can only come from the rejection branch above. It becomes an exception
        // after that transaction has ended.
        if (changed == null) throw new IllegalArgumentException("Your current password is incorrect.");
        return changed;
    }

    // ---- MFA enrolment ---------------------------------------------------

    @Override
    public MfaEnrolment beginMfaEnrolment(UUID userId, String issuer) {
        // Nothing is stored yet. The caller keeps the returned enrolment and must pass it back to
        // `confirmMfaEnrolment`.
        byte[] secret = Totp.newSecret();
        // The account name placed in the enrolment URI is the stored username.
        String account = db.read(c -> findById(c, userId)).username;
        return new MfaEnrolment(secret, Totp.base32(secret), Totp.otpAuthUri(issuer, account, secret));
    }

    @Override
    public UserSession confirmMfaEnrolment(UUID userId, MfaEnrolment enrolment, String totpCode) {
        // A fresh secret has no used step yet; the accepted step is stored as
        // the last used one so the confirming code cannot be replayed.
        long step = Totp.verify(enrolment.secret(), totpCode == null ? "" : totpCode.trim(),
                clock.instant(), 0L);
        if (step < 0) {
            throw new IllegalArgumentException(
                    "That code is not valid. Check the time on this computer and your phone.");
        }
        return db.tx(c -> {
            // Overwrites any earlier secret and turns second-factor checks on in one statement.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE users SET mfa_secret_enc = ?, mfa_enabled = TRUE, mfa_last_step = ?, "
                            + "updated_at = now() WHERE id = ?")) {
                ps.setBytes(1, crypto.encrypt(enrolment.base32(), mfaAad(userId)));
                // Storing the accepted step means the code used to confirm cannot also complete a
                // later login.
                ps.setLong(2, step);
                ps.setObject(3, userId);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(userId, "auth.mfa_enrolled", "user", userId, null));
            return loadSession(c, userId);
        });
    }

    /**
     * Context string passed with the secret to both `crypto.encrypt` and `crypto.decrypt`. It
     * embeds the user id, so both calls must be given the same id.
     */
    static String mfaAad(UUID userId) {
        return "users.mfa_secret:" + userId;
    }

    // ---- Helpers ---------------------------------------------------------

    private static void requireUsername(String username) {
        // Checks the trimmed value. `j.doe` passes, while `ab` (too short) or `john doe` (contains
        // a space) throws.
        if (username == null || !username.trim().matches("[A-Za-z0-9._-]{3,32}")) {
            throw new IllegalArgumentException(
                    "Username must be 3-32 letters, digits, dots, dashes or underscores.");
        }
    }

    /** Serialises concurrent first-run provisioning for the rest of the transaction. */
    private static void lockUsersTable(Connection c) throws SQLException {
        // `SHARE ROW EXCLUSIVE` conflicts with itself, so two first-run transactions cannot both
        // hold it. The lock lasts until the transaction ends.
        try (Statement st = c.createStatement()) {
            // Blocks concurrent writers and other first-run transactions, but not readers.
            st.execute("LOCK TABLE users IN SHARE ROW EXCLUSIVE MODE");
        }
    }

    private String newToken() {
        // 24 random bytes become a 48-character lowercase hex token.
        byte[] b = new byte[24];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String clip(String s) {
        // Strings of at most 64 characters are returned unchanged. Longer ones keep their first 64
        // characters.
        return s.length() <= 64 ? s : s.substring(0, 64);
    }

    /**
     * The subset of the `users` row the authentication paths need. `lockedUntil` is null when no
     * lock was ever set or it was cleared.
     */
    private record UserRow(UUID id, String username, String passwordHash, boolean active,
                           int failedCount, Instant lockedUntil, boolean mfaEnabled,
                           byte[] mfaSecretEnc, long mfaLastStep) {}

    private static UserRow findByUsername(Connection c, String username) throws SQLException {
        // Usernames match without regard to case, so `Admin` finds the row stored as `admin`.
        return queryUser(c, "lower(username) = lower(?)", username);
    }

    private static UserRow findById(Connection c, UUID id) throws SQLException {
        return queryUser(c, "id = ?", id);
    }

    /**
     * `where` is always one of the two fixed fragments above. Only the value is bound as a
     * parameter.
     */
    private static UserRow queryUser(Connection c, String where, Object param) throws SQLException {
        // FOR UPDATE: concurrent bad passwords queue on the row so the failure
        // counter cannot lose increments.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, username, password_hash, is_active, failed_login_count, locked_until, "
                        + "mfa_enabled, mfa_secret_enc, mfa_last_step FROM users WHERE " + where
                        + " FOR UPDATE")) {
            ps.setObject(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                // A NULL `locked_until` becomes a null `Instant`, which every lock check treats as
                // not locked.
                Timestamp locked = rs.getTimestamp("locked_until");
                return new UserRow(
                        rs.getObject("id", UUID.class), rs.getString("username"),
                        rs.getString("password_hash"), rs.getBoolean("is_active"),
                        rs.getInt("failed_login_count"),
                        locked == null ? null : locked.toInstant(),
                        rs.getBoolean("mfa_enabled"), rs.getBytes("mfa_secret_enc"),
                        rs.getLong("mfa_last_step"));
            }
        }
    }
}
