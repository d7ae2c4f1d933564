package com.cyririo.sync;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Stable cross-restart machine identifier.
 *
 * Identifier preference order — first non-empty wins:
 *   1. /etc/machine-id          (Linux)
 *   2. /var/lib/dbus/machine-id (Linux fallback)
 *   3. HKLM\SOFTWARE\Microsoft\Cryptography\MachineGuid  (Windows,
 *      via reg.exe)
 *   4. ioreg -rd1 -c IOPlatformExpertDevice, IOPlatformUUID line
 *      (macOS)
 *   5. Hardware address of the first non-loopback, non-virtual
 *      interface that is up, as plain hex (any OS)
 *   6. Literal "no-machine-id"
 *
 * Whatever id wins is sha256'd; {@link #hash()} returns only the hash.
 */
public final class MachineIdentity {

    private MachineIdentity() {}

    /**
     * volatile makes the double-checked locking in hash() publish the finished string to other
     * threads.
     */
    private static volatile String cachedHash = null;

    /**
     * Returns sha256(rawMachineIdentifier) as hex, computed once and
     * cached for the lifetime of the process.
     */
    public static String hash() {
        // Lock-free fast path; after the first call, readers never block.
        String h = cachedHash;
        if (h != null) return h;
        synchronized (MachineIdentity.class) {
            if (cachedHash != null) return cachedHash;
            String raw = resolveRawIdentifier();
            // Hosts with no identifier all hash to the same value, so the result is not unique
            // among them.
            if (raw == null || raw.isEmpty()) raw = "no-machine-id";
            cachedHash = sha256Hex(raw);
            return cachedHash;
        }
    }

    /** Lowercase hex SHA-256 of the UTF-8 bytes of {@code input}. */
    public static String sha256Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two hex digits per byte, high nibble first, masked so that negative bytes stay
                // in 0–15; 0xAB gives "ab".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // sha256 is built-in — this can't fire on a healthy JVM
            return Integer.toHexString(input.hashCode());
        }
    }

    // ── Internal: walk the OS-specific id sources in preference order ──

    private static String resolveRawIdentifier() {
        // 1./2. Linux
        String os = System.getProperty("os.name", "").toLowerCase();
        // Each source gets a prefix so that the same raw value from different sources hashes
        // differently.
        if (os.contains("linux")) {
            String id = readFirstLine(Path.of("/etc/machine-id"));
            if (id != null && !id.isEmpty()) return "linux:" + id;
            id = readFirstLine(Path.of("/var/lib/dbus/machine-id"));
            if (id != null && !id.isEmpty()) return "dbus:" + id;
        }
        // 3. Windows
        else if (os.contains("win")) {
            String guid = readWindowsMachineGuid();
            if (guid != null && !guid.isEmpty()) return "win:" + guid;
        }
        // 4. macOS
        else if (os.contains("mac") || os.contains("darwin")) {
            String uuid = readMacIOPlatformUUID();
            if (uuid != null && !uuid.isEmpty()) return "mac:" + uuid;
        }
        // 5. Last-ditch MAC fallback (any OS)
        String mac = firstHardwareAddress();
        if (mac != null && !mac.isEmpty()) return "mac-addr:" + mac;
        // 6. No identifier available — caller substitutes "no-machine-id".
        return null;
    }

    /**
     * Returns the first non-blank line, trimmed; a missing or unreadable file, or any I/O error,
     * gives null.
     */
    private static String readFirstLine(Path p) {
        try {
            if (!Files.exists(p) || !Files.isReadable(p)) return null;
            for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty()) return trimmed;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String readWindowsMachineGuid() {
        // Output format from `reg query ...`:
        //   HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Cryptography
        //       MachineGuid REG_SZ   aaaa-bbbb-cccc-dddd
        return runAndGrep(
            new String[] { "reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                           "/v", "MachineGuid" },
            "MachineGuid");
    }

    private static String readMacIOPlatformUUID() {
        // `ioreg -rd1 -c IOPlatformExpertDevice` → line with IOPlatformUUID
        return runAndGrep(
            new String[] { "/usr/sbin/ioreg", "-rd1", "-c", "IOPlatformExpertDevice" },
            "IOPlatformUUID");
    }

    /**
     * Run a short command and grep its stdout for a line containing
     * `marker`. Returns the trimmed value after the marker, or null
     * if not found / not parsable / the command failed.
     */
    private static String runAndGrep(String[] cmd, String marker) {
        Process proc = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // stderr is merged into stdout, so the command cannot block on a full error pipe,
            // though error text is grepped as well.
            pb.redirectErrorStream(true);
            proc = pb.start();
            try (BufferedReader r =
                 new BufferedReader(new InputStreamReader(
                     proc.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    int idx = line.indexOf(marker);
                    if (idx < 0) continue;
                    String tail = line.substring(idx + marker.length());
                    // Strip common delimiters between the marker and
                    // its value. Examples:
                    //   "MachineGuid    REG_SZ        1234-..."
                    //   "\"IOPlatformUUID\" = \"1234-...\""
                    tail = tail.replace("REG_SZ", "")
                               .replace("=", "")
                               .replace("\"", "")
                               .trim();
                    if (!tail.isEmpty()) return tail;
                }
            }
            // Not reached on an early return; the finally block still destroys the process.
            proc.waitFor();
        } catch (Exception ignored) {
        } finally {
            if (proc != null) proc.destroy();
        }
        return null;
    }

    private static String firstHardwareAddress() {
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            if (ifs == null) return null;
            while (ifs.hasMoreElements()) {
                NetworkInterface ni = ifs.nextElement();
                // Skips loopback, virtual and down interfaces so that a stable physical NIC is
                // chosen.
                if (ni.isLoopback() || ni.isVirtual() || !ni.isUp()) continue;
                byte[] hw = ni.getHardwareAddress();
                if (hw == null || hw.length == 0) continue;
                StringBuilder sb = new StringBuilder(hw.length * 2);
                for (byte b : hw) {
                    sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                    sb.append(Character.forDigit(b & 0xF, 16));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
