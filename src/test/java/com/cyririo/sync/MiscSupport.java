package com.cyririo.sync;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import standin.HttpServicesStandin;

/** Shared bits of the misc-area tests: HTTP with the API key, the stand-in's requests, log lines, long waits. */
final class MiscSupport {
    /**
     * Static helpers only; never instantiated.
     */
    private MiscSupport() {}

    /** A call with TestServer.config's API key. */
    static HttpResponse<String> http(TestServer s, String method, String path, String body) throws Exception {
        return Web.key(s.apiPort, TestServer.KEY).call(method, path, body).raw();
    }

    static String get(TestServer s, String path) throws Exception { return http(s, "GET", path, null).body(); }

    /** Bodies of the requests the stand-in got under this path prefix. */
    static List<String> sent(HttpServicesStandin st, String prefix) {
        // The prefix match is on the raw URI, so "/hub/api/warps" also matches
        // "/hub/api/warps/hubplaza" and any query string.
        return st.received().stream().filter(r -> r.uri().startsWith(prefix)).map(HttpServicesStandin.Received::body).toList();
    }

    /**
     * Polls every 100 ms until the deadline, then checks once more. A timeout returns false rather
     * than throwing, so callers wrap it in assertTrue.
     */
    static boolean waitFor(int seconds, BooleanSupplier c) throws InterruptedException {
        // The 1000L keeps the product a long, so a large seconds value cannot overflow int.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100))
            if (c.getAsBoolean()) return true;
        return c.getAsBoolean();
    }

    /** Every log message from the moment it is made. */
    static final class Logs extends Handler {
        /**
         * publish runs on server threads while tests read, hence the copy-on-write list.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();
        /**
         * Attached to the root logger at construction, so only lines logged after creation are
         * caught.
         */
        Logs() { Logger.getLogger("").addHandler(this); }
        boolean has(String part) { return lines.stream().anyMatch(l -> l.contains(part)); }
        /**
         * This is the unformatted message, without parameters filled in. A null message is stored
         * as "null".
         */
        @Override public void publish(LogRecord r) { lines.add(String.valueOf(r.getMessage())); }
        @Override public void flush() {}
        @Override public void close() { Logger.getLogger("").removeHandler(this); }
    }
}
