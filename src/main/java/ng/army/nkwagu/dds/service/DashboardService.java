package ng.army.nkwagu.dds.service;

import java.util.UUID;

/**
 * The landing screen's aggregates, in one read.
 *
 * <p>Every query in here is scoped to the given site.
 */
public interface DashboardService {

    /** Strength of a site's own force, broken down by status. */
    record Strength(int total, int available, int onPass, int otherUnavailable) {}

    /**
     * Site-wide counts only.
     *
     * <p>Each panel is gated by its own permission ({@code personnel.view},
     * {@code post.view}, {@code roster.view_current}, {@code pass.view}). Absent
     * ({@code null}) means "not permitted", not "zero".
     */
    record Summary(Strength strength,
                // Active duty posts at the site.
                Integer activePosts,
                // Roster versions in SUBMITTED status.
                Integer rostersAwaitingApproval,
                // Roster versions in DRAFT status.
                Integer rostersInDraft,
                // Passes that are APPLIED or RECOMMENDED.
                Integer passesPending,
                Integer passesOverdue,
                Integer passesActive) {}

    /** Dashboard aggregates for {@code siteId}, gated off the caller's role. */
    Summary summary(UUID actor, UUID siteId);
}
