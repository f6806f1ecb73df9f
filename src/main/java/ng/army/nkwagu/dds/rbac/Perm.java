/*
 * Defines the permission codes as string constants grouped by area, and marks a subset of them as
 * needing multi-factor sign-in. Callers compare these exact strings against the codes an account
 * holds, and requiresMfa decides from a set of held codes whether that account must use MFA.
 */
package ng.army.nkwagu.dds.rbac;

import java.util.Set;

/** Canonical permission codes. */
public final class Perm {
    /**
     * Only static members exist here, so the class is never instantiated.
     */
    private Perm() {}

    // Personnel
    public static final String PERSONNEL_VIEW = "personnel.view";
    public static final String PERSONNEL_VIEW_CONTACT = "personnel.view_contact";
    public static final String PERSONNEL_CREATE = "personnel.create";
    public static final String PERSONNEL_EDIT = "personnel.edit";
    public static final String PERSONNEL_ARCHIVE = "personnel.archive";
    public static final String PERSONNEL_IMPORT = "personnel.import";
    public static final String PERSONNEL_EXPORT = "personnel.export";
    /**
     * The constant name is shorter than its code; lookups compare the string
     * "personnel.manage_qualifications", not the field name.
     */
    public static final String PERSONNEL_QUALIFICATIONS = "personnel.manage_qualifications";

    // Posts
    public static final String POST_VIEW = "post.view";
    public static final String POST_CREATE = "post.create";
    public static final String POST_EDIT = "post.edit";
    public static final String POST_ARCHIVE = "post.archive";
    public static final String POST_MANAGE_PERMANENT = "post.manage_permanent";
    /**
     * The code string ends in "relief_pool", which is what stored permissions must match.
     */
    public static final String POST_MANAGE_RELIEF = "post.manage_relief_pool";

    // Roster
    public static final String ROSTER_VIEW_CURRENT = "roster.view_current";
    /**
     * Viewing the current roster and viewing past rosters are separate codes, so holding one does
     * not imply the other.
     */
    public static final String ROSTER_VIEW_HISTORY = "roster.view_history";
    public static final String ROSTER_GENERATE = "roster.generate";
    public static final String ROSTER_EDIT_DRAFT = "roster.edit_draft";
    public static final String ROSTER_SUBMIT = "roster.submit";
    /**
     * Approving a roster is one of the codes in MFA_REQUIRED.
     */
    public static final String ROSTER_APPROVE = "roster.approve";
    public static final String ROSTER_REJECT = "roster.reject";
    public static final String ROSTER_PRINT = "roster.print";

    // Passes
    public static final String PASS_VIEW = "pass.view";
    public static final String PASS_APPLY = "pass.apply";
    public static final String PASS_RECOMMEND = "pass.recommend";
    public static final String PASS_APPROVE = "pass.approve";
    public static final String PASS_REJECT = "pass.reject";
    public static final String PASS_CANCEL = "pass.cancel";
    public static final String PASS_RECORD_RETURN = "pass.record_return";

    // Admin
    public static final String SITE_VIEW = "site.view";
    public static final String SITE_CREATE = "site.create";
    public static final String SITE_EDIT = "site.edit";
    public static final String USER_VIEW = "user.view";
    public static final String USER_CREATE = "user.create";
    public static final String USER_EDIT = "user.edit";
    public static final String USER_DEACTIVATE = "user.deactivate";
    public static final String USER_RESET_PASSWORD = "user.reset_password";
    public static final String ROLE_VIEW = "role.view";
    /**
     * Granting permissions is in MFA_REQUIRED, as are backup, restore, settings and password
     * reset.
     */
    public static final String PERMISSION_GRANT = "permission.grant";
    public static final String AUDIT_VIEW = "audit.view";
    public static final String SYSTEM_SETTINGS = "system.settings";
    public static final String SYSTEM_BACKUP = "system.backup";
    public static final String SYSTEM_RESTORE = "system.restore";

    /** Permissions whose holders must use MFA. */
    private static final Set<String> MFA_REQUIRED = Set.of(
            ROSTER_APPROVE, PERMISSION_GRANT, PERSONNEL_EXPORT, SYSTEM_SETTINGS,
            SYSTEM_BACKUP, SYSTEM_RESTORE, USER_RESET_PASSWORD);

    /** True if any of the held permissions requires MFA. */
    public static boolean requiresMfa(Set<String> held) {
        // Matching is exact and case-sensitive; for example, {"pass.view", "roster.approve"} gives
        // true and {"pass.view"} gives false. An empty set gives false, and a null element makes
        // Set.of's contains throw NullPointerException.
        return held.stream().anyMatch(MFA_REQUIRED::contains);
    }
}
