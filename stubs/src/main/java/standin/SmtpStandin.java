// Stand-in for the SMTP server EmailSender sends through (dashboard.smtp.*); runs on 127.0.0.1 and delivers nothing, it keeps each message.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Plain SMTP with AUTH LOGIN (any user and password accepted), MAIL/RCPT/DATA, kept in memory and printed.
 * EmailSender always sends STARTTLS on ports other than 465; with a PKCS12 keystore given, STARTTLS is
 * offered with it (made with the JDK's keytool if missing) and the client JVM must trust it
 * (-Djavax.net.ssl.trustStore=&lt;keystore&gt;); without one STARTTLS is refused with 454.
 * Usage: {@code SmtpStandin [port] [keystore.p12 password]}.
 */
public final class SmtpStandin {

    public record Message(String user, String from, List<String> to, String data) {}

    private final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private final SSLContext tls;

    public SmtpStandin(int port, SSLContext tls) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.tls = tls;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2525;
        SSLContext tls = args.length > 2 ? tls(new File(args[1]), args[2]) : null;
        SmtpStandin s = new SmtpStandin(port, tls);
        s.start();
        System.out.println("SMTP stand-in on 127.0.0.1:" + s.port() + (tls == null ? " (no STARTTLS)"
            : " (STARTTLS; clients: -Djavax.net.ssl.trustStore=" + new File(args[1]).getAbsolutePath()
              + " -Djavax.net.ssl.trustStorePassword=" + args[2] + ")"));
    }

    /** TLS context from a PKCS12 keystore; a missing one gets a self-signed 127.0.0.1 key from keytool. */
    public static SSLContext tls(File ks, String pass) throws Exception {
        if (!ks.exists()) {
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "smtp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", pass, "-keypass", pass).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, pass.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public void start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket c = server.accept();
                    Thread st = new Thread(() -> session(c), "smtp-standin-session");
                    st.setDaemon(true);
                    st.start();
                } catch (IOException ignored) {}
            }
        }, "smtp-standin"); // not a daemon: keeps main() running until stop()
        t.start();
    }

    public void stop() { try { server.close(); } catch (IOException ignored) {} }
    public int port() { return server.getLocalPort(); }
    public List<Message> messages() { synchronized (messages) { return new ArrayList<>(messages); } }

    private void session(Socket sock) {
        try {
            Socket s = sock;
            s.setSoTimeout(60_000);
            BufferedReader in = reader(s);
            OutputStream out = s.getOutputStream();
            send(out, "220 127.0.0.1 ESMTP stand-in");
            String user = null, from = null;
            List<String> to = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                String cmd = line.toUpperCase();
                if (cmd.startsWith("EHLO")) {
                    send(out, tls != null && !(s instanceof SSLSocket) ? "250-127.0.0.1\r\n250-STARTTLS\r\n250 AUTH LOGIN" : "250-127.0.0.1\r\n250 AUTH LOGIN");
                } else if (cmd.equals("STARTTLS")) {
                    if (tls == null || s instanceof SSLSocket) { send(out, "454 TLS not available"); continue; }
                    send(out, "220 Ready to start TLS");
                    SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, null, s.getPort(), true);
                    ssl.setUseClientMode(false);
                    ssl.startHandshake();
                    s = ssl;
                    in = reader(s);
                    out = s.getOutputStream();
                    user = null; from = null; to.clear();
                } else if (cmd.equals("AUTH LOGIN")) {
                    send(out, "334 VXNlcm5hbWU6");
                    String u = in.readLine();
                    send(out, "334 UGFzc3dvcmQ6");
                    if (u == null || in.readLine() == null) break;
                    user = new String(Base64.getDecoder().decode(u.trim()), StandardCharsets.UTF_8);
                    send(out, "235 Authentication successful");
                } else if (cmd.startsWith("MAIL FROM:")) {
                    from = line.substring(10).trim(); to.clear();
                    send(out, "250 OK");
                } else if (cmd.startsWith("RCPT TO:")) {
                    // RCPT TO is accepted without a prior MAIL FROM, where an SMTP server replies
                    // 503 bad sequence.
                    to.add(line.substring(8).trim());
                    send(out, "250 OK");
                } else if (cmd.equals("DATA")) {
                    // DATA is accepted with no sender or recipients, which an SMTP server refuses.
                    send(out, "354 End data with <CR><LF>.<CR><LF>");
                    StringBuilder data = new StringBuilder();
                    String d;
                    while ((d = in.readLine()) != null && !d.equals(".")) data.append(d.startsWith(".") ? d.substring(1) : d).append("\n");
                    // Sender and recipients stay set after DATA, so a second DATA here reuses
                    // them; SMTP resets them after each message.
                    Message m = new Message(user, from, List.copyOf(to), data.toString());
                    messages.add(m);
                    System.out.println("[smtp-standin] message #" + messages.size() + " user=" + user + " from=" + from + " to=" + to + "\n" + m.data());
                    send(out, "250 OK queued as " + messages.size());
                } else if (cmd.equals("QUIT")) {
                    send(out, "221 Bye");
                    break;
                } else {
                    send(out, "502 Command not implemented");
                }
            }
            s.close();
        } catch (Exception e) {
            try { sock.close(); } catch (IOException ignored) {}
        }
    }

    private static BufferedReader reader(Socket s) throws IOException {
        return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, String reply) throws IOException {
        out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
