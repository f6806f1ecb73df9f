package ng.army.nkwagu.dds.auth;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.UUID;

import ng.army.nkwagu.dds.rbac.Perm;
import ng.army.nkwagu.dds.rbac.UserSession;

/**
 * Authentication state machine.
 *
 * <p>The flow:
 * <pre>
 *   login(username, password) ──failure──► Rejected
 *        │success
 *        ├─ MFA not enabled: Authenticated; see {@link #mfaEnrolmentRequired}
 *        └─ MFA enabled: NeedsMfa(token) ──completeMfa(token, code)──► Authenticated
 *                                                          └─ in-process session
 * </pre>
 *
 * <p>A "session" is an in-process object the desktop shell holds. A later
 * re-authentication goes through {@link #confirmStepUp}, whose wrong codes
 * count towards the same lockout as failed logins.
 */
public interface AuthService {

    /** The message shown for credential failures — never reveal which part failed. */
    String BAD_CREDENTIALS = "Invalid username or password.";

    /**
     * The "result" property carries the variant name ("rejected", "needs_mfa" or "authenticated"),
     * so renaming a subtype name changes the serialised form that readers must match.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "result")
    @JsonSubTypes({@JsonSubTypes.Type(value = LoginResult.Rejected.class, name = "rejected"),
            @JsonSubTypes.Type(value = LoginResult.NeedsMfa.class, name = "needs_mfa"),
            @JsonSubTypes.Type(value = LoginResult.Authenticated.class, name = "authenticated")})
    sealed interface LoginResult permits LoginResult.Rejected, LoginResult.NeedsMfa, LoginResult.Authenticated {
        /** @param message user-facing */
        record Rejected(String message) implements LoginResult {}
        /** Password verified; second factor required before a session exists. */
        record NeedsMfa(String token) implements LoginResult {}
        // Only returned once every required factor has passed; the session is built from database
        // state at that moment.
        record Authenticated(UserSession session) implements LoginResult {}
    }

    // ---- First run -------------------------------------------------------

    /** True until the first account has been provisioned. */
    boolean needsFirstRunSetup();

    /**
     * Creates the system's first administrator with the bootstrap role. Only
     * available while the database holds zero accounts.
     *
     * @return the new account's id
     * @throws IllegalStateException if any account already exists
     * @throws IllegalArgumentException if the password, username or full name is not acceptable
     */
    UUID createFirstAdministrator(String username, String fullName, String plaintextPassword);

    // ---- Login -----------------------------------------------------------

    /**
     * @return {@link LoginResult}; an unknown user, an inactive account and a
     *     wrong password all return the same message so usernames cannot be
     *     enumerated.
     */
    LoginResult login(String username, String plaintextPassword);

    /**
     * Completes a login after the password was accepted. A wrong code counts
     * as a failed attempt; once the account is locked the pending login ends.
     */
    LoginResult completeMfa(String token, String totpCode);

    // ---- Re-auth / re-lock ----------------------------------------------

    /**
     * Re-verifies the TOTP code for a re-lock or step-up. A wrong code counts
     * as a failed attempt, and a locked account is refused. An accepted code
     * cannot be reused.
     */
    boolean confirmStepUp(UUID userId, String totpCode);

    /** Rebuilds the in-process session from current database state. */
    UserSession reloadSession(UUID userId);

    /**
     * Changes the signed-in user's own password. Re-verifies the current
     * password, enforces the password policy, stores only the hash, audits the
     * change and clears any forced-rotation flag.
     *
     * @return a fresh session reflecting the cleared rotation flag
     * @throws IllegalArgumentException if the current password is wrong or the new password is not acceptable
     */
    UserSession changePassword(UUID userId, String currentPassword, String newPassword);

    // ---- MFA enrolment ---------------------------------------------------

    /** Starts enrolment: a fresh secret for the caller to display as a QR. */
    MfaEnrolment beginMfaEnrolment(UUID userId, String issuer);

    /** Confirms enrolment with a valid code; only then is MFA switched on. */
    UserSession confirmMfaEnrolment(UUID userId, MfaEnrolment enrolment, String totpCode);

    /**
     * The secret is the raw key and base32 is its encoded form, which is what gets stored once
     * enrolment is confirmed. Record equality compares the array by reference, not by content.
     */
    record MfaEnrolment(byte[] secret, String base32, String otpAuthUri) {}

    /**
     * {@code true} when the account has not armed a second factor but holds a
     * permission for which {@link Perm#requiresMfa} demands one.
     */
    static boolean mfaEnrolmentRequired(UserSession session) {
        // login returns Authenticated for such an account without demanding enrolment, so the
        // caller must check this before granting access.
        return !session.mfaEnabled() && Perm.requiresMfa(session.allCodes());
    }
}
