/*
 * Declares the operations on posts: the duties at a site, the soldiers appointed to fill them, and
 * each post's relief pool. Every method takes the acting user's id first. MODES and SHIFTS list
 * the fixed mode and shift strings, and records carry post, appointment and relief-pool data
 * between callers and the implementation.
 */
package ng.army.nkwagu.dds.service;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.UUID;

// =====================================================================================
// Posts
// =====================================================================================

/** Duties a soldier can be assigned to at a site. */
public interface PostService {

    /**
     * includeInactive chooses whether posts turned off by setActive are also listed.
     */
    List<Post> list(UUID actor, UUID siteId, boolean includeInactive);

    UUID create(UUID actor, Input in);

    void update(UUID actor, UUID id, Input in);

    void setActive(UUID actor, UUID id, boolean active);

    // --- Appointments

    List<Appointment> appointments(UUID actor, UUID siteId, boolean openOnly);

    /**
     * is2ic marks the appointment as a second-in-command one, and from is its start date.
     */
    UUID appoint(UUID actor, UUID postId, UUID personnelId, boolean is2ic,
                 LocalDate from, String orderRef);

    /**
     * Ends the appointment given by appointmentId on the given date.
     */
    void relieve(UUID actor, UUID appointmentId, LocalDate on);

    // --- Relief pool

    List<ReliefMember> reliefPool(UUID actor, UUID postId);

    /**
     * Adds the soldier to the post's relief pool with the given priority.
     */
    void addRelief(UUID actor, UUID postId, UUID personnelId, int priority);

    void removeRelief(UUID actor, UUID postId, UUID personnelId);

    // --- Data

    List<String> MODES = List.of("ROTATIONAL", "PERMANENT", "HYBRID");

    /**
     * The shift strings a post can carry.
     */
    List<String> SHIFTS = List.of("24HR", "DAY", "NIGHT", "SPLIT");

    /**
     * A post as listed; openAppointments counts the open appointments filling it.
     */
    record Post(
            UUID id,
            UUID siteId,
            String siteName,
            String name,
            String code,
            String mode,
            int strength,
            int minNcos,
            boolean requiresOfficer,
            boolean requires2ic,
            Integer minSeniority,
            Integer maxSeniority,
            double difficulty,
            String shift,
            boolean armed,
            int cooldownCycles,
            boolean active,
            /** Qualification ids required for the post. */
            List<Integer> qualificationIds,
            /** Open-ended appointments currently filling it. */
            int openAppointments
    ) {
        /**
         * Returns only the name, so a Post shown as a string reads as its post name.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /** Fields for creating or editing a post. */
    record Input(
            UUID siteId,
            String name,
            String code,
            String mode,
            int strength,
            int minNcos,
            boolean requiresOfficer,
            boolean requires2ic,
            Integer minSeniority,
            Integer maxSeniority,
            double difficulty,
            String shift,
            boolean armed,
            int cooldownCycles,
            Set<Integer> qualificationIds
    ) {}

    /**
     * One appointment of a soldier to a post, with its from and to dates and the holder's current
     * status.
     */
    record Appointment(
            UUID id,
            UUID postId,
            String postName,
            UUID personnelId,
            String holder,
            String armyNumber,
            boolean is2ic,
            LocalDate from,
            LocalDate to,
            String orderRef,
            /** Current status of the appointed soldier (e.g. ON_PASS). */
            String holderStatus
    ) {}

    /**
     * A soldier in a post's relief pool, with the pool priority and the soldier's status.
     */
    record ReliefMember(
            UUID personnelId,
            String name,
            String armyNumber,
            int priority,
            String status
    ) {}
}
