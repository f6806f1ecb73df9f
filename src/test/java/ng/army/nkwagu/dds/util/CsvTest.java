/*
 * Checks that Csv.line and Csv.parse agree: quoted commas, quotes, CRLF inside fields and empty
 * fields survive a round trip, LF endings and blank lines parse, and an unclosed quote is refused.
 */
package ng.army.nkwagu.dds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class CsvTest {

    @Test
    void quotedFieldsRoundTrip() {
        List<String> row = List.of("NA/1", "Okafor, Jr", "said \"yes\"", "two\r\nlines", "");
        String text = Csv.line(row) + Csv.line(List.of("a", "b"));
        // Inner quotes are doubled, every line ends in CRLF, and an empty last field leaves a
        // trailing comma.
        assertEquals("NA/1,\"Okafor, Jr\",\"said \"\"yes\"\"\",\"two\r\nlines\",\r\n", Csv.line(row));
        assertEquals(List.of(row, List.of("a", "b")), Csv.parse(text));
    }

    @Test
    void parsesLfEndingsSkipsBlankLinesAndRefusesAnOpenQuote() {
        assertEquals(List.of(List.of("a", "b"), List.of("c", "")), Csv.parse("a,b\n\nc,\n"));
        assertThrows(IllegalArgumentException.class, () -> Csv.parse("a,\"b\n"));
    }
}
