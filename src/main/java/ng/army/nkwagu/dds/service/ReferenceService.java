/*
 * Read-only reference data (ranks, qualifications and the headquarters site id) that other
 * services share.
 */
package ng.army.nkwagu.dds.service;

import java.util.List;
import java.util.UUID;

/** Reference data (ranks, qualifications) shared across services. */
public interface ReferenceService {

    List<Rank> ranks();

    List<Qualification> qualifications();

    UUID hqSiteId();

    record Rank(int id, String shortName, String fullName, String category, int seniority) {

        /**
         * Converting a Rank to a string gives its short name, not the full record.
         */
        @Override
        public String toString() {
            return shortName;
        }
    }

    record Qualification(int id, String code, String name) {

        @Override
        public String toString() {
            return name;
        }
    }
}
