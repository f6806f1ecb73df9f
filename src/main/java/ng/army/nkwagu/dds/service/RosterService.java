package ng.army.nkwagu.dds.service;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ng.army.nkwagu.dds.rotation.RotationEngine;

/**
 * The rota gate: generate candidates, commit one as a DRAFT, build or edit it
 * by hand, submit, approve, reject, and read history.
 */
public interface RosterService {

    /** Hours required between tours. */
    double REST_PERIOD_HOURS = 48;

    /**
     * The label is the type, then the start date, then " to ", then the end date, all joined with
     * single spaces. Both dates are printed in LocalDate's ISO form.
     */
    record Cycle(UUID id, UUID siteId, String type, LocalDate startsOn, LocalDate endsOn) {
        public String label() { return type + " " + startsOn + " to " + endsOn; }
    }

    /**
     * A Version belongs to one Cycle through cycleId. Its status is a plain string, and the caller
     * follows the DRAFT, submit, then approve or reject flow.
     */
    record Version(UUID id, UUID cycleId, int number, String status, long seed,
                   String contentHash, String generatedBy, Instant generatedAt,
                   Instant submittedAt, String decidedBy, Instant decidedAt,
                   String reason, boolean signed, String constraintReport) {}

    /** One assignment line as shown on the roster board. */
    record Line(UUID assignmentId, UUID postId, String postName, String postCode, String shift,
                UUID personnelId, String name, String armyNumber, String rank,
                boolean is2ic, boolean relief, String source) {}

    /** A roster warning or error. */
    record Issue(boolean error, String message) {}

    /** A staffable slot, for showing unfilled posts and building manual lines. */
    record PostSlot(UUID postId, String name, String code, String shift, String mode,
                    int required, boolean requires2ic) {}

    /** Full read of one version for the roster board. */
    record Detail(Version version, Cycle cycle, String siteName,
                  List<Line> lines, List<Issue> issues, List<PostSlot> slots) {}

    /** Candidate set awaiting an explicit commit step. */
    record CandidateSet(String requestId, UUID cycleId,
                        List<RotationEngine.Candidate> candidates,
                        Map<UUID, String> personNames, Map<UUID, String> postNames,
                        List<RotationEngine.Block> permanentBlocks) {}

    /** One row of an individual's tour history. */
    record Tour(LocalDate from, LocalDate to, String post, double load, boolean was2ic) {}

    /** The individual tour history for one man. */
    java.util.List<Tour> history(UUID actorUserId, UUID personnelId);

    /**
     * Cycles are listed per site, and every call here takes the acting user first.
     */
    java.util.List<Cycle> cycles(UUID actor, UUID siteId);
    UUID createCycle(UUID actor, UUID siteId, String type, LocalDate startsOn);

    java.util.List<Version> versions(UUID actor, UUID cycleId);
    Detail detail(UUID actor, UUID versionId);
    /**
     * This looks up the approved version in force for a site on a given day, not one picked by
     * version id.
     */
    Detail currentApproved(UUID actor, UUID siteId, LocalDate date);

    /** Generate candidates for a cycle. */
    CandidateSet generateCandidates(UUID actor, UUID cycleId);
    /** Commit one candidate from the set as a DRAFT. */
    UUID commitCandidate(UUID actor, String requestId, int candidateIndex);
    /** Start an empty DRAFT for hand-building. */
    UUID createManualDraft(UUID actor, UUID cycleId);

    /** Assign a person to a post on a DRAFT. */
    void setAssignment(UUID actor, UUID versionId, UUID postId, UUID personnelId, boolean is2ic);
    /**
     * Assignments are removed by their own id, not by the version and post that setAssignment
     * takes.
     */
    void removeAssignment(UUID actor, UUID assignmentId);
    /** Re-designate the 2ic. */
    void setSecondInCommand(UUID actor, UUID assignmentId);

    void submit(UUID actor, UUID versionId);
    /**
     * The actor's authenticator code travels with the approval as totpCode; submit and reject do not
     * take one.
     */
    void approve(UUID actor, UUID versionId, String totpCode);
    /**
     * A rejection carries a free-text reason, which matches the reason field on Version.
     */
    void reject(UUID actor, UUID versionId, String reason);

    /** Is this version's stored signature still intact? */
    boolean verifySignature(UUID actor, UUID versionId);
}
