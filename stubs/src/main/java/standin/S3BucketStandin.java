// Stand-in for an S3-compatible bucket (the off-site backup target), written from OffsiteBackupManager's calls; not a real S3 service.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Path-style bucket on 127.0.0.1 keeping objects as files under {@code <folder>/<bucket>/<key>}.
 * HEAD /bucket, PUT/GET/DELETE /bucket/key, GET /bucket?list-type=2&prefix=… (ListObjectsV2 XML,
 * LastModified = file time). With an access key, requests must carry a SigV4 Authorization for
 * it; a PUT must match its x-amz-content-sha256. Signatures are not recomputed.
 * Usage: {@code S3BucketStandin <port> <folder> [access-key]}.
 */
public final class S3BucketStandin {

    private final File root;
    private final String accessKey;
    private final HttpServer server;

    public S3BucketStandin(int port, File root, String accessKey) throws IOException {
        this.root = root;
        this.accessKey = accessKey;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        File root = new File(args.length > 1 ? args[1] : "s3-standin");
        S3BucketStandin s = new S3BucketStandin(port, root, args.length > 2 ? args[2] : null);
        s.start();
        System.out.println("S3 stand-in on http://127.0.0.1:" + s.port() + " storing in " + root.getAbsolutePath());
    }

    public void start() { server.start(); }
    public void stop() { server.stop(0); }
    public int port() { return server.getAddress().getPort(); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (accessKey != null && (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 Credential=" + accessKey + "/"))) {
                reply(ex, 403, "<Error><Code>AccessDenied</Code></Error>");
                return;
            }
            String path = ex.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            Path dir = root.toPath().resolve(bucket).normalize();
            Path obj = dir.resolve(key).normalize();
            if (bucket.isEmpty() || !dir.startsWith(root.toPath().normalize()) || !obj.startsWith(dir)) {
                reply(ex, 400, "<Error><Code>InvalidRequest</Code></Error>");
                return;
            }
            String method = ex.getRequestMethod();
            if (key.isEmpty()) {
                // HEAD answers 200 for any bucket name, where S3 gives 404 for a missing bucket.
                if (method.equals("HEAD")) { ex.sendResponseHeaders(200, -1); return; }
                // Listing a missing bucket gives an empty result, not S3's NoSuchBucket error.
                if (method.equals("GET")) { reply(ex, 200, list(dir, query(ex, "prefix"))); return; }
            } else if (method.equals("PUT")) {
                byte[] body;
                try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
                String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
                if (sha != null && !sha.equals("UNSIGNED-PAYLOAD") && !sha.equals(hex(body))) {
                    reply(ex, 400, "<Error><Code>XAmzContentSHA256Mismatch</Code></Error>");
                    return;
                }
                Files.createDirectories(obj.getParent());
                Files.write(obj, body);
                // The ETag is the first 32 hex digits of SHA-256, where S3 uses the MD5 of a
                // single-part upload.
                ex.getResponseHeaders().set("ETag", "\"" + hex(body).substring(0, 32) + "\"");
                ex.sendResponseHeaders(200, -1);
                return;
            } else if (method.equals("GET") && Files.isRegularFile(obj)) {
                byte[] data = Files.readAllBytes(obj);
                ex.sendResponseHeaders(200, data.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(data); }
                return;
            } else if (method.equals("DELETE")) {
                Files.deleteIfExists(obj);
                ex.sendResponseHeaders(204, -1);
                return;
            }
            reply(ex, 404, "<Error><Code>NoSuchKey</Code></Error>");
        } catch (Exception e) {
            try { reply(ex, 500, "<Error><Code>InternalError</Code></Error>"); } catch (IOException ignored) {}
        }
    }

    private static String list(Path dir, String prefix) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult>");
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.walk(dir)) { s.filter(Files::isRegularFile).sorted().forEach(files::add); }
        }
        int n = 0;
        for (Path f : files) {
            String key = dir.relativize(f).toString().replace(File.separatorChar, '/');
            if (prefix != null && !key.startsWith(prefix)) continue;
            sb.append("<Contents><Key>").append(key.replace("&", "&amp;").replace("<", "&lt;")).append("</Key><LastModified>")
              .append(Instant.ofEpochMilli(Files.getLastModifiedTime(f).toMillis())).append("</LastModified><Size>")
              .append(Files.size(f)).append("</Size></Contents>");
            n++;
        }
        // This never truncates, where S3 returns at most 1000 keys per page and sets IsTruncated.
        return sb.append("<KeyCount>").append(n).append("</KeyCount><IsTruncated>false</IsTruncated></ListBucketResult>").toString();
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getQuery();
        if (q == null) return null;
        for (String p : q.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).equals(name)) return p.substring(eq + 1);
        }
        return null;
    }

    private static void reply(HttpExchange ex, int code, String xml) throws IOException {
        byte[] b = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static String hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
