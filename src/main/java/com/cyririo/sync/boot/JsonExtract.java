package com.cyririo.sync.boot;

/**
 * Minimal JSON field readers for the {@code /nova} network handlers (no parser dependency).
 * Each returns {@code ""} when the key is absent.
 */
final class JsonExtract {

    private JsonExtract() {}

    /** String value of {@code "key": "..."}, with \" and \\ unescaped. */
    static String field(String json, String key) {
        // valueStart can return json.length() when nothing follows the colon; the bounds check
        // guards charAt.
        int i = valueStart(json, key);
        if (i < 0 || i >= json.length() || json.charAt(i) != '"') return "";
        StringBuilder sb = new StringBuilder();
        for (i++; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') return sb.toString();
            if (c == '\\' && i + 1 < json.length()) c = json.charAt(++i);
            sb.append(c);
        }
        // An unterminated string gives "", the same as an absent key.
        return "";
    }

    /** Raw text of a numeric value {@code "key": 12}. */
    static String number(String json, String key) {
        int i = valueStart(json, key);
        if (i < 0) return "";
        int end = i;
        while (end < json.length() && "-+.0123456789eE".indexOf(json.charAt(end)) >= 0) end++;
        return json.substring(i, end);
    }

    // Index of the first non-blank character after "key":, or -1.
    private static int valueStart(String json, String key) {
        if (json == null) return -1;
        String needle = "\"" + key + "\"";
        // Takes the first occurrence of the quoted key anywhere in the text, including inside
        // nested objects or string values.
        int k = json.indexOf(needle);
        if (k < 0) return -1;
        int i = json.indexOf(':', k + needle.length());
        if (i < 0) return -1;
        i++;
        while (i < json.length() && json.charAt(i) <= ' ') i++;
        return i;
    }
}
