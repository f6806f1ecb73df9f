/*
 * Declares the leave-pass workflow: listing with optional status and soldier filters, applying,
 * the recommend, approve, reject and cancel decisions, recording a return, and a status sync, each
 * call taking the acting user's id.
 */
package ng.army.nkwagu.dds.service;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public interface PassService {

    /**
     * Accepted pass types; apply refuses any other string, matched exactly, including case.
     */
    List<String> TYPES = List.of("ANNUAL", "CASUAL", "COMPASSIONATE", "SICK", "MATERNITY", "PILGRIMAGE");

    List<Pass> list(UUID actor, String statusFilter, UUID personnelId);

    UUID apply(UUID actor, UUID personnelId, String type, LocalDate starts, LocalDate ends,
               String destination, String remarks);

    void recommend(UUID actor, UUID passId);

    void approve(UUID actor, UUID passId);

    void reject(UUID actor, UUID passId, String reason);

    void cancel(UUID actor, UUID passId);

    void recordReturn(UUID actor, UUID passId, LocalDate returned);

    /** Recompute ACTIVE/OVERDUE statuses and the personnel status they imply. Idempotent. */
    int sync(UUID actor);

    /**
     * soldier holds a display name and the By fields hold user names rather than ids;
     * recommendedBy, approvedBy, reason and actualReturn may be null.
     */
    record Pass(UUID id, UUID personnelId, String soldier, String armyNumber, String type,
                LocalDate starts, LocalDate ends, String destination, String status,
                String appliedBy, String recommendedBy, String approvedBy, String reason,
                LocalDate actualReturn, String remarks) {
    }
}
