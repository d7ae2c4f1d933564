/*
 * Sends plain-text email over a raw SMTP socket, either queued on one background worker by
 * sendAsync or on the caller's thread by sendSyncOrError. Both check the recipient and
 * isConfigured first, then call sendSync. sendSync reads the settings, opens TLS at once on port
 * 465 or upgrades with STARTTLS otherwise, logs in with AUTH LOGIN, and sends the envelope and
 * message. readResponse checks each step against the expected reply code. The header and address
 * helpers strip line breaks before values go on the wire, and shutdown stops the worker.
 */
package com.cyririo.sync;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Minimal SMTP client (no external libs). Uses implicit TLS on port 465 and STARTTLS
 * on any other port. Uses AUTH LOGIN. Not meant for bulk delivery — just single
 * transactional notifications where a few seconds of socket time is fine.
 *
 * <p>Async sends log failures instead of propagating them.</p>
 */
public final class EmailSender {

    private final NovaSyncPlugin plugin;
    /**
     * A single worker thread, so queued sends run one at a time in submission order. Daemon, so
     * pending mail does not keep the JVM alive.
     */
    private final ExecutorService exec;

    public EmailSender(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        this.exec = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "NovaSync-Email");
            t.setDaemon(true);
            return t;
        });
    }

    // ----- config accessors -----

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("dashboard.smtp.enabled", false);
    }

    public String getHost() {
        return plugin.getConfig().getString("dashboard.smtp.host", "");
    }

    public int getPort() {
        return plugin.getConfig().getInt("dashboard.smtp.port", 587);
    }

    public String getUsername() {
        return plugin.getConfig().getString("dashboard.smtp.username", "");
    }

    public String getPassword() {
        return plugin.getCredential("dashboard.smtp.password", "");
    }

    public String getFrom() {
        String explicit = plugin.getConfig().getString("dashboard.smtp.from", "");
        // A null or empty from address falls back to the username, which then becomes both the
        // envelope sender and the From header.
        return explicit != null && !explicit.isEmpty() ? explicit : getUsername();
    }

    public String getFromName() {
        return plugin.getConfig().getString("dashboard.smtp.from-name", "NovaSync");
    }

    /**
     * The port and from address are not checked here: the port has a default, and getFrom falls
     * back to the username required below.
     */
    public boolean isConfigured() {
        return isEnabled()
            && !getHost().isEmpty()
            && !getUsername().isEmpty()
            && !getPassword().isEmpty();
    }

    // ----- send -----

    /**
     * Fire-and-forget; returns true if the job was *submitted*, not necessarily delivered.
     * Safe to call from main thread. If SMTP is disabled or misconfigured, the message
     * is logged and dropped (no exception thrown).
     */
    public boolean sendAsync(String to, String subject, String body) {
        // Containing "@" is the only address validation done before sending.
        if (to == null || !to.contains("@")) {
            plugin.getLogger().warning("[Email] refusing to send — bad address: " + to);
            return false;
        }
        if (!isConfigured()) {
            plugin.getLogger().info("[Email] SMTP not configured — would send to " + to
                + " subj=" + subject);
            return false;
        }
        // True means queued, not delivered. The lambda catches every Throwable, so a failed send
        // is only logged and the worker thread stays usable for later jobs.
        exec.submit(() -> {
            try {
                sendSync(to, subject, body);
                plugin.getLogger().info("[Email] sent to " + to + " (subj=" + subject + ")");
            } catch (Throwable t) {
                plugin.getLogger().warning("[Email] send failed to " + to + ": " + t.getMessage());
            }
        });
        return true;
    }

    /**
     * Synchronous variant that returns a human-readable failure reason instead of
     * swallowing it in the log. Returns {@code null} on success.
     */
    public String sendSyncOrError(String to, String subject, String body) {
        if (to == null || !to.contains("@")) return "bad address: " + to;
        if (!isConfigured()) return "SMTP not configured — set dashboard.smtp.enabled=true and fill host/username/password";
        try {
            sendSync(to, subject, body);
            return null;
        } catch (Throwable t) {
            // The result reads like "SimpleClassName: message", so a dashboard can show why the
            // SMTP step failed.
            String cls = t.getClass().getSimpleName();
            String msg = t.getMessage() != null ? t.getMessage() : "(no message)";
            return cls + ": " + msg;
        }
    }

    private void sendSync(String to, String subject, String body) throws Exception {
        // Settings are read on every send, so a config change applies to the next message without
        // rebuilding this object.
        String host = getHost();
        int port = getPort();
        String user = getUsername();
        String pass = getPassword();
        String from = getFrom();
        String fromName = getFromName();

        // EHLO name: domain part of the sender address, if one can be parsed.
        String ehloHost = "novasync.localhost";
        if (from != null && from.contains("@")) {
            int at = from.indexOf('@');
            int end = from.length();
            for (int i = at + 1; i < end; i++) {
                char c = from.charAt(i);
                if (c == '>' || Character.isWhitespace(c) || c == '"' || c == ',' || c == ';') {
                    end = i;
                    break;
                }
            }
            String domain = from.substring(at + 1, end).trim();
            if (!domain.isEmpty()) ehloHost = domain;
        }

        Socket sock;
        // On 465 the socket speaks TLS from the start. The host name check is set before the
        // handshake, which begins on the first read in readResponse.
        if (port == 465) {
            SSLSocket implicitTls = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
            verifyHostnameOn(implicitTls);
            sock = implicitTls;
        } else {
            sock = new Socket(host, port);
        }
        try {
            // Each readLine may block for at most 15 seconds. A stalled server then throws
            // SocketTimeoutException, which ends the send.
            sock.setSoTimeout(15_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8));

            readResponse(in, "220");
            writeLine(out, "EHLO " + ehloHost);
            readResponse(in, "250");

            // On STARTTLS the existing socket is wrapped with autoClose true, so closing the TLS
            // socket in finally also closes the plain one. Reader and writer are rebuilt because
            // the old ones sit on the unencrypted streams. EHLO is sent again because the session
            // starts over after the upgrade.
            if (port != 465) {
                writeLine(out, "STARTTLS");
                readResponse(in, "220");
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(sock, host, port, true);
                verifyHostnameOn(ssl);
                ssl.startHandshake();
                sock = ssl;
                in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
                out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8));
                writeLine(out, "EHLO " + ehloHost);
                readResponse(in, "250");
            }

            // The server prompts with 334 for the username and again for the password, each sent
            // base64-encoded. 235 means the login was accepted.
            writeLine(out, "AUTH LOGIN");
            readResponse(in, "334");
            writeLine(out, Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
            readResponse(in, "334");
            writeLine(out, Base64.getEncoder().encodeToString(pass.getBytes(StandardCharsets.UTF_8)));
            readResponse(in, "235");

            String envelopeFrom = extractBareEmail(from);
            String envelopeTo = extractBareEmail(to);
            writeLine(out, "MAIL FROM:<" + envelopeFrom + ">");
            readResponse(in, "250");
            writeLine(out, "RCPT TO:<" + envelopeTo + ">");
            readResponse(in, "250");
            writeLine(out, "DATA");
            readResponse(in, "354");

            // Example: "a\n.b" becomes "a\r\n.b" and then "a\r\n..b", so the server does not read
            // a line of one dot as the end of data. A leading dot has no CRLF before it, so the
            // next line handles that case.
            String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now());
            // Normalise line endings to CRLF and dot-stuff lines that start with '.'
            String safeBody = body.replace("\r\n", "\n").replace("\n", "\r\n").replace("\r\n.", "\r\n..");
            if (safeBody.startsWith(".")) safeBody = "." + safeBody;
            StringBuilder msg = new StringBuilder(safeBody.length() + 256);
            // A from value that already contains angle brackets is used as the header unchanged.
            // Otherwise the display name is encoded and paired with the bare address.
            String headerFrom = from != null && from.contains("<") && from.contains(">")
                ? from
                : encodeHeader(fromName) + " <" + envelopeFrom + ">";
            msg.append("From: ").append(headerFrom).append("\r\n");
            msg.append("To: <").append(envelopeTo).append(">\r\n");
            msg.append("Subject: ").append(encodeHeader(subject)).append("\r\n");
            msg.append("Date: ").append(date).append("\r\n");
            msg.append("MIME-Version: 1.0\r\n");
            msg.append("Content-Type: text/plain; charset=UTF-8\r\n");
            msg.append("Content-Transfer-Encoding: 8bit\r\n");
            msg.append("X-Mailer: NovaSyncPlugin/").append(plugin.getDescription().getVersion()).append("\r\n");
            msg.append("\r\n");
            msg.append(safeBody);
            // CRLF, a lone dot, CRLF ends the DATA section. The server then answers 250 if it
            // accepted the message.
            msg.append("\r\n.\r\n");
            out.write(msg.toString());
            out.flush();
            readResponse(in, "250");
            // The reply to QUIT is not read. The finally block closes whichever socket is current,
            // plain or TLS.
            writeLine(out, "QUIT");
        } finally {
            try { sock.close(); } catch (IOException ignored) {}
        }
    }

    /** RFC 2047 base64-encodes a header value if it contains non-ASCII characters. */
    private static String encodeHeader(String v) {
        if (v == null) return "";
        // Line breaks would start a new header line
        v = v.replace("\r", " ").replace("\n", " ");
        boolean needsEncoding = false;
        for (int i = 0; i < v.length(); i++) {
            if (v.charAt(i) > '\u007f') {
                needsEncoding = true;
                break;
            }
        }
        if (!needsEncoding) return v;
        return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(v.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

    /** Makes the TLS handshake check that the server certificate matches the host name. */
    private static void verifyHostnameOn(SSLSocket s) {
        SSLParameters params = s.getSSLParameters();
        // "HTTPS" identification makes the TLS handshake fail unless the server certificate
        // matches the host passed to createSocket.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        s.setSSLParameters(params);
    }

    private static void writeLine(BufferedWriter w, String s) throws IOException {
        w.write(s);
        w.write("\r\n");
        // Each command is flushed at once, because the caller blocks reading the reply next.
        w.flush();
    }

    /** Reads a (possibly multi-line) SMTP response; throws if a line's code != expected. */
    private static void readResponse(BufferedReader r, String expectedCode) throws IOException {
        String line;
        // Example: "250-mail.host", "250-SIZE", "250 OK" reads all three lines and returns on the
        // third. A bare "250" also ends the reply because its length is 3. A wrong code or a
        // closed stream throws.
        while ((line = r.readLine()) != null) {
            // multi-line: 250-continued on subsequent lines... the LAST line has a space after code
            if (!line.startsWith(expectedCode)) {
                throw new IOException("SMTP expected " + expectedCode + ", got: " + line);
            }
            if (line.length() <= 3 || line.charAt(3) == ' ') {
                return;
            }
        }
        throw new IOException("SMTP connection closed before response");
    }

    public void shutdown() {
        // Queued sends get up to three seconds to finish before the worker is interrupted. The
        // interrupt flag is restored if this thread was itself interrupted while waiting.
        exec.shutdown();
        try {
            if (!exec.awaitTermination(3, TimeUnit.SECONDS)) exec.shutdownNow();
        } catch (InterruptedException e) {
            exec.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /** Returns the address inside angle brackets, or the whole trimmed string if there are none. */
    private static String extractBareEmail(String s) {
        if (s == null) return "";
        // Line breaks would inject extra SMTP commands or headers
        s = s.replace("\r", "").replace("\n", "");
        int lt = s.indexOf('<');
        int gt = lt >= 0 ? s.indexOf('>', lt + 1) : -1;
        if (lt >= 0 && gt > lt) {
            return s.substring(lt + 1, gt).trim();
        }
        return s.trim();
    }
}
