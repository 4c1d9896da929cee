/*
 * A small JSON reader and writer for the backend and the page bridge. Objects are
 * insertion-ordered maps and arrays are lists. validate is strict JSON over the whole text;
 * parse also takes raw control characters inside strings, which some providers send, and
 * write escapes them again. Raw holds JSON text that write emits as it is.
 */
package org.solvitix.iptvnator.backend;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only static members, and the private constructor keeps the class from being instantiated.
 * Writing walks a value tree recursively into any Appendable. Reading runs a one-pass cursor
 * Reader over the text, lenient for parse and strict for validate.
 */
public final class Json {
    private Json() {}

    /** Unchecked failure to read JSON text. */
    public static final class JsonException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        JsonException(String message) {
            super(message);
        }
    }

    /** JSON text written as it is, without being parsed again. */
    public static final class Raw {
        /**
         * Appended to the output exactly as stored, with no quoting or checking, so it must
         * already be one complete JSON value for the surrounding text to stay valid.
         */
        final String json;

        public Raw(String json) {
            this.json = json;
        }
    }

    /**
     * LinkedHashMap keeps keys in insertion order, so a parsed object is written back with its
     * keys in their original order.
     */
    public static Map<String, Object> object() {
        return new LinkedHashMap<String, Object>();
    }

    public static List<Object> array() {
        return new ArrayList<Object>();
    }

    /** The value under key when it is a string, else null. */
    public static String optString(Map<String, Object> map, String key) {
        // A null map, a missing key, or a value of another type such as a Long or a nested map all
        // give null.
        Object value = map == null ? null : map.get(key);
        return value instanceof String ? (String) value : null;
    }

    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, (Appendable) out);
        return out.toString();
    }

    /**
     * The Utf8Sink is handed on as an Appendable, so the same recursive writer fills it; writeUtf8
     * then takes its bytes.
     */
    static void write(Object value, Utf8Sink out) {
        write(value, (Appendable) out);
    }

    public static byte[] writeUtf8(Object value) {
        Utf8Sink out = new Utf8Sink();
        write(value, out);
        return out.toByteArray();
    }

    /**
     * Appendable methods declare IOException even for a StringBuilder. The exception is rethrown
     * unchecked, so the public write methods need no throws clause.
     */
    private static void write(Object value, Appendable out) {
        try {
            append(value, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The order of checks matters: Map is tested before Iterable. Any type not matched above ends
     * up as its toString() text in quotes.
     */
    private static void append(Object value, Appendable out) throws IOException {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            quote((String) value, out);
        } else if (value instanceof Raw) {
            out.append(((Raw) value).json);
        } else if (value instanceof Boolean) {
            out.append(value.toString());
        } else if (value instanceof Number) {
            // Integers and BigDecimal always count as finite. Only a Double or Float that is NaN
            // or infinite fails this test, and it is written as null, because JSON has no literal
            // for those values.
            boolean finite = !(value instanceof Double || value instanceof Float)
                    || !Double.isInfinite(((Number) value).doubleValue())
                    && !Double.isNaN(((Number) value).doubleValue());
            out.append(finite ? value.toString() : "null");
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                // Keys go through String.valueOf, so a key of 5 is written as "5" and a null key
                // as "null".
                quote(String.valueOf(entry.getKey()), out);
                out.append(':');
                append(entry.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first) out.append(',');
                first = false;
                append(item, out);
            }
            out.append(']');
        } else {
            // For example, an enum constant is written as a JSON string of its toString() text.
            quote(value.toString(), out);
        }
    }

    private static void quote(String text, Appendable out) throws IOException {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    // Line and paragraph separators are escaped too, so the text is safe inside
                    // a script.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    /** Reads one JSON value, allowing raw control characters inside strings. */
    public static Object parse(String text) {
        // Uses a non-strict Reader, so a raw tab inside a string is kept as a tab. document()
        // still allows nothing but whitespace after the value.
        if (text == null) throw new JsonException("No JSON text");
        return new Reader(text, false).document();
    }

    /** Whether the whole text is one strict JSON value. */
    public static boolean validate(String text) {
        if (text == null) return false;
        // Number conversion errors are caught along with JsonException, so any malformed text
        // answers false instead of throwing.
        try {
            new Reader(text, true).document();
            return true;
        } catch (JsonException | NumberFormatException invalid) {
            return false;
        }
    }

    private static final class Reader {
        private final String s;
        private final boolean strict;
        /**
         * The cursor into s. Each read method is entered with pos on its first character and
         * leaves it just past what it consumed.
         */
        private int pos;

        Reader(String s, boolean strict) {
            this.s = s;
            this.strict = strict;
        }

        Object document() {
            Object value = value();
            skipSpace();
            // This rejects trailing text such as "{}x" or a second value. It also rejects leading
            // zeros: "012" reads as 0 and stops at "1".
            if (pos != s.length()) throw fail("Unexpected text after the value");
            return value;
        }

        private JsonException fail(String message) {
            return new JsonException(message + " at " + pos);
        }

        /**
         * Only space, tab, newline and carriage return count as whitespace, as JSON defines it.
         */
        private void skipSpace() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
                pos++;
            }
        }

        private Object value() {
            skipSpace();
            if (pos >= s.length()) throw fail("Unexpected end");
            char c = s.charAt(pos);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return literal("true", Boolean.TRUE);
                case 'f': return literal("false", Boolean.FALSE);
                case 'n': return literal("null", null);
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw fail("Unexpected character");
            }
        }

        /**
         * Only the word itself is checked, not what follows it. "trueX" fails later, at the next
         * expected separator or at the end of the document.
         */
        private Object literal(String word, Object value) {
            if (!s.startsWith(word, pos)) throw fail("Unexpected word");
            pos += word.length();
            return value;
        }

        /**
         * Entered on '{'. An empty object is handled first, so the loop can then demand a key;
         * after each value, a comma loops and anything else must be '}'. A trailing comma, as in
         * {"a":1,}, fails with "Expected a key".
         */
        private Map<String, Object> object() {
            Map<String, Object> map = Json.object();
            pos++;
            skipSpace();
            if (pos < s.length() && s.charAt(pos) == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipSpace();
                if (pos >= s.length() || s.charAt(pos) != '"') throw fail("Expected a key");
                String key = string();
                skipSpace();
                expect(':');
                // A repeated key overwrites the earlier value but keeps the position where it was
                // first inserted.
                map.put(key, value());
                skipSpace();
                if (pos < s.length() && s.charAt(pos) == ',') {
                    pos++;
                    continue;
                }
                expect('}');
                return map;
            }
        }

        /**
         * Same shape as object(): "[]" returns at once, while "[1,]" fails because value() finds
         * ']' and reports an unexpected character.
         */
        private List<Object> array() {
            List<Object> list = Json.array();
            pos++;
            skipSpace();
            if (pos < s.length() && s.charAt(pos) == ']') {
                pos++;
                return list;
            }
            while (true) {
                list.add(value());
                skipSpace();
                if (pos < s.length() && s.charAt(pos) == ',') {
                    pos++;
                    continue;
                }
                expect(']');
                return list;
            }
        }

        private void expect(char c) {
            if (pos >= s.length() || s.charAt(pos) != c) throw fail("Expected '" + c + "'");
            pos++;
        }

        private String string() {
            pos++;
            StringBuilder out = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw fail("Unterminated string");
                char c = s.charAt(pos++);
                if (c == '"') return out.toString();
                // Only strict mode rejects raw characters below 0x20; lenient parsing stores them
                // unchanged.
                if (c < 0x20 && strict) throw fail("Control character in string");
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (pos >= s.length()) throw fail("Unterminated string");
                char e = s.charAt(pos++);
                switch (e) {
                    case '"': case '\\': case '/': out.append(e); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (pos + 4 > s.length()) throw fail("Bad unicode escape");
                        int code = 0;
                        for (int i = 0; i < 4; i++) {
                            int digit = Character.digit(s.charAt(pos++), 16);
                            if (digit < 0) throw fail("Bad unicode escape");
                            code = code * 16 + digit;
                        }
                        out.append((char) code);
                        break;
                    default:
                        throw fail("Bad escape");
                }
            }
        }

        private Object number() {
            int start = pos;
            if (s.charAt(pos) == '-') pos++;
            // A leading 0 takes no further integer digits, so "0" or "-0" is the whole integer
            // part. Otherwise at least one digit is required, which rejects a lone "-".
            if (pos < s.length() && s.charAt(pos) == '0') {
                pos++;
            } else if (!digits()) {
                throw fail("Bad number");
            }
            boolean integral = true;
            if (pos < s.length() && s.charAt(pos) == '.') {
                pos++;
                integral = false;
                if (!digits()) throw fail("Bad number");
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                pos++;
                integral = false;
                if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) pos++;
                if (!digits()) throw fail("Bad number");
            }
            String text = s.substring(start, pos);
            // Integral text shorter than 19 characters always fits a long, since 18 digits stay
            // below Long.MAX_VALUE. So "123" becomes Long 123. "-123456789012345678" is 19
            // characters with its sign and becomes a BigDecimal, as does any text with '.' or an
            // exponent.
            if (integral && text.length() < 19) return Long.valueOf(text);
            // BigDecimal keeps any precision, and its text is a valid JSON number again.
            return new BigDecimal(text);
        }

        /**
         * True when at least one digit was consumed. Callers use it to demand digits in the
         * integer part, after '.' and after 'e'.
         */
        private boolean digits() {
            int start = pos;
            while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') pos++;
            return pos > start;
        }
    }
}
