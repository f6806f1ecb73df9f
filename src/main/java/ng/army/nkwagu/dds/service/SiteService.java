package ng.army.nkwagu.dds.service;

import java.util.List;
import java.util.UUID;

public interface SiteService {

    /**
     * personnelCount is filled in by list from personnel who are not archived.
     */
    record Site(UUID id, String name, String type, String lga, String state,
                UUID parentId, String approvalMode, boolean active, int personnelCount) {
        /**
         * This makes a Site render as just its name wherever it is turned into text.
         */
        @Override public String toString() { return name; }
    }

    /** Sites with their personnel counts; requires site.view. */
    List<Site> list(UUID actor, boolean includeInactive);

    /** New outposts sit under the cantonment HQ node; requires site.create. */
    UUID createOutpost(UUID actor, String name, String lga, String approvalMode);

    /** Rename/relocate/re-mode a site or toggle outpost activation; requires site.edit. */
    void update(UUID actor, UUID id, String name, String lga, String approvalMode, boolean active);
}
