package ng.army.nkwagu.dds.remote;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * The JSON form of everything that crosses the wire. Client and server use this one mapper, so
 * both read what the other writes.
 */
public final class Codec {

    /**
     * Dates travel as ISO-8601 text ({@code Instant}, {@code LocalDate}); {@code byte[]} as base64
     * and {@code char[]} as a string, which are Jackson's own forms.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private Codec() {}

    /** Thread-safe once configured, so it is shared. */
    public static ObjectMapper mapper() {
        return MAPPER;
    }
}
