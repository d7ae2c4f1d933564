package com.cyririo.sync;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.craftbukkit.Main;
import org.bukkit.craftbukkit.entity.CraftPlayer;

/**
 * The stand-in server with the plug-in, started in a folder the way the start ({@link Main}) does, driven by
 * its console lines. Collects every SEVERE log record, every task that ended in an exception and every
 * uncaught exception as a problem.
 */
final class TestServer implements AutoCloseable {
    final Main main;
    final int apiPort;
    final List<String> problems = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord r) {
            // The scheduler logs a task that threw at WARNING.
            if (r.getLevel().intValue() >= Level.SEVERE.intValue() || String.valueOf(r.getMessage()).contains("generated an exception"))
                problems.add(r.getLevel() + " " + r.getMessage() + (r.getThrown() != null ? " " + r.getThrown() : ""));
        }
        @Override public void flush() {}
        @Override public void close() {}
    };
    /**
     * Captured at construction so close can restore it.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    private TestServer(Path dir, Map<String, Object> config) throws Exception {
        // A handler on the root logger sees every record that propagates up, whatever logger it
        // came from.
        Logger.getLogger("").addHandler(handler);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> problems.add("uncaught in " + t.getName() + ": " + e));
        // Only an Integer api.port is kept. Any other type falls back to a free pair.
        apiPort = config.get("api.port") instanceof Integer given ? given : freePortPair();
        // Copied because callers may pass an immutable Map.of, where putIfAbsent would throw.
        Map<String, Object> c = new HashMap<>(config);
        c.putIfAbsent("api.port", apiPort);
        main = Main.start(dir.toFile(), 25565, c);
    }

    /** Starts the server in dir with these config values on top of the default config (plus a free api.port unless they give one). */
    static TestServer start(Path dir, Map<String, Object> config) throws Exception { return new TestServer(dir, config); }

    /** The owner's password and the API key that {@link #config} sets. */
    static final String PASS = "owner-pass-" + System.nanoTime(), KEY = "test-api-key-" + System.nanoTime();

    /** Config values with the owner login owner/PASS (not a default password: no CRITICAL at boot), api.key KEY, and kv on top. */
    static Map<String, Object> config(Object... kv) {
        Map<String, Object> c = new HashMap<>(Map.of("dashboard.username", "owner", "dashboard.password", PASS, "api.key", KEY));
        // Pairs run key, value. Later pairs override the login defaults, an odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) c.put((String) kv[i], kv[i + 1]);
        return c;
    }

    NovaSyncPlugin plugin() { return (NovaSyncPlugin) main.plugin; }

    /** Runs one console line: a client verb (join NAME, NAME: /cmd, move ..., click ...) or a console command. */
    TestServer run(String line) throws Exception { main.run(line); return this; }

    CraftPlayer player(String name) { return (CraftPlayer) main.server.getPlayerExact(name); }

    Connection db() { return plugin().getDatabaseManager().getConnection(); }

    /** Joins the player (and ops them when op). */
    CraftPlayer join(String name, boolean op) throws Exception {
        run("join " + name);
        if (op) run("op " + name);
        return player(name);
    }

    /** Waits up to 10 s for the condition. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms. The check after the loop still counts a condition that turns true
        // right at the deadline.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50))
            if (condition.getAsBoolean()) return true;
        return condition.getAsBoolean();
    }

    @Override public void close() {
        // Handlers are removed even if stop throws, so later tests do not add to this list.
        try { main.stop(); }
        finally {
            Logger.getLogger("").removeHandler(handler);
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    // The voice HTTPS listener takes api.port + 1, so both must be free.
    private static int freePortPair() throws IOException {
        // Both ports are held at once and then closed before returning. For port 65535, +1 is
        // 65536, which throws IllegalArgumentException, so another pair is tried.
        while (true) try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(a.getLocalPort() + 1)) { return a.getLocalPort(); }
        catch (IOException | IllegalArgumentException busy) { /* try another */ }
    }
}
