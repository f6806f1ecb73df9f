/*
 * Manages duty rosters for a site. A roster belongs to a weekly or monthly cycle, each cycle holds
 * numbered versions, and each version holds assignments of personnel to duty posts. To generate a
 * roster, the code first fixes permanent holders and reliefs. It then runs RotationEngine under
 * three random seeds on the remaining pool and keeps the resulting candidate sets in an in-memory
 * cache until one is committed as a new version. Draft versions can be edited by hand and are
 * submitted once their validity report has no errors; a submitted version is then approved, with a
 * signature over a SHA-256 content hash, or rejected with a reason. Database work happens inside
 * db.tx on one connection; edits and decisions lock the version row first and write an audit row.
 */
package ng.army.nkwagu.dds.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ng.army.nkwagu.dds.auth.AuthService;
import ng.army.nkwagu.dds.db.AuditLog;
import ng.army.nkwagu.dds.db.Db;
import ng.army.nkwagu.dds.rbac.UserSession;
import ng.army.nkwagu.dds.rotation.RotationEngine;
import ng.army.nkwagu.dds.security.FieldCrypto;
import ng.army.nkwagu.dds.security.Signing;
import ng.army.nkwagu.dds.util.Json;

/**
 * The only in-memory state is the candidate cache; cycles, versions, assignments, history and keys
 * all live in the database reached through db.
 */
public final class RosterServiceImpl implements RosterService {

    /**
     * Rank seniority at or above this value counts as an officer in checkEligible; the same value
     * is handed to RotationEngine in its input.
     */
    private static final int OFFICER_SENIORITY_FLOOR = 8;
    /**
     * Nothing in this class reads this value except loadEngineInput, which passes it to
     * RotationEngine.
     */
    private static final int NCO_SENIORITY_FLOOR = 2;
    /**
     * A generated candidate set can be committed only within this time after generation; the
     * expiry is stored with each cached set and checked in commitCandidate.
     */
    private static final Duration CANDIDATE_TTL = Duration.ofMinutes(30);

    private final Db db;
    private final AuthService auth;
    private final FieldCrypto crypto;
    private final Clock clock;
    /**
     * Draws the three seeds for each generation request.
     */
    private final SecureRandom random = new SecureRandom();
    /** requestId → candidates; single-use, expires, bound to the generating user. */
    private final Map<String, CachedSet> cache = new java.util.LinkedHashMap<>();

    /**
     * Candidate expiry times are read from this clock, never from the system time directly.
     */
    public RosterServiceImpl(Db db, AuthService auth, FieldCrypto crypto, Clock clock) {
        this.db = db;
        this.auth = auth;
        this.crypto = crypto;
        this.clock = clock;
    }

    // ----------------------------------------------------------- queries

    @Override
    public List<Tour> history(UUID actor, UUID personnelId) {
        // Returns at most 200 tours of one person, newest end date first, each carrying the post
        // name and the load score and 2IC flag written into duty_history when a roster was
        // approved.
        return db.tx(c -> {
            Guard.require(c, actor, "roster.view_history");
            List<Tour> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT dh.served_from, dh.served_to, dp.name, dh.load_score, dh.was_2ic "
                            + "FROM duty_history dh JOIN duty_posts dp ON dp.id = dh.duty_post_id "
                            + "WHERE dh.personnel_id = ? ORDER BY dh.served_to DESC LIMIT 200")) {
                ps.setObject(1, personnelId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new Tour(rs.getDate(1).toLocalDate(), rs.getDate(2).toLocalDate(),
                                rs.getString(3), rs.getDouble(4), rs.getBoolean(5)));
                    }
                }
            }
            return out;
        });
    }

    /**
     * Lists every cycle of a site, latest start first, selecting columns in the order that
     * cycle(ResultSet) reads them.
     */
    @Override
    public List<Cycle> cycles(UUID actor, UUID siteId) {
        return db.tx(c -> {
            Guard.require(c, actor, "roster.view_current");
            List<Cycle> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, site_id, cycle_type, starts_on, ends_on FROM roster_cycles "
                            + "WHERE site_id = ? ORDER BY starts_on DESC")) {
                ps.setObject(1, siteId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) out.add(cycle(rs));
                }
            }
            return out;
        });
    }

    @Override
    public UUID createCycle(UUID actor, UUID siteId, String type, LocalDate startsOn) {
        // Only WEEKLY and MONTHLY are accepted, compared case-sensitively; a null type fails the
        // same check, so no cycle row is ever written for it.
        if (startsOn == null || !("WEEKLY".equals(type) || "MONTHLY".equals(type))) {
            throw new IllegalArgumentException("Choose a cycle type and start date.");
        }
        // WEEKLY covers seven days inclusive, start plus 6. MONTHLY runs to the day before the
        // same day next month: a cycle starting on the 15th ends on the 14th of the next month,
        // and one starting on the 1st ends on that month's last day.
        LocalDate ends = "WEEKLY".equals(type) ? startsOn.plusDays(6) : startsOn.plusMonths(1).minusDays(1);
        return db.tx(c -> {
            // The site-scoped permission is checked inside the transaction before anything is read
            // or written.
            Guard.require(c, actor, "roster.generate", siteId);
            // Reuse an existing cycle for the same period.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id FROM roster_cycles WHERE site_id = ? AND cycle_type = ? AND starts_on = ?")) {
                ps.setObject(1, siteId);
                ps.setString(2, type);
                ps.setObject(3, startsOn);
                try (ResultSet rs = ps.executeQuery()) {
                    // An existing cycle is returned as is and gets no audit row; its stored end
                    // date is not compared with the one computed above.
                    if (rs.next()) return rs.getObject(1, UUID.class);
                }
            }
            UUID id = UUID.randomUUID();
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO roster_cycles (id, site_id, cycle_type, starts_on, ends_on) VALUES (?,?,?,?,?)")) {
                ps.setObject(1, id);
                ps.setObject(2, siteId);
                ps.setString(3, type);
                ps.setObject(4, startsOn);
                ps.setObject(5, ends);
                ps.executeUpdate();
            }
            // The audit payload records the computed end date alongside the type and start, as
            // text.
            AuditLog.write(c, AuditLog.Event.of(actor, "roster.cycle_created",
                    "roster_cycle", id, Map.of("type", type, "startsOn", startsOn.toString(),
                            "endsOn", ends.toString())));
            return id;
        });
    }

    // --------------------------------------------------------- versions

    @Override
    public List<Version> versions(UUID actor, UUID cycleId) {
        // Highest version number first; each row is built by version(ResultSet) from
        // VERSION_SELECT.
        return db.tx(c -> {
            Guard.require(c, actor, "roster.view_current");
            List<Version> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(VERSION_SELECT
                    + " WHERE rv.cycle_id = ? ORDER BY rv.version_number DESC")) {
                ps.setObject(1, cycleId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) out.add(version(rs));
                }
            }
            return out;
        });
    }

    @Override
    public Detail detail(UUID actor, UUID versionId) {
        return db.tx(c -> {
            Guard.require(c, actor, "roster.view_current");
            // Reusing loadDetail means drafts and submitted versions come back with their validity
            // report attached.
            return loadDetail(c, versionId);
        });
    }

    /**
     * Picks the approved version whose cycle covers the day, with BETWEEN inclusive at both ends;
     * if several qualify, the most recently decided wins, and null is returned when none does.
     */
    @Override
    public Detail currentApproved(UUID actor, UUID siteId, LocalDate day) {
        return db.tx(c -> {
            Guard.require(c, actor, "roster.view_current");
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT rv.id FROM roster_versions rv "
                            + "JOIN roster_cycles rc ON rc.id = rv.cycle_id "
                            + "WHERE rc.site_id = ? AND rv.status = 'APPROVED' AND ? BETWEEN rc.starts_on AND rc.ends_on "
                            + "ORDER BY rv.decided_at DESC LIMIT 1")) {
                ps.setObject(1, siteId);
                ps.setObject(2, day);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? loadDetail(c, rs.getObject(1, UUID.class)) : null;
                }
            }
        });
    }

    // -------------------------------------------------------- generation

    private record CachedSet(UUID actor, Instant expires, CandidateSet set) {}

    /**
     * Builds three complete candidate rosters for one cycle, caches them under a fresh requestId
     * bound to the actor, and returns them so the caller can pick one through commitCandidate.
     */
    @Override
    public CandidateSet generateCandidates(UUID actor, UUID cycleId) {
        CandidateSet set = db.tx(c -> {
            // The cycle is loaded before the permission check because the check needs the cycle's
            // site.
            Cycle cy = cycle(c, cycleId);
            Guard.require(c, actor, "roster.generate", cy.siteId());
            // Permanent holders and chosen reliefs are resolved once and excluded from the
            // engine's pool, so all three candidates share the same fixed part.
            Resolved perm = resolvePermanent(c, cy);
            RotationEngine.Input in = loadEngineInput(c, cy, perm.usedPeople());
            List<RotationEngine.Candidate> candidates = new ArrayList<>();
            // A LinkedHashSet keeps three distinct seeds in draw order; masking with 0x7FFFFFFF
            // clears the sign bit, so each seed lies between 0 and Integer.MAX_VALUE.
            Set<Integer> seeds = new java.util.LinkedHashSet<>();
            while (seeds.size() < 3) seeds.add(random.nextInt() & 0x7FFFFFFF);
            for (int seed : seeds) {
                // Each seed drives one engine run; the seed stays on the candidate, so a committed
                // version records which seed produced it.
                RotationEngine.Candidate cand = RotationEngine.generate(in, seed);
                // Prepend the permanent assignments so a candidate is a complete roster.
                List<RotationEngine.Assignment> all = new ArrayList<>(perm.assignments());
                all.addAll(cand.assignments());
                List<RotationEngine.Block> blocks = new ArrayList<>(perm.blocks());
                blocks.addAll(cand.blocks());
                // The rebuilt candidate carries the engine's fairness result unchanged after the
                // permanent lines and blocks are put in front.
                candidates.add(new RotationEngine.Candidate(seed, all, blocks, cand.fairness()));
            }
            // People and posts from all three candidates, including posts that are only blocked,
            // are gathered so that names come from two batched queries rather than one per line.
            Set<UUID> peopleIds = new HashSet<>();
            Set<UUID> postIds = new HashSet<>();
            for (RotationEngine.Candidate cand : candidates) {
                cand.assignments().forEach(a -> { peopleIds.add(a.personnelId()); postIds.add(a.dutyPostId()); });
                cand.blocks().forEach(b -> postIds.add(b.dutyPostId()));
            }
            String requestId = UUID.randomUUID().toString();
            // perm.blocks() goes into the set separately, besides being at the head of each
            // candidate's block list.
            CandidateSet cs = new CandidateSet(requestId, cycleId, candidates,
                    names(c, peopleIds), postNames(c, postIds), perm.blocks());
            // The audit row lists the seeds as strings in draw order.
            AuditLog.write(c, AuditLog.Event.of(actor, "roster.candidates_generated",
                    "roster_cycle", cycleId, Map.of("seeds", seeds.stream().map(String::valueOf).toList())));
            return cs;
        });
        // The cache is written only after the transaction returns, so a failed generation leaves
        // no entry; every cache access synchronizes on the map itself.
        synchronized (cache) {
            Instant now = clock.instant();
            // Expired entries are dropped first, then the oldest insertions are evicted while 20
            // or more remain, so the map holds at most 20 after the put. Example: with 20 live
            // entries the oldest one goes before the new set is added.
            cache.values().removeIf(v -> v.expires().isBefore(now));
            while (cache.size() >= 20) cache.remove(cache.keySet().iterator().next());
            // The entry expires 30 minutes after now as read from the injected clock.
            cache.put(set.requestId(), new CachedSet(actor, now.plus(CANDIDATE_TTL), set));
        }
        return set;
    }

    /**
     * Turns one cached candidate into a new draft version. The set must exist, belong to the same
     * actor and not have expired, and index selects one of its candidates.
     */
    @Override
    public UUID commitCandidate(UUID actor, String requestId, int index) {
        CachedSet cached;
        // Only the lookup is synchronized; the entry stays in the cache while the transaction
        // below runs.
        synchronized (cache) { cached = cache.get(requestId); }
        // A missing entry, an entry made by another actor and an expired entry all give the same
        // message.
        if (cached == null || !cached.actor().equals(actor) || cached.expires().isBefore(clock.instant())) {
            throw new IllegalArgumentException("These candidates have expired. Generate again.");
        }
        // index counts from 0 within the stored list, so with three candidates only 0, 1 and 2 are
        // accepted.
        if (index < 0 || index >= cached.set().candidates().size()) {
            throw new IllegalArgumentException("Invalid candidate.");
        }
        RotationEngine.Candidate cand = cached.set().candidates().get(index);
        UUID id = db.tx(c -> {
            Cycle cy = cycle(c, cached.set().cycleId());
            // Permission is checked again at commit time against the cycle's site as it is now.
            Guard.require(c, actor, "roster.generate", cy.siteId());
            // The version receives the next number for its cycle and records the candidate's seed.
            UUID versionId = insertVersion(c, cy.id(), actor, cand.seed());
            for (RotationEngine.Assignment a : cand.assignments()) {
                // is_relief is true exactly when the line's source is RELIEF; the source's enum
                // name is stored as text.
                insertAssignment(c, versionId, a.dutyPostId(), a.personnelId(), a.is2ic(),
                        a.source() == RotationEngine.Source.RELIEF, a.source().name());
            }
            // Blocks are stored as a JSON list of post name and reason pairs in constraint_report.
            List<Map<String, String>> blocks = new ArrayList<>();
            for (RotationEngine.Block b : cand.blocks()) {
                blocks.add(Map.of("post", b.postName(), "reason", b.reason()));
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE roster_versions SET constraint_report = ?::jsonb, fairness_metrics = ?::jsonb, "
                            + "content_hash = ? WHERE id = ?")) {
                ps.setString(1, Json.write(blocks));
                ps.setString(2, Json.write(Map.of("mean", cand.fairness().loadMean(),
                        "stdDev", cand.fairness().loadStdDev(),
                        "assignments", cand.fairness().totalAssignments())));
                // The hash is computed after every assignment is inserted, within the same
                // transaction, so it covers the whole roster.
                ps.setString(3, contentHash(c, versionId));
                ps.setObject(4, versionId);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actor, "roster.generated", "roster_version", versionId,
                    Map.of("seed", cand.seed(), "assignments", cand.assignments().size(),
                            "blocks", cand.blocks().size())));
            return versionId;
        });
        // The entry is removed only after the transaction returns; if the transaction throws, the
        // same requestId stays committable until it expires.
        synchronized (cache) { cache.remove(requestId); }
        return id;
    }

    /**
     * Starts a version holding only the resolved permanent and relief lines, with seed 0 and no
     * constraint report or fairness metrics; posts that were blocked are left with no line.
     */
    @Override
    public UUID createManualDraft(UUID actor, UUID cycleId) {
        return db.tx(c -> {
            Cycle cy = cycle(c, cycleId);
            Guard.require(c, actor, "roster.generate", cy.siteId());
            Resolved perm = resolvePermanent(c, cy);
            UUID versionId = insertVersion(c, cycleId, actor, 0);
            for (RotationEngine.Assignment a : perm.assignments()) {
                insertAssignment(c, versionId, a.dutyPostId(), a.personnelId(), a.is2ic(),
                        a.source() == RotationEngine.Source.RELIEF, a.source().name());
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE roster_versions SET content_hash = ? WHERE id = ?")) {
                ps.setString(1, contentHash(c, versionId));
                ps.setObject(2, versionId);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actor, "roster.manual_draft_created",
                    "roster_version", versionId, null));
            return versionId;
        });
    }

    // ------------------------------------------------------- draft edits

    @Override
    public void setAssignment(UUID actor, UUID versionId, UUID postId, UUID personnelId, boolean is2ic) {
        // Adds or updates one person on one post in a draft. The order is lock the version, check
        // permission for its site, require DRAFT, then check eligibility and strength, all before
        // any write.
        db.tx(c -> {
            VersionInfo vi = lockVersion(c, versionId);
            Guard.require(c, actor, "roster.edit_draft", vi.siteId());
            requireDraft(vi);
            checkEligible(c, vi, postId, personnelId);
            // Strength: count the others already on the post, so re-setting the same person is not refused.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT required_strength, (SELECT count(*) FROM roster_assignments "
                            + "WHERE roster_version_id = ? AND duty_post_id = ? AND personnel_id <> ?) "
                            + "FROM duty_posts WHERE id = ?")) {
                ps.setObject(1, versionId);
                ps.setObject(2, postId);
                ps.setObject(3, personnelId);
                ps.setObject(4, postId);
                try (ResultSet rs = ps.executeQuery()) {
                    // The row is not checked for existence here because checkEligible has already
                    // refused an unknown post.
                    rs.next();
                    int strength = rs.getInt(1);
                    // Example: required strength 2 with two other people on the post gives a count
                    // of 2 and is refused; re-setting one of those two counts only the other, 1,
                    // and passes.
                    if (rs.getInt(2) >= strength) {
                        throw new IllegalArgumentException(
                                "This post is already at its required strength (" + strength + ").");
                    }
                }
            }
            // Naming a new 2IC first clears the flag on every line of this post, so this path
            // leaves at most one flagged line.
            if (is2ic) {
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE roster_assignments SET is_2ic = FALSE "
                                + "WHERE roster_version_id = ? AND duty_post_id = ?")) {
                    ps.setObject(1, versionId);
                    ps.setObject(2, postId);
                    ps.executeUpdate();
                }
            }
            // The upsert keys on version, post and person: a repeat call updates is_2ic and sets
            // source to MANUAL but keeps the existing is_relief, while a new line gets is_relief
            // false.
            insertAssignment(c, versionId, postId, personnelId, is2ic, false, "MANUAL");
            // Keeps the stored hash in step with the content after the edit.
            refreshHash(c, versionId);
            AuditLog.write(c, AuditLog.Event.of(actor, "roster.assignment_set",
                    "roster_version", versionId, Map.of("postId", postId.toString(),
                            "personnelId", personnelId.toString(), "is2ic", is2ic)));
            return null;
        });
    }

    @Override
    public void removeAssignment(UUID actor, UUID assignmentId) {
        // The assignment is looked up first only to find its version, which is then locked and
        // checked like any other draft edit.
        db.tx(c -> {
            UUID versionId;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT roster_version_id FROM roster_assignments WHERE id = ?")) {
                ps.setObject(1, assignmentId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw new IllegalArgumentException("Assignment not found.");
                    versionId = rs.getObject(1, UUID.class);
                }
            }
            VersionInfo vi = lockVersion(c, versionId);
            Guard.require(c, actor, "roster.edit_draft", vi.siteId());
            requireDraft(vi);
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM roster_assignments WHERE id = ?")) {
                ps.setObject(1, assignmentId);
                ps.executeUpdate();
            }
            // Removing a line changes the hashed content, so the stored hash is recomputed.
            refreshHash(c, versionId);
            AuditLog.write(c, AuditLog.Event.of(actor, "roster.assignment_removed",
                    "roster_version", versionId, Map.of("assignmentId", assignmentId.toString())));
            return null;
        });
    }

    @Override
    public void setSecondInCommand(UUID actor, UUID assignmentId) {
        // Reads the version and post of the assignment so that the flag can be reset across the
        // whole post, then applies the usual draft locking and checks.
        db.tx(c -> {
            UUID versionId;
            UUID postId;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT roster_version_id, duty_post_id FROM roster_assignments WHERE id = ?")) {
                ps.setObject(1, assignmentId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw new IllegalArgumentException("Assignment not found.");
                    versionId = rs.getObject(1, UUID.class);
                    postId = rs.getObject(2, UUID.class);
                }
            }
            VersionInfo vi = lockVersion(c, versionId);
            Guard.require(c, actor, "roster.edit_draft", vi.siteId());
            requireDraft(vi);
            // One statement sets is_2ic true on the chosen line and false on every other line of
            // the same post in this version; with three lines on a post, the target ends up as its
            // only 2IC.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE roster_assignments SET is_2ic = (id = ?) "
                            + "WHERE roster_version_id = ? AND duty_post_id = ?")) {
                ps.setObject(1, assignmentId);
                ps.setObject(2, versionId);
                ps.setObject(3, postId);
                ps.executeUpdate();
            }
            refreshHash(c, versionId);
            AuditLog.write(c, AuditLog.Event.of(actor, "roster.2ic_set",
                    "roster_version", versionId, Map.of("assignmentId", assignmentId.toString())));
            return null;
        });
    }

    // ----------------------------------------------------- submit/decide

    @Override
    public void submit(UUID actor, UUID versionId) {
        // Moves a DRAFT to SUBMITTED only when it has at least one line and its validity report
        // has no error-level issues; warnings such as a short post do not block it.
        db.tx(c -> {
            VersionInfo vi = lockVersion(c, versionId);
            Guard.require(c, actor, "roster.submit", vi.siteId());
            if (!"DRAFT".equals(vi.status())) {
                throw new IllegalArgumentException("Only a draft roster can be submitted.");
            }
            Detail d = loadDetail(c, versionId);
            if (d.lines().isEmpty()) {
                throw new IllegalArgumentException("The roster is empty.");
            }
            // Error messages are joined into one exception text, each on its own line after a
            // dash.
            List<String> errors = d.issues().stream().filter(Issue::error).map(Issue::message).toList();
            if (!errors.isEmpty()) {
                throw new IllegalArgumentException("Fix these before submitting:\n- " + String.join("\n- ", errors));
            }
            // The hash stored here is the baseline that approve compares against.
            String hash = contentHash(c, versionId);
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE roster_versions SET status = 'SUBMITTED', submitted_at = now(), content_hash = ? WHERE id = ?")) {
                ps.setString(1, hash);
                ps.setObject(2, versionId);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actor, "roster.submitted", "roster_version", versionId,
                    Map.of("hash", hash)));
            return null;
        });
    }

    /**
     * Approval needs, in order, an accepted step-up code checked before any transaction opens,
     * decision authority for the site, SUBMITTED status, the optional separation-of-duties rule,
     * and an unchanged content hash.
     */
    @Override
    public void approve(UUID actor, UUID versionId, String totpCode) {
        // Approving requires a fresh authenticator code.
        if (!auth.confirmStepUp(actor, totpCode)) {
            throw new IllegalArgumentException("The authenticator code was not accepted. Approval cancelled.");
        }
        boolean approved = db.tx(c -> {
            VersionInfo vi = lockVersion(c, versionId);
            // Authority comes from the loaded session rather than Guard.require because an
            // escalating outpost needs the permission without site scope.
            UserSession s = Guard.load(c, actor);
            requireDecisionAuthority(c, s, "roster.approve", vi.siteId());
            if (!"SUBMITTED".equals(vi.status())) {
                throw new IllegalArgumentException("Only a submitted roster can be approved.");
            }
            // The submitter is taken from the newest roster.submitted audit row in lockVersion;
            // when there is none, submittedBy is null and this check passes.
            if (fourEyes(c) && actor.equals(vi.submittedBy())) {
                throw new AccessDeniedException(
                        "Separation of duties is on: someone other than the submitter must approve.");
            }
            // Recomputed from the current rows and compared with the hash stored at submission;
            // any difference in cycle binding, post, person, 2IC flag, relief flag or source
            // fails.
            String hash = contentHash(c, versionId);
            if (!hash.equals(vi.contentHash())) {
                AuditLog.write(c, AuditLog.Event.of(actor, "roster.integrity_failure",
                        "roster_version", versionId, null));
                // Nothing else has been written, so returning commits the audit row alone.
                return false;
            }
            // Signing may create and store the approver's key pair on first use, within this
            // transaction.
            String signature = sign(c, actor, versionId, hash);
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE roster_versions SET status = 'APPROVED', decided_by = ?, decided_at = now(), "
                            + "approval_signature = ? WHERE id = ?")) {
                ps.setObject(1, actor);
                ps.setString(2, signature);
                ps.setObject(3, versionId);
                ps.executeUpdate();
            }
            // Any other approved version of this cycle is superseded.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE roster_versions SET status = 'SUPERSEDED' "
                            + "WHERE cycle_id = ? AND id <> ? AND status = 'APPROVED'")) {
                // The version just approved is excluded by id, so it keeps APPROVED.
                ps.setObject(1, vi.cycleId());
                ps.setObject(2, versionId);
                ps.executeUpdate();
            }
            // Duty history for the cycle is rewritten from the approved roster.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM duty_history WHERE cycle_id = ?")) {
                // Deleting first means that when another version of the same cycle is approved
                // later, its rows replace these instead of adding to them.
                ps.setObject(1, vi.cycleId());
                ps.executeUpdate();
            }
            // load_score is difficulty_weight times the cycle length in days inclusive; a weekly
            // cycle of 7 days at weight 1.5 gives 10.5.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO duty_history (personnel_id, duty_post_id, cycle_id, served_from, served_to, "
                            + "load_score, was_2ic) "
                            + "SELECT ra.personnel_id, ra.duty_post_id, rc.id, rc.starts_on, rc.ends_on, "
                            + "dp.difficulty_weight * (rc.ends_on - rc.starts_on + 1), ra.is_2ic "
                            + "FROM roster_assignments ra "
                            + "JOIN roster_versions rv ON rv.id = ra.roster_version_id "
                            + "JOIN roster_cycles rc ON rc.id = rv.cycle_id "
                            + "JOIN duty_posts dp ON dp.id = ra.duty_post_id "
                            + "WHERE ra.roster_version_id = ?")) {
                ps.setObject(1, versionId);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actor, "roster.approved", "roster_version", versionId,
                    Map.of("hash", hash)));
            return true;
        });
        // The integrity failure is raised only after the transaction has committed its audit row.
        if (!approved) {
            throw new IllegalStateException("The roster changed after it was submitted. Approval refused.");
        }
    }

    @Override
    public void reject(UUID actor, UUID versionId, String reason) {
        // The reason is trimmed before its length is counted, so surrounding spaces do not help
        // reach ten characters.
        if (reason == null || reason.trim().length() < 10) {
            throw new IllegalArgumentException("Give a reason of at least 10 characters.");
        }
        db.tx(c -> {
            VersionInfo vi = lockVersion(c, versionId);
            UserSession s = Guard.load(c, actor);
            // Rejection uses the same authority rules as approval; the authenticator requirement
            // in requireDecisionAuthority applies only to roster.approve.
            requireDecisionAuthority(c, s, "roster.reject", vi.siteId());
            if (!"SUBMITTED".equals(vi.status())) {
                throw new IllegalArgumentException("Only a submitted roster can be rejected.");
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE roster_versions SET status = 'REJECTED', decided_by = ?, decided_at = now(), "
                            + "decision_reason = ? WHERE id = ?")) {
                ps.setObject(1, actor);
                // The trimmed reason is what is stored and logged.
                ps.setString(2, reason.trim());
                ps.setObject(3, versionId);
                ps.executeUpdate();
            }
            AuditLog.write(c, AuditLog.Event.of(actor, "roster.rejected", "roster_version", versionId,
                    Map.of("reason", reason.trim())));
            return null;
        });
    }

    @Override
    public boolean verifySignature(UUID actor, UUID versionId) {
        // Checks the stored signature against the decider's public key and a hash recomputed now,
        // so any change to the roster after approval makes it fail. Versions that are not
        // APPROVED, superseded ones included, and rows lacking a signature or key give false.
        return db.tx(c -> {
            Guard.require(c, actor, "roster.view_current");
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT rv.approval_signature, u.ed25519_public_key FROM roster_versions rv "
                            + "JOIN users u ON u.id = rv.decided_by WHERE rv.id = ? AND rv.status = 'APPROVED'")) {
                ps.setObject(1, versionId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next() || rs.getString(1) == null || rs.getString(2) == null) return false;
                    return Signing.verify(rs.getString(2),
                            signedMessage(versionId, contentHash(c, versionId)), rs.getString(1));
                }
            }
        });
    }

    // ----------------------------------------------------------- helpers

    private record VersionInfo(UUID id, UUID cycleId, UUID siteId, String status,
                               String contentHash, UUID submittedBy) {}

    /**
     * Loads a version with its cycle's site and locks only the roster_versions row (FOR UPDATE OF
     * rv), so edits and decisions on the same version run one after another. submittedBy comes
     * from the newest roster.submitted audit row, matched on the version id as text, and is null
     * when none exists.
     */
    private VersionInfo lockVersion(Connection c, UUID versionId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT rv.id, rv.cycle_id, rc.site_id, rv.status, rv.content_hash, "
                        + "(SELECT a.user_id FROM audit_log a WHERE a.entity_type = 'roster_version' "
                        + "AND a.entity_id = rv.id::text AND a.action = 'roster.submitted' "
                        + "ORDER BY a.id DESC LIMIT 1) "
                        + "FROM roster_versions rv JOIN roster_cycles rc ON rc.id = rv.cycle_id "
                        + "WHERE rv.id = ? FOR UPDATE OF rv")) {
            ps.setObject(1, versionId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("Roster version not found.");
                return new VersionInfo(rs.getObject(1, UUID.class), rs.getObject(2, UUID.class),
                        rs.getObject(3, UUID.class), rs.getString(4), rs.getString(5),
                        rs.getObject(6, UUID.class));
            }
        }
    }

    /**
     * Manual edits call this after lockVersion, so the status cannot change between this check and
     * their writes.
     */
    private static void requireDraft(VersionInfo vi) {
        if (!"DRAFT".equals(vi.status())) {
            throw new IllegalArgumentException("This roster is no longer a draft.");
        }
    }

    /**
     * Reads the first five columns as id, site_id, cycle_type, starts_on, ends_on; every caller
     * selects them in exactly that order.
     */
    private static Cycle cycle(ResultSet rs) throws SQLException {
        return new Cycle(rs.getObject(1, UUID.class), rs.getObject(2, UUID.class), rs.getString(3),
                rs.getDate(4).toLocalDate(), rs.getDate(5).toLocalDate());
    }

    /**
     * An unknown cycle id throws here, which stops generation, commits and eligibility checks
     * before any write.
     */
    private static Cycle cycle(Connection c, UUID id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, site_id, cycle_type, starts_on, ends_on FROM roster_cycles WHERE id = ?")) {
            ps.setObject(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("Roster cycle not found.");
                return cycle(rs);
            }
        }
    }

    /**
     * version(ResultSet) reads these columns by position, so adding or moving a column means
     * changing both. The decider is a LEFT JOIN because undecided versions have no decided_by.
     */
    private static final String VERSION_SELECT =
            "SELECT rv.id, rv.cycle_id, rv.version_number, rv.status, rv.generation_seed, "
                    + "rv.content_hash, gu.full_name, rv.generated_at, rv.submitted_at, du.full_name, "
                    + "rv.decided_at, rv.decision_reason, rv.approval_signature IS NOT NULL, "
                    + "rv.constraint_report::text "
                    + "FROM roster_versions rv JOIN users gu ON gu.id = rv.generated_by "
                    + "LEFT JOIN users du ON du.id = rv.decided_by";

    /**
     * Columns 9 and 11 stay null until submission and decision and map to null instants; column 13
     * is true once a signature is stored.
     */
    private static Version version(ResultSet rs) throws SQLException {
        Timestamp sub = rs.getTimestamp(9);
        Timestamp dec = rs.getTimestamp(11);
        return new Version(rs.getObject(1, UUID.class), rs.getObject(2, UUID.class), rs.getInt(3),
                rs.getString(4), rs.getLong(5), rs.getString(6), rs.getString(7),
                rs.getTimestamp(8).toInstant(), sub == null ? null : sub.toInstant(),
                rs.getString(10), dec == null ? null : dec.toInstant(), rs.getString(12),
                rs.getBoolean(13), rs.getString(14));
    }

    /**
     * Assembles a roster view from five reads: version row, cycle, site name, lines and post
     * slots, then attaches the validity report for DRAFT and SUBMITTED versions and an empty list
     * otherwise.
     */
    private Detail loadDetail(Connection c, UUID versionId) throws SQLException {
        Version v;
        try (PreparedStatement ps = c.prepareStatement(VERSION_SELECT + " WHERE rv.id = ?")) {
            ps.setObject(1, versionId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("Roster version not found.");
                v = version(rs);
            }
        }
        Cycle cy = cycle(c, v.cycleId());
        String siteName;
        try (PreparedStatement ps = c.prepareStatement("SELECT name FROM sites WHERE id = ?")) {
            ps.setObject(1, cy.siteId());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                siteName = rs.getString(1);
            }
        }
        List<Line> lines = new ArrayList<>();
        // Lines are ordered by post name, then the 2IC first, then highest rank seniority, then
        // surname.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT ra.id, dp.id, dp.name, dp.code, dp.shift_pattern, p.id, "
                        + "p.surname || ' ' || p.other_names, p.army_number, r.short_name, "
                        + "ra.is_2ic, ra.is_relief, ra.source FROM roster_assignments ra "
                        + "JOIN duty_posts dp ON dp.id = ra.duty_post_id "
                        + "JOIN personnel p ON p.id = ra.personnel_id "
                        + "JOIN ranks r ON r.id = p.rank_id WHERE ra.roster_version_id = ? "
                        + "ORDER BY dp.name, ra.is_2ic DESC, r.seniority DESC, p.surname")) {
            ps.setObject(1, versionId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    lines.add(new Line(rs.getObject(1, UUID.class), rs.getObject(2, UUID.class),
                            rs.getString(3), rs.getString(4), rs.getString(5),
                            rs.getObject(6, UUID.class), rs.getString(7), rs.getString(8),
                            rs.getString(9), rs.getBoolean(10), rs.getBoolean(11), rs.getString(12)));
                }
            }
        }
        List<PostSlot> slots = new ArrayList<>();
        // Slots also include inactive posts that this version still uses, so those lines keep a
        // post to show under.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, name, code, shift_pattern, assignment_mode, required_strength, requires_2ic "
                        + "FROM duty_posts WHERE site_id = ? AND (is_active OR id IN "
                        + "(SELECT duty_post_id FROM roster_assignments WHERE roster_version_id = ?)) "
                        + "ORDER BY name")) {
            ps.setObject(1, cy.siteId());
            ps.setObject(2, versionId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    slots.add(new PostSlot(rs.getObject(1, UUID.class), rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getString(5), rs.getInt(6), rs.getBoolean(7)));
                }
            }
        }
        return new Detail(v, cy, siteName, lines,
                ("DRAFT".equals(v.status()) || "SUBMITTED".equals(v.status()))
                        ? issues(c, cy, lines) : List.of(), slots);
    }

    /** The validity report for a draft or submitted roster. */
    private List<Issue> issues(Connection c, Cycle cy, List<Line> lines) throws SQLException {
        // Error-level issues block submission; the rest are warnings. The checks cover people
        // detailed more than once, then strength, 2IC and officer rules over active posts, then
        // one batched query for each person's archive flag, status, pass and site.
        List<Issue> out = new ArrayList<>();
        Map<UUID, List<Line>> byPost = new HashMap<>();
        Map<UUID, Line> byPerson = new HashMap<>();
        for (Line l : lines) {
            byPost.computeIfAbsent(l.postId(), k -> new ArrayList<>()).add(l);
            // put returns the person's previous line, so a person on three posts yields two
            // issues, each naming the pair just seen.
            Line prev = byPerson.put(l.personnelId(), l);
            if (prev != null) {
                out.add(new Issue(true, l.name() + " is detailed to both "
                        + prev.postName() + " and " + l.postName() + "."));
            }
        }
        Set<UUID> absent = absentees(c, cy);
        // Post-level rules.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT dp.id, dp.name, dp.required_strength, dp.min_ncos, dp.requires_officer, "
                        + "dp.requires_2ic FROM duty_posts dp WHERE dp.site_id = ? AND dp.is_active ORDER BY dp.name")) {
            ps.setObject(1, cy.siteId());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // An active post with no lines gets an empty list and shows as short by its
                    // full strength; inactive posts are not checked even if lines sit on them.
                    List<Line> here = byPost.getOrDefault(rs.getObject(1, UUID.class), List.of());
                    String name = rs.getString(2);
                    int need = rs.getInt(3);
                    // More lines than required is an error, fewer is a warning: 1 of 3 reads as
                    // short by 2 (1/3).
                    if (here.size() > need) {
                        out.add(new Issue(true, name + " has " + here.size()
                                + " detailed but needs only " + need + "."));
                    } else if (here.size() < need) {
                        out.add(new Issue(false, name + " is short by " + (need - here.size())
                                + " (" + here.size() + "/" + need + ")."));
                    }
                    // The missing-2IC warning applies only to posts needing at least two people
                    // that have someone detailed.
                    if (rs.getBoolean(6) && need >= 2 && !here.isEmpty()
                            && here.stream().noneMatch(Line::is2ic)) {
                        out.add(new Issue(false, name + " has no second-in-command named."));
                    }
                    // The officer check matches the rank's short name against a fixed list of
                    // officer abbreviations, not the seniority floor used by checkEligible.
                    if (rs.getBoolean(5) && !here.isEmpty()
                            && here.stream().noneMatch(l -> l.rank().matches("2Lt|Lt|Capt|Maj|Lt Col|Col|Brig Gen|Maj Gen|Lt Gen|Gen"))) {
                        out.add(new Issue(false, name + " requires an officer and none is detailed."));
                    }
                }
            }
        }
        // Per-person rules, one query for the whole roster.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT p.id, p.status, p.current_site_id, p.is_archived "
                        + "FROM personnel p WHERE p.id = ANY (?)")) {
            // The array holds each distinct person on the roster; a person with no personnel row
            // returns no row and so raises no issue.
            ps.setArray(1, c.createArrayOf("uuid", byPerson.keySet().toArray()));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID pid = rs.getObject(1, UUID.class);
                    Line l = byPerson.get(pid);
                    // Archived, a status other than AVAILABLE, and being on pass are tested in
                    // that order and only the first that applies is reported; a status such as X_Y
                    // is shown as x y.
                    if (rs.getBoolean(4)) {
                        out.add(new Issue(true, l.name() + " is archived."));
                    } else if (!"AVAILABLE".equals(rs.getString(2))) {
                        out.add(new Issue(true, l.name() + " is "
                                + rs.getString(2).replace('_', ' ').toLowerCase() + "."));
                    } else if (absent.contains(pid)) {
                        out.add(new Issue(true, l.name() + " has an approved pass during this cycle."));
                    }
                    // The site check runs independently, so one person can get two issues.
                    if (!cy.siteId().equals(rs.getObject(3, UUID.class))) {
                        out.add(new Issue(true, l.name() + " is no longer at this site."));
                    }
                }
            }
        }
        return out;
    }

    /**
     * A pass overlaps the cycle when it starts on or before the cycle's last day and ends on or
     * after its first day; an OVERDUE pass counts once it has started by the cycle's end, whatever
     * its end date.
     */
    private static Set<UUID> absentees(Connection c, Cycle cy) throws SQLException {
        Set<UUID> out = new HashSet<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT DISTINCT personnel_id FROM passes "
                        + "WHERE status IN ('APPROVED','ACTIVE','OVERDUE') "
                        + "AND starts_on <= ? AND (ends_on >= ? OR status = 'OVERDUE')")) {
            ps.setObject(1, cy.endsOn());
            ps.setObject(2, cy.startsOn());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getObject(1, UUID.class));
            }
        }
        return out;
    }

    /**
     * Numbers versions per cycle from 1: with no versions COALESCE turns the null max into 0 and
     * gives 1, and a cycle with versions up to 3 gets 4. The cycle lock is held until the
     * surrounding transaction ends.
     */
    private UUID insertVersion(Connection c, UUID cycleId, UUID actor, long seed) throws SQLException {
        // Lock the cycle row so concurrent generators cannot both select the same next number.
        try (PreparedStatement lock = c.prepareStatement("SELECT id FROM roster_cycles WHERE id = ? FOR UPDATE")) {
            lock.setObject(1, cycleId);
            // Only the row lock matters, so the result is closed unread.
            lock.executeQuery().close();
        }
        int next;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COALESCE(max(version_number), 0) + 1 FROM roster_versions WHERE cycle_id = ?")) {
            ps.setObject(1, cycleId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                next = rs.getInt(1);
            }
        }
        UUID id = UUID.randomUUID();
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO roster_versions (id, cycle_id, version_number, generation_seed, generated_by) "
                        + "VALUES (?,?,?,?,?)")) {
            ps.setObject(1, id);
            ps.setObject(2, cycleId);
            ps.setInt(3, next);
            ps.setLong(4, seed);
            ps.setObject(5, actor);
            ps.executeUpdate();
        }
        return id;
    }

    /**
     * Upsert on version, post and person: on conflict only is_2ic and source change, while the
     * line keeps its id and is_relief.
     */
    private static void insertAssignment(Connection c, UUID versionId, UUID postId, UUID personnelId,
                                         boolean is2ic, boolean relief, String source) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO roster_assignments "
                        + "(roster_version_id, duty_post_id, personnel_id, is_2ic, is_relief, source) "
                        + "VALUES (?,?,?,?,?,?) "
                        + "ON CONFLICT (roster_version_id, duty_post_id, personnel_id) "
                        + "DO UPDATE SET is_2ic = EXCLUDED.is_2ic, source = EXCLUDED.source")) {
            ps.setObject(1, versionId);
            ps.setObject(2, postId);
            ps.setObject(3, personnelId);
            ps.setBoolean(4, is2ic);
            ps.setBoolean(5, relief);
            ps.setString(6, source);
            ps.executeUpdate();
        }
    }

    /**
     * Called after each draft edit so the stored hash matches the rows at all times within a
     * committed draft.
     */
    private void refreshHash(Connection c, UUID versionId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE roster_versions SET content_hash = ? WHERE id = ?")) {
            ps.setString(1, contentHash(c, versionId));
            ps.setObject(2, versionId);
            ps.executeUpdate();
        }
    }

    /**
     * SHA-256 over the cycle binding and every assignment, in a canonical order.
     *
     * The cycle's id and dates are part of the hashed content.
     */
    static String contentHash(Connection c, UUID versionId) throws SQLException {
        // Each line is field values joined by | and ended by a newline, ordered by post id then
        // person id, so insertion order does not change the result; the digest is 64 lowercase hex
        // characters.
        StringBuilder sb = new StringBuilder();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT rc.id, rc.starts_on, rc.ends_on FROM roster_versions rv "
                        + "JOIN roster_cycles rc ON rc.id = rv.cycle_id WHERE rv.id = ?")) {
            ps.setObject(1, versionId);
            try (ResultSet rs = ps.executeQuery()) {
                // The version is expected to exist; every caller has just loaded or inserted it.
                rs.next();
                sb.append("cycle:").append(rs.getObject(1)).append('|')
                  .append(rs.getDate(2)).append('|').append(rs.getDate(3)).append('\n');
            }
        }
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT duty_post_id, personnel_id, is_2ic, is_relief, source "
                        + "FROM roster_assignments WHERE roster_version_id = ? "
                        + "ORDER BY duty_post_id, personnel_id")) {
            ps.setObject(1, versionId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    sb.append(rs.getObject(1)).append('|').append(rs.getObject(2)).append('|')
                      .append(rs.getBoolean(3)).append('|').append(rs.getBoolean(4)).append('|')
                      .append(rs.getString(5)).append('\n');
                }
            }
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signing and verification both build the message here, so changing its format would make
     * every stored signature fail to verify.
     */
    static String signedMessage(UUID versionId, String hash) {
        return "NKWAGU-DDS-ROSTER|" + versionId + "|" + hash;
    }

    /**
     * Returns a signature over signedMessage made with the user's private key from the ed25519
     * columns, creating and storing the key pair on first use.
     */
    private String sign(Connection c, UUID userId, UUID versionId, String hash) throws SQLException {
        byte[] priv;
        // FOR UPDATE on the user row keeps two concurrent first approvals by the same user from
        // each generating and storing a different key pair.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT ed25519_private_key_enc FROM users WHERE id = ? FOR UPDATE")) {
            ps.setObject(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                priv = rs.getBytes(1);
            }
        }
        byte[] pkcs8;
        // A null column means no key yet: the public key is stored as Base64, and the private
        // PKCS#8 bytes are Base64-encoded and then encrypted.
        if (priv == null) {
            Signing.Generated kp = Signing.generate();
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE users SET ed25519_public_key = ?, ed25519_private_key_enc = ? WHERE id = ?")) {
                ps.setString(1, kp.publicKeyBase64());
                // The context string given to encrypt matches the one given to decrypt below; both
                // contain the user id.
                ps.setBytes(2, crypto.encrypt(Base64.getEncoder().encodeToString(kp.privateKeyPkcs8()),
                        "users.ed25519:" + userId));
                ps.setObject(3, userId);
                ps.executeUpdate();
            }
            pkcs8 = kp.privateKeyPkcs8();
        } else {
            // Decryption returns the Base64 text written at creation, which is decoded back to the
            // PKCS#8 bytes.
            pkcs8 = Base64.getDecoder().decode(crypto.decrypt(priv, "users.ed25519:" + userId));
        }
        return Signing.sign(pkcs8, signedMessage(versionId, hash));
    }

    /**
     * An OUTPOST site whose approval_mode is ESCALATE_TO_HQ needs the permission without site
     * scope; every other site accepts the permission scoped to that site.
     */
    private void requireDecisionAuthority(Connection c, UserSession s, String perm, UUID siteId) throws SQLException {
        boolean escalate;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT site_type, approval_mode FROM sites WHERE id = ?")) {
            ps.setObject(1, siteId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                escalate = "OUTPOST".equals(rs.getString(1))
                        && "ESCALATE_TO_HQ".equals(rs.getString(2));
            }
        }
        boolean ok = escalate ? s.can(perm) : s.can(perm, UserSession.siteScope(siteId));
        if (!ok) {
            throw new AccessDeniedException(escalate
                    ? "This outpost's rosters must be decided by HQ."
                    : "You do not have authority to decide rosters for this site.");
        }
        // Only approval needs an enrolled authenticator; rejection passes with the permission
        // alone.
        if ("roster.approve".equals(perm) && !s.mfaEnabled()) {
            throw new AccessDeniedException("Enrol an authenticator before approving rosters.");
        }
    }

    /**
     * Separation of duties is on only when the setting row exists and its value is exactly the
     * text true; a missing row leaves it off.
     */
    private static boolean fourEyes(Connection c) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT value FROM app_settings WHERE key = 'roster.separation_of_duties'");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() && "true".equals(rs.getString(1));
        }
    }

    // ------------------------------------------------------ manual edits

    /** Checks that a soldier may be detailed to a post in this roster. */
    private void checkEligible(Connection c, VersionInfo vi, UUID postId, UUID personnelId) throws SQLException {
        // Checks in order that the person exists, is available, is at the cycle's site and is not
        // on pass; that the post is active at the site; rank bounds and officer floor; each
        // required qualification; and no line on another post in this version. The first failure
        // throws.
        Cycle cy = cycle(c, vi.cycleId());
        int seniority;
        String status;
        UUID site;
        boolean archived;
        String name;
        Set<String> quals = new HashSet<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT r.seniority, p.status, p.current_site_id, p.is_archived, p.surname || ' ' || p.other_names "
                        + "FROM personnel p JOIN ranks r ON r.id = p.rank_id WHERE p.id = ?")) {
            ps.setObject(1, personnelId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new IllegalArgumentException("Soldier not found.");
                seniority = rs.getInt(1);
                status = rs.getString(2);
                site = rs.getObject(3, UUID.class);
                archived = rs.getBoolean(4);
                name = rs.getString(5);
            }
        }
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT q.code FROM personnel_qualifications pq "
                        + "JOIN qualifications q ON q.id = pq.qualification_id WHERE pq.personnel_id = ?")) {
            ps.setObject(1, personnelId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) quals.add(rs.getString(1));
            }
        }
        // Archived people are refused here with their status text, even when that status is
        // AVAILABLE.
        if (archived || !"AVAILABLE".equals(status)) {
            throw new IllegalArgumentException(name + " is not available (" + status.toLowerCase().replace('_', ' ') + ").");
        }
        if (!cy.siteId().equals(site)) {
            throw new IllegalArgumentException(name + " is not at this site.");
        }
        if (absentees(c, cy).contains(personnelId)) {
            throw new IllegalArgumentException(name + " has an approved pass during this cycle.");
        }
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT site_id, is_active, min_rank_seniority, max_rank_seniority, requires_officer, "
                        + "COALESCE((SELECT array_agg(q.code) FROM duty_post_qualifications dpq "
                        + "JOIN qualifications q ON q.id = dpq.qualification_id WHERE dpq.duty_post_id = dp.id), "
                        + "ARRAY[]::text[]) FROM duty_posts dp WHERE id = ?")) {
            ps.setObject(1, postId);
            try (ResultSet rs = ps.executeQuery()) {
                // An unknown post, a post at another site and an inactive post all get the same
                // refusal.
                if (!rs.next() || !cy.siteId().equals(rs.getObject(1, UUID.class)) || !rs.getBoolean(2)) {
                    throw new IllegalArgumentException("That duty post is not active at this site.");
                }
                // Null bounds mean no limit on that side; with min 3 and max 6, seniority 2 and 7
                // are both refused.
                Integer min = (Integer) rs.getObject(3);
                Integer max = (Integer) rs.getObject(4);
                if (min != null && seniority < min)
                    throw new IllegalArgumentException(name + "'s rank is below this post's minimum.");
                if (max != null && seniority > max)
                    throw new IllegalArgumentException(name + "'s rank is above this post's maximum.");
                // With the floor at 8, a post requiring an officer refuses seniority 7 and accepts
                // 8.
                if (rs.getBoolean(5) && seniority < OFFICER_SENIORITY_FLOOR)
                    throw new IllegalArgumentException("This post requires an officer.");
                // The array is empty when the post requires no qualification, so the loop does
                // nothing.
                for (Object q : (Object[]) rs.getArray(6).getArray()) {
                    if (!quals.contains(q.toString())) {
                        throw new IllegalArgumentException(name + " lacks the required qualification: " + q + ".");
                    }
                }
            }
        }
        // Already detailed within this roster?
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT dp.name FROM roster_assignments ra JOIN duty_posts dp ON dp.id = ra.duty_post_id "
                        + "WHERE ra.roster_version_id = ? AND ra.personnel_id = ? AND ra.duty_post_id <> ?")) {
            // Lines on the same post are excluded, so re-setting someone on their current post is
            // not reported as a double detail.
            ps.setObject(1, vi.id());
            ps.setObject(2, personnelId);
            ps.setObject(3, postId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    throw new IllegalArgumentException(name + " is already detailed to "
                            + rs.getString(1) + " in this roster.");
                }
            }
        }
    }

    // ---------------------------------------------- generation inputs

    private record Resolved(List<RotationEngine.Assignment> assignments, List<RotationEngine.Block> blocks,
                            Set<UUID> usedPeople) {}

    /**
     * Assignments fixed before the engine runs.
     *
     * A permanent holder who is unavailable, archived or on pass is replaced from the post's relief
     * pool in priority order; if no relief is free, the post is reported as blocked.
     */
    private Resolved resolvePermanent(Connection c, Cycle cy) throws SQLException {
        // The same absentee set is used for holders and for relief candidates.
        Set<UUID> absent = absentees(c, cy);
        List<RotationEngine.Assignment> out = new ArrayList<>();
        List<RotationEngine.Block> blocks = new ArrayList<>();
        Set<UUID> used = new HashSet<>();
        List<Object[]> appts = new ArrayList<>();
        // Only current appointments (no effective_to) at active posts of the site are read, 2IC
        // holders first within each post.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT pa.duty_post_id, pa.personnel_id, pa.is_2ic, p.status, dp.name, p.is_archived "
                        + "FROM permanent_appointments pa JOIN personnel p ON p.id = pa.personnel_id "
                        + "JOIN duty_posts dp ON dp.id = pa.duty_post_id "
                        + "WHERE pa.effective_to IS NULL AND dp.site_id = ? AND dp.is_active "
                        + "ORDER BY dp.name, pa.is_2ic DESC")) {
            ps.setObject(1, cy.siteId());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    appts.add(new Object[]{rs.getObject(1, UUID.class), rs.getObject(2, UUID.class),
                            rs.getBoolean(3), rs.getString(4), rs.getString(5), rs.getBoolean(6)});
                }
            }
        }
        // Reserve every permanent holder so none is picked as a relief.
        for (Object[] a : appts) used.add((UUID) a[1]);
        for (Object[] a : appts) {
            UUID post = (UUID) a[0];
            UUID holder = (UUID) a[1];
            // A holder counts as available only when AVAILABLE, not archived and not on pass; the
            // holder keeps the appointment's 2IC flag.
            boolean available = "AVAILABLE".equals(a[3]) && !(Boolean) a[5] && !absent.contains(holder);
            if (available) {
                out.add(new RotationEngine.Assignment(post, holder, (Boolean) a[2], RotationEngine.Source.PERMANENT));
                continue;
            }
            // Holder unavailable: take the first free relief in priority order.
            UUID relief = null;
            // The query filters relief candidates on status, archive flag and site, and the loop
            // then skips anyone already used or on pass; the first row that passes wins.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT rp.personnel_id FROM permanent_relief_pool rp "
                            + "JOIN personnel p ON p.id = rp.personnel_id "
                            + "WHERE rp.duty_post_id = ? AND p.status = 'AVAILABLE' AND NOT p.is_archived "
                            + "AND p.current_site_id = ? ORDER BY rp.priority, p.surname")) {
                ps.setObject(1, post);
                ps.setObject(2, cy.siteId());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next() && relief == null) {
                        UUID cand = rs.getObject(1, UUID.class);
                        if (!used.contains(cand) && !absent.contains(cand)) relief = cand;
                    }
                }
            }
            if (relief != null) {
                // A chosen relief is reserved at once, so one person relieves at most one post.
                used.add(relief);
                out.add(new RotationEngine.Assignment(post, relief, (Boolean) a[2], RotationEngine.Source.RELIEF));
            } else {
                // The reason text names the holder's status in lower case with underscores as
                // spaces and adds "(on pass)" when the holder has a pass.
                blocks.add(new RotationEngine.Block(post, (String) a[4],
                        "No relief available for " + a[4]
                                + ": the permanent holder is " + ((String) a[3]).toLowerCase().replace('_', ' ')
                                + (absent.contains(holder) ? " (on pass)" : "") + "."));
            }
        }
        // used holds every permanent holder and every chosen relief and becomes the engine's
        // exclusion set.
        return new Resolved(out, blocks, used);
    }

    /**
     * Builds the engine input from rotational and hybrid posts of the site and a pool of available
     * people minus the excluded and absent, each with load, qualifications and summaries of past
     * duty.
     */
    private RotationEngine.Input loadEngineInput(Connection c, Cycle cy, Set<UUID> excluded)
            throws SQLException {
        List<RotationEngine.Post> posts = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT dp.id, dp.name, dp.required_strength, dp.min_ncos, dp.requires_officer, dp.requires_2ic, "
                        + "dp.min_rank_seniority, dp.max_rank_seniority, dp.difficulty_weight, dp.cooldown_cycles, "
                        + "COALESCE((SELECT array_agg(q.code) FROM duty_post_qualifications dpq "
                        + "JOIN qualifications q ON q.id = dpq.qualification_id WHERE dpq.duty_post_id = dp.id), "
                        + "ARRAY[]::text[]), "
                        + "(SELECT count(*) FROM permanent_appointments pa WHERE pa.duty_post_id = dp.id "
                        + "AND pa.effective_to IS NULL) "
                        + "FROM duty_posts dp WHERE dp.site_id = ? AND dp.is_active "
                        + "AND dp.assignment_mode IN ('ROTATIONAL','HYBRID')")) {
            ps.setObject(1, cy.siteId());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Set<String> q = new HashSet<>();
                    // Column 12, the count of current permanent appointments on the post, is
                    // passed as the post's last field.
                    for (Object o : (Object[]) rs.getArray(11).getArray()) q.add(o.toString());
                    posts.add(new RotationEngine.Post(rs.getObject(1, UUID.class), rs.getString(2),
                            rs.getInt(3), rs.getInt(4), rs.getBoolean(5), rs.getBoolean(6),
                            (Integer) rs.getObject(7), (Integer) rs.getObject(8), rs.getDouble(9),
                            rs.getInt(10), q, rs.getInt(12)));
                }
            }
        }
        // Pool: at this site and AVAILABLE now. Off-station and pass-holders are excluded.
        Set<UUID> absent = absentees(c, cy);
        Map<UUID, RotationEngine.Person> people = new LinkedHashMap<>();
        Map<UUID, Integer> seniority = new HashMap<>();
        Map<UUID, Set<String>> quals = new HashMap<>();
        Map<UUID, Double> load = new HashMap<>();
        // Load is the sum of each load_score outside this cycle, 0 when there is none, so this
        // cycle's own approved history does not weigh on its regeneration.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT p.id, r.seniority, "
                        + "COALESCE((SELECT sum(load_score) FROM duty_history dh WHERE dh.personnel_id = p.id "
                        + "AND dh.cycle_id <> ?), 0) "
                        + "FROM personnel p JOIN ranks r ON r.id = p.rank_id "
                        + "WHERE p.current_site_id = ? AND p.status = 'AVAILABLE' AND NOT p.is_archived "
                        // Current permanent holders never enter the pool.
                        + "AND NOT EXISTS (SELECT 1 FROM permanent_appointments pa "
                        + "WHERE pa.personnel_id = p.id AND pa.effective_to IS NULL)")) {
            ps.setObject(1, cy.id());
            ps.setObject(2, cy.siteId());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID id = rs.getObject(1, UUID.class);
                    if (excluded.contains(id) || absent.contains(id)) continue;
                    seniority.put(id, rs.getInt(2));
                    load.put(id, rs.getDouble(3));
                    // Each pool member gets an empty set here, so the qualification rows below can
                    // be added without null checks.
                    quals.put(id, new HashSet<>());
                }
            }
        }
        // Skipped for an empty pool, so no query runs over an empty array.
        if (!seniority.isEmpty()) {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT pq.personnel_id, q.code FROM personnel_qualifications pq "
                            + "JOIN qualifications q ON q.id = pq.qualification_id "
                            + "WHERE pq.personnel_id = ANY (?)")) {
                ps.setArray(1, c.createArrayOf("uuid", seniority.keySet().toArray()));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) quals.get(rs.getObject(1, UUID.class)).add(rs.getString(2));
                }
            }
        }
        // Duty history: per-post recency in 7-day cycles from the date served (for cooldown),
        // rest after night or 24-hour posts, and most recent 2IC.
        Map<UUID, Map<UUID, RotationEngine.LastServed>> lastByPost = new HashMap<>();
        Map<UUID, Double> restHours = new HashMap<>();
        Map<UUID, Integer> twoIc = new HashMap<>();
        if (!seniority.isEmpty()) {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT dh.personnel_id, dh.duty_post_id, dh.served_to, dh.was_2ic, dp.shift_pattern "
                            + "FROM duty_history dh JOIN duty_posts dp ON dp.id = dh.duty_post_id "
                            + "WHERE dh.personnel_id = ANY (?) "
                            + "AND dh.cycle_id <> ? AND dh.served_to < ?")) {
                // Only history from other cycles that ended before this cycle starts is read.
                ps.setArray(1, c.createArrayOf("uuid", seniority.keySet().toArray()));
                ps.setObject(2, cy.id());
                ps.setObject(3, cy.startsOn());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        UUID pid = rs.getObject(1, UUID.class);
                        UUID post = rs.getObject(2, UUID.class);
                        LocalDate to = rs.getDate(3).toLocalDate();
                        // Example: served_to 10 days before the start gives 10 / 7 = 1 cycle ago,
                        // 20 days gives 2, and 3 days gives 0, raised to 1.
                        long days = java.time.temporal.ChronoUnit.DAYS.between(to, cy.startsOn());
                        int cyclesAgo = (int) Math.max(1, days / 7);
                        // For repeated service on a post, the smallest cyclesAgo, the most recent,
                        // is kept.
                        lastByPost.computeIfAbsent(pid, k -> new HashMap<>())
                                .merge(post, new RotationEngine.LastServed(cyclesAgo),
                                        (a, b) -> a.cyclesAgo() <= b.cyclesAgo() ? a : b);
                        // Rest after a night or 24-hour post is the full days between it and this
                        // cycle; the shortest rest counts.
                        String shift = rs.getString(5);
                        if ("NIGHT".equals(shift) || "24HR".equals(shift)) {
                            // Example: a night post ending 3 days before the start gives (3 - 1) *
                            // 24 = 48 hours; one ending the day before gives 0.
                            double hours = Math.max(0.0, (days - 1) * 24.0);
                            restHours.merge(pid, hours, Math::min);
                        }
                        // Keeps the most recent 2IC service in cycles; people with none stay out
                        // of the map.
                        if (rs.getBoolean(4)) twoIc.merge(pid, cyclesAgo, Math::min);
                    }
                }
            }
        }
        for (UUID id : seniority.keySet()) {
            // twoIc and restHours give null for people without matching history, while lastByPost
            // falls back to an empty map.
            people.put(id, new RotationEngine.Person(id, seniority.get(id), quals.get(id),
                    load.get(id), lastByPost.getOrDefault(id, Map.of()), twoIc.get(id), restHours.get(id)));
        }
        return new RotationEngine.Input(posts, new ArrayList<>(people.values()),
                OFFICER_SENIORITY_FLOOR, NCO_SENIORITY_FLOOR, 48.0);
    }

    /**
     * Display names are rank short name, surname and other names joined by spaces; an empty set
     * returns an empty map without a query.
     */
    private static Map<UUID, String> names(Connection c, Set<UUID> ids) throws SQLException {
        Map<UUID, String> out = new HashMap<>();
        if (ids.isEmpty()) return out;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT p.id, r.short_name || ' ' || p.surname || ' ' || p.other_names "
                        + "FROM personnel p JOIN ranks r ON r.id = p.rank_id WHERE p.id = ANY (?)")) {
            ps.setArray(1, c.createArrayOf("uuid", ids.toArray()));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.put(rs.getObject(1, UUID.class), rs.getString(2));
            }
        }
        return out;
    }

    /**
     * An empty set returns an empty map without a query; unknown ids are simply absent from the
     * result.
     */
    private static Map<UUID, String> postNames(Connection c, Set<UUID> ids) throws SQLException {
        Map<UUID, String> out = new HashMap<>();
        if (ids.isEmpty()) return out;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, name FROM duty_posts WHERE id = ANY (?)")) {
            ps.setArray(1, c.createArrayOf("uuid", ids.toArray()));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.put(rs.getObject(1, UUID.class), rs.getString(2));
            }
        }
        return out;
    }
}
