/*
 * Declares the personnel operations and the records they carry: list and get return Row values,
 * contact details are read apart from the main record, and create and update take an Input.
 * Soldier statuses come from two lists, and setStatus and setArchived change a soldier's state.
 */
package ng.army.nkwagu.dds.service;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface PersonnelService {

    List<String> STATUSES = List.of("AVAILABLE", "ON_PASS", "SICK", "ON_COURSE", "ATTACHED_OUT",
            "SUSPENDED", "DISCHARGED");

    /**
     * The same statuses as STATUSES without ON_PASS, which the pass service sets and clears from
     * pass state.
     */
    List<String> MANUAL_STATUSES = List.of("AVAILABLE", "SICK", "ON_COURSE", "ATTACHED_OUT",
            "SUSPENDED", "DISCHARGED");

    List<Row> list(UUID actor, Filter filter);

    Row get(UUID actor, UUID personnelId);

    Contact contact(UUID actor, UUID personnelId);

    UUID create(UUID actor, Input input);

    void update(UUID actor, UUID personnelId, Input input);

    void setStatus(UUID actor, UUID personnelId, String status);

    void setArchived(UUID actor, UUID personnelId, boolean archived);

    record Row(UUID id, String armyNumber, String surname, String otherNames,
               int rankId, String rankShort, int rankSeniority,
               String unit, String corps, UUID homeSiteId, UUID currentSiteId, String siteName,
               String status, boolean archived, LocalDate enlisted,
               List<Integer> qualificationIds, List<String> qualificationNames) {
        /**
         * Rank short name, surname and other names separated by spaces, the same form the pass
         * list builds for a soldier.
         */
        public String displayName() {
            return rankShort + " " + surname + " " + otherNames;
        }
    }

    record Contact(String phone, String nextOfKinName, String nextOfKinPhone, String address) {
    }

    /**
     * The import leaves qualificationIds null and may leave contact null.
     */
    record Input(String armyNumber, String surname, String otherNames, int rankId,
                 String unit, String corps, UUID homeSiteId, UUID currentSiteId, LocalDate enlisted,
                 Contact contact, Set<Integer> qualificationIds) {
    }

    record Filter(String search, UUID siteId, String status, boolean includeArchived) {
        /**
         * No search, any site, any status, with archived soldiers excluded.
         */
        public static Filter all() {
            return new Filter(null, null, null, false);
        }
    }
}
