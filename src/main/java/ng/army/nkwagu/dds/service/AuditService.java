package ng.army.nkwagu.dds.service;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import ng.army.nkwagu.dds.db.AuditLog;

/**
 * Read-side access to the audit log: searching entries and verifying the hash chain.
 * This interface never adds entries; writing is done through
 * {@link ng.army.nkwagu.dds.db.AuditLog#write}.
 */
public interface AuditService {

    /** One row of the audit viewer; the payload is returned as its stored text. */
    record Entry(long id, Instant at, String user, String action,
                 String entityType, String entityId, String payload) {}

    /**
     * Search the audit log, newest first.
     *
     * <p>Requires {@code audit.view}. Every criterion is optional; a blank or
     * {@code null} text criterion is ignored rather than matching nothing.
     *
     * @param actor         acting user
     * @param actionPrefix  optional action prefix, e.g. {@code personnel.} or {@code pass.recommended}
     * @param userContains  optional fragment of the acting user's username
     * @param from          optional inclusive lower bound
     * @param to            optional exclusive upper bound
     * @param limit         maximum rows to return; clamped to 1..2000
     */
    List<Entry> search(UUID actor, String actionPrefix, String userContains,
                       Instant from, Instant to, int limit);

    /**
     * Walk the hash chain and report whether it is intact. Requires
     * {@code audit.view}. See {@link ng.army.nkwagu.dds.db.AuditLog#verify}.
     */
    AuditLog.Verification verify(UUID actor);
}
