/* Json's rules: strict validation against lenient parsing, writing, Raw and numbers. */
package org.solvitix.iptvnator.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class JsonTest {
    @Test
    public void validateIsStrictAndParseRepairsControlCharacters() {
        String raw = "{\"name\":\"a\tb\nc\"}";
        assertFalse(Json.validate(raw));
        String repaired = Json.write(Json.parse(raw));
        assertEquals("{\"name\":\"a\\tb\\nc\"}", repaired);
        assertTrue(Json.validate(repaired));
        assertTrue(Json.validate(" {\"a\":[1,-2.5e3,true,false,null,\"\\u00e9\\/\"],\"b\":{}} "));
        for (String bad : new String[] {"", "{", "[1,]", "{\"a\" 1}", "{'a':1}", "01", "1.", "-", "tru",
                "\"\\x\"", "\"\\u12\"", "[1] 2", "{\"a\":1,}"}) {
            assertFalse(bad, Json.validate(bad));
            assertThrows(bad, Json.JsonException.class, () -> Json.parse(bad));
        }
    }

    @Test
    public void writeKeepsKeyOrderEscapesAndPassesRawThrough() {
        Map<String, Object> record = Json.object();
        record.put("z", 1);
        record.put("a", Json.array());
        record.put("raw", new Json.Raw("{ \"kept\" : [1,2] }"));
        record.put("text", "q\"\\/\u0001\u2028é😀");
        record.put("none", null);
        String expected = "{\"z\":1,\"a\":[],\"raw\":{ \"kept\" : [1,2] },"
                + "\"text\":\"q\\\"\\\\/\\u0001\\u2028é😀\",\"none\":null}";
        assertEquals(expected, Json.write(record));
        assertEquals(expected, new String(Json.writeUtf8(record), StandardCharsets.UTF_8));
        assertEquals("{\"b\":2,\"a\":1}", Json.write(Json.parse("{\"b\":2,\"a\":1}")));
    }

    @Test
    public void numbersKeepTheirValue() {
        assertEquals(12L, Json.parse("12"));
        assertEquals("[123456789012345678901234567890,1.50,-2E+3,0]",
                Json.write(Json.parse("[123456789012345678901234567890,1.50,-2e3,0]")));
        assertEquals("null", Json.write(Double.NaN));
    }
}
