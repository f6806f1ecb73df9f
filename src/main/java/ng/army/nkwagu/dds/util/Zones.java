package ng.army.nkwagu.dds.util;

import java.time.ZoneId;

/** Time zones the application works in. */
public final class Zones {

    /** The unit's own zone; dates on rosters and passes are days here. */
    public static final ZoneId UNIT = ZoneId.of("Africa/Lagos");

    private Zones() {}
}
