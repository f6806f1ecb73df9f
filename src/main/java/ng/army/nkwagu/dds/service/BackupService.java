package ng.army.nkwagu.dds.service;

import java.util.UUID;

/**
 * Database backup and restore. Every call takes the acting user, whose permission is
 * checked against the database and whose action is audited.
 *
 * <p>A backup is a {@code pg_dump} of the database in one file, encrypted with
 * AES-256-GCM under a key derived from the passphrase with Argon2id.
 */
public interface BackupService {

    /** Minimum backup passphrase length. */
    int MIN_PASSPHRASE = 12;

    /**
     * Create an encrypted backup and return its bytes; the caller writes them wherever
     * they belong. Requires {@code system.backup}.
     *
     * @param passphrase the user-chosen encryption passphrase (at least
     *        {@link #MIN_PASSPHRASE} characters); needed to restore the backup
     */
    byte[] backup(UUID actor, char[] passphrase);

    /**
     * Wipe the database and replace it from an encrypted backup. Requires
     * {@code system.restore}, and in addition a TOTP code that must be accepted.
     * Blocks until {@code pg_restore} finishes.
     */
    void restore(UUID actor, byte[] backup, char[] passphrase, String totpCode);
}
