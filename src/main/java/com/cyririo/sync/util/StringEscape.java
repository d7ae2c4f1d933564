package com.cyririo.sync.util;

/** Escaping for values placed inside JSON string literals, and reading them back. */
public final class StringEscape {

    private StringEscape() {}

    /** Escapes quotes, backslashes and control characters; null gives "". */
    public static String json(String s) {
        if (s == null) return "";
        // The extra 8 chars of capacity leave room for a few escapes before the builder has to
        // grow.
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    // U+2028/2029 are valid JSON but break JavaScript string literals.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Reads the JSON string literal body s[from, to): escape sequences become their characters. */
    public static String unescape(String s, int from, int to) {
        StringBuilder sb = new StringBuilder(Math.max(0, to - from));
        for (int k = from; k < to; k++) {
            char c = s.charAt(k);
            // A lone backslash at the end of the range is kept as a literal backslash.
            if (c != '\\' || k + 1 >= to) { sb.append(c); continue; }
            char e = s.charAt(++k);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    // The four hex digits sit at k+1..k+4, so all of them must lie before `to`.
                    if (k + 4 < to) {
                        // Skips the four digits; the loop's k++ then steps past the last one.
                        try { sb.append((char) Integer.parseInt(s.substring(k + 1, k + 5), 16)); k += 4; break; }
                        catch (NumberFormatException ignored) {}
                    }
                    sb.append('u');
                    break;
                default: sb.append(e); // \" \\ \/
            }
        }
        return sb.toString();
    }
}
