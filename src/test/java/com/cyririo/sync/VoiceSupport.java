package com.cyririo.sync;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.craftbukkit.entity.CraftPlayer;

/** Shared bits of the voice tests: Opus payloads (Ogg by the plug-in's own writer, a hand-made WebM cluster), binary POSTs, event streams. */
final class VoiceSupport {
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private VoiceSupport() {}

    /** A made-up Opus packet (TOC 0xFC, one frame), distinct per n. */
    static byte[] frame(int n) {
        byte[] f = new byte[24];
        f[0] = (byte) 0xFC;
        for (int i = 1; i < f.length; i++) f[i] = (byte) (n * 31 + i);
        return f;
    }

    static String b64(byte[] f) { return Base64.getEncoder().encodeToString(f); }

    static byte[] ogg(byte[]... frames) {
        OggOpusWriter w = new OggOpusWriter();
        w.writeHeaders();
        for (byte[] f : frames) w.writeFrame(f);
        w.finish();
        return w.toByteArray();
    }

    /** A MediaRecorder-style WebM Cluster holding one SimpleBlock (track 1, no lacing). */
    static byte[] webmCluster(byte[] frame) {
        int block = 4 + frame.length;
        byte[] b = new byte[4 + 1 + 2 + block];
        byte[] head = { 0x1F, 0x43, (byte) 0xB6, 0x75, (byte) (0x80 | (2 + block)), (byte) 0xA3, (byte) (0x80 | block), (byte) 0x81, 0, 0, (byte) 0x80 };
        System.arraycopy(head, 0, b, 0, head.length);
        System.arraycopy(frame, 0, b, head.length, frame.length);
        return b;
    }

    /** POSTs raw bytes as the caller (its cookie, API key and CSRF header) with any extra headers. */
    static Web.Res postBytes(Web w, String path, byte[] body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + w.port + path)).POST(HttpRequest.BodyPublishers.ofByteArray(body));
        if (w.cookie != null) b.header("Cookie", w.cookie).header("X-Dashboard-Token", "nova-dashboard");
        if (w.apiKey != null) b.header("X-Api-Key", w.apiKey);
        for (int i = 0; i + 1 < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
        return new Web.Res(r.statusCode(), r.body(), r);
    }

    /** The first group of the first message the player got that matches. */
    static String find(CraftPlayer p, String regex) throws InterruptedException {
        Pattern pt = Pattern.compile(regex);
        String[] out = new String[1];
        assertTrue(TestServer.await(() -> p.getReceived().stream().map(pt::matcher).filter(Matcher::find).findFirst()
                .map(m -> out[0] = m.group(1)).isPresent()), () -> regex + " not in " + p.getReceived());
        return out[0];
    }

    /** An event stream on 127.0.0.1, read in the background; its lines are kept as they come. */
    static final class Sse implements AutoCloseable {
        final int status;
        final List<String> lines = new CopyOnWriteArrayList<>();
        private final InputStream in;

        Sse(Web w, String path) throws Exception {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + w.port + path));
            if (w.cookie != null) b.header("Cookie", w.cookie);
            if (w.apiKey != null) b.header("X-Api-Key", w.apiKey);
            HttpResponse<InputStream> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
            status = r.statusCode();
            in = r.body();
            Thread t = new Thread(() -> {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    for (String l; (l = br.readLine()) != null; ) lines.add(l);
                } catch (IOException closed) { /* done */ }
            }, "sse-reader");
            t.setDaemon(true);
            t.start();
        }

        boolean has(String part) { return lines.stream().anyMatch(l -> l.contains(part)); }

        void await(String part) throws InterruptedException { assertTrue(TestServer.await(() -> has(part)), () -> part + " not in " + lines); }

        @Override public void close() { try { in.close(); } catch (IOException ignored) { /* gone */ } }
    }
}
