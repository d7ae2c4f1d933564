package com.cyririo.sync;

/** Masks IP addresses before they go into outbound notifications. */
public final class IpRedactor {

    private IpRedactor() {}

    /** IPv4 keeps the first three octets ("203.0.113.x"), IPv6 the first three groups ("2001:db8:85a3::x"). */
    public static String redact(String ip) {
        if (ip == null || ip.isBlank()) return "unknown";
        String s = ip.trim();
        int dot = s.lastIndexOf('.');
        if (s.indexOf(':') < 0 && dot > 0) return s.substring(0, dot) + ".x";
        if (s.indexOf(':') >= 0) {
            String[] g = s.split(":", -1);
            StringBuilder sb = new StringBuilder();
            for (int i = 0, n = 0; i < g.length && n < 3; i++) {
                if (g[i].isEmpty()) break;
                sb.append(g[i]).append(':');
                n++;
            }
            return sb.length() == 0 ? "::x" : sb.append(":x").toString();
        }
        return "x";
    }
}
