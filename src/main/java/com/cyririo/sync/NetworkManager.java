/*
 * Links this server into a network of other nodes over HTTP, through a central hub URL, a list of
 * direct peer URLs, or both. The constructor loads settings. start() schedules a heartbeat and a
 * master-snapshot push on the main thread; each gathers Bukkit state there and hands the HTTP work
 * to async tasks. Heartbeat responses are merged into the shared peers map, and getPeers() evicts
 * stale entries from it and feeds every broadcast-style publish method. Inbound events come either
 * from hub pull tasks or from the ingestDirect* hooks. Those hooks only dispatch after
 * startPullTask, startBlockEventPullTask or startAdminStateTask has stored a consumer, and they
 * dispatch on the main thread.
 */
package com.cyririo.sync;

import com.cyririo.sync.nms.fakehuman.FakeHumanGhostManager;
import com.cyririo.sync.util.StringEscape;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * One instance per plugin. The constructor reads config and credentials at once, so the plugin's
 * config and credential store must be usable before this object is built. Fields are written from
 * both the main thread and async HTTP tasks; the ones shared across threads are volatile or
 * concurrent collections.
 */
public class NetworkManager {

    /**
     * 400 ticks at 20 ticks per second is 20 s. Both start() and startCrossServerTasks() use it as
     * the repeat period, and isHealthy() treats two of these intervals (40 s) as the staleness
     * limit.
     */
    private static final int HEARTBEAT_INTERVAL_TICKS = 20 * 20; // 20 seconds
    /**
     * Used for both connect and read on the hub heartbeat, so one unreachable hub can hold an
     * async thread for about 10 s per cycle, which is still shorter than the 20 s period.
     */
    private static final int HEARTBEAT_TIMEOUT_MS = 5000;

    private final NovaSyncPlugin plugin;
    /**
     * Sent as the X-Network-Key header on every outbound request. An empty or null key stops
     * start(), the publish methods and the hub helpers. It is replaced by loadConfig, setEnabled
     * or rotateKey.
     */
    private String networkKey;
    /**
     * Starts as the configured value, "auto" by default. detectGeoCountries may replace "auto" or
     * empty with a generated tag such as "it-abcdef".
     */
    private String region;
    private String hubUrl;
    /**
     * Mirrors network.enabled. setEnabled persists it and starts or stops the timers to match.
     */
    private boolean enabled = false;
    /**
     * Taken from api.port (default 8585) and used only to build the dashboard URL this node
     * advertises to peers.
     */
    private int dashboardPort;
    private String nodeId; // stable UUID for this node, persisted in config
    /**
     * -1 means no heartbeat timer is scheduled. start(), stop(), stopCrossServerTasks() and
     * startCrossServerTasks() all test this sentinel, so a second start does not schedule a
     * duplicate timer.
     */
    private int heartbeatTaskId = -1;

    // Track last heartbeat result for /nova status
    private volatile int lastHeartbeatCode = 0;             // HTTP status code of last heartbeat
    /**
     * lastHeartbeatCode is 0 before any beat and on every P2P-only beat, -1 when the hub request
     * threw, and otherwise the hub's HTTP status; a successful direct peer heartbeat also writes
     * 200. Async tasks write these two fields and the main thread reads them, so both are
     * volatile.
     */
    private volatile long lastHeartbeatAt = 0;               // epoch ms of last heartbeat attempt

    // Peer cache: nodeId -> Peer
    private final ConcurrentHashMap<String, Peer> peers = new ConcurrentHashMap<>();

    // ── Peer-plugin HMAC state (cross-server command forwarding) ──
    private volatile boolean peerHmacEnabled = false;
    /**
     * 300_000 ms is five minutes. This class only stores the value and hands it out through
     * getPeerHmacMaxSkewMs(); the signature checks that use it live elsewhere.
     */
    private volatile long peerHmacMaxSkewMs = 300_000L;
    /**
     * Read from the credential store, not from plain config. An empty string means no local secret
     * is configured, and reloadPeerHmacFromConfig logs it as "(none)".
     */
    private volatile String localPeerSecret = "";
    /**
     * Maps a peer key from network.peer-hmac.peer-secrets to its resolved secret. Keys with blank
     * values, or values that resolve to empty, are left out, so getPeerHmacSecret returns null for
     * them.
     */
    private final ConcurrentHashMap<String, String> peerHmacSecrets = new ConcurrentHashMap<>();
    /**
     * Holds peer ids or hosts that were already warned about. It is cleared on every config
     * reload, so each peer can trigger one new warning after a reload.
     */
    private final Set<String> fallbackWarnedPeers = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // P2P master-snapshot cache. Every peer keeps the most recent snapshot
    // pushed to it, keyed by the source node id. Entries expire after 90 s.
    public static final class CachedSnapshot {
        /**
         * The snapshot body exactly as the peer pushed it. receivedAt uses this server's clock, so
         * TTL checks do not depend on the sender's clock.
         */
        public final String payload;
        public final long receivedAt;
        public CachedSnapshot(String payload, long receivedAt) {
            this.payload = payload; this.receivedAt = receivedAt;
        }
    }
    /**
     * Keyed by source node id. A newer push from the same node replaces the older entry.
     */
    private final ConcurrentHashMap<String, CachedSnapshot> snapshotCache = new ConcurrentHashMap<>();
    /**
     * Checked lazily on read in getCachedPeerSnapshot only. An entry that is never read again
     * stays in the map until its node pushes a replacement.
     */
    private static final long SNAPSHOT_CACHE_TTL_MS = 90_000L;

    /**
     * Calls with a null or empty node id, or a null body, are ignored. Any other call overwrites
     * the previous entry for that node and stamps it with the current local time.
     */
    public void cachePeerSnapshot(String nodeId, String snapshotJson) {
        if (nodeId == null || nodeId.isEmpty() || snapshotJson == null) return;
        snapshotCache.put(nodeId, new CachedSnapshot(snapshotJson, System.currentTimeMillis()));
    }

    /**
     * Returns the entry only while it is fresh and removes it once expired. Example: received at
     * 1_000_000, read at 1_090_000 gives an age of exactly 90_000, which is still returned; read
     * at 1_090_001 gives 90_001, so the entry is removed and null comes back.
     */
    public CachedSnapshot getCachedPeerSnapshot(String nodeId) {
        CachedSnapshot c = snapshotCache.get(nodeId);
        if (c == null) return null;
        if (System.currentTimeMillis() - c.receivedAt > SNAPSHOT_CACHE_TTL_MS) {
            snapshotCache.remove(nodeId);
            return null;
        }
        return c;
    }

    // Direct P2P peer URLs. Every heartbeat is POSTed directly to each peer's
    // /api/peer/heartbeat endpoint, in addition to the hub when one is configured.
    private volatile List<String> directPeerUrls = new ArrayList<>();

    // Set once the first-join auto-bootstrap check has been scheduled
    private volatile boolean bootstrapEvaluated = false;

    /**
     * Geo-coverage codes for this node (e.g. "IT,DE"): taken from
     * network.geo-coverage when set, otherwise auto-detected once at start.
     * Sent with every heartbeat.
     */
    private volatile String cachedGeoCountries = "";

    /**
     * UPnP auto-port-forward helper. Instantiated when
     * network.upnp.enabled=true; stays null otherwise. Used at shutdown to
     * tear down the mapping cleanly.
     */
    private UpnpPortForward upnp;

    /**
     * One remote node as last reported. lastSeen is set by the sender when the entry comes from a
     * heartbeat response, or to local receive time by upsertDirectPeer. status is compared to
     * "ONLINE" case-insensitively everywhere in this class.
     */
    public record Peer(String nodeId, String region, int online, int maxPlayers,
                       double tps, String address, String dashboard, long lastSeen,
                       String status, String players, String levelName, String levelSeed,
                       String geoCountries, long levelTime, String weather,
                       long lastAdminOverrideAt) {}

    /**
     * Settings are loaded here, so a node id and, when enabled, a network key exist before any
     * other method runs.
     */
    public NetworkManager(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Returns true when this player is an NMS-spawned FakeHumanGhost.
     * These are left out of the player counts and names sent to peers.
     */
    private boolean isFakeHumanGhost(Player p) {
        // Any failure, including a missing manager, counts the player as real. When ghost lookup
        // breaks, counts and name lists include every online player instead of dropping anyone.
        try {
            FakeHumanGhostManager mgr = plugin.getFakeHumanGhostManager();
            return mgr != null && mgr.isGhost(p.getUniqueId());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads all network settings into fields. It has side effects: it may persist a new node id to
     * config and a new network key to the credential store.
     */
    private void loadConfig() {
        FileConfiguration cfg = plugin.getConfig();
        enabled = cfg.getBoolean("network.enabled", false);
        // The key comes from the plugin's credential store rather than from the YAML config, which
        // is why setCredential and not config.set is used to save it.
        networkKey = plugin.getCredential("network.key", "");
        region = cfg.getString("network.region", "auto");
        hubUrl = cfg.getString("network.hub-url", "");
        dashboardPort = cfg.getInt("api.port", 8585);
        nodeId = cfg.getString("network.node-id", "");

        // Direct P2P peer URLs. Empty list ⇒ hub only.
        List<String> peerUrlList = cfg.getStringList("network.peers");
        // The list is copied so later config edits cannot change it in place. If the config
        // returns null, the previous list (empty at construction) is kept.
        if (peerUrlList != null) directPeerUrls = new ArrayList<>(peerUrlList);

        // Peer-plugin HMAC mode. Flipping enabled to true activates strict
        // signature validation on inbound peer commands.
        peerHmacEnabled = cfg.getBoolean("network.peer-hmac.enabled", false);
        peerHmacMaxSkewMs = cfg.getLong("network.peer-hmac.max-skew-ms", 300_000L);
        localPeerSecret = plugin.getCredential("network.peer-hmac.local-secret", "");
        // Both collections are emptied before refilling, so secrets removed from config disappear
        // and warned peers can warn again.
        peerHmacSecrets.clear();
        fallbackWarnedPeers.clear();
        ConfigurationSection sec = cfg.getConfigurationSection("network.peer-hmac.peer-secrets");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                String val = sec.getString(key, "");
                if (val != null && !val.isEmpty()) {
                    PrivateCredentials pc = plugin.getPrivateCredentials();
                    // When the PrivateCredentials service exists, each raw value goes through its
                    // resolve call and the result replaces the raw value. Only a non-empty result
                    // is stored.
                    if (pc != null) val = pc.resolve(val, val);
                    if (!val.isEmpty()) peerHmacSecrets.put(key, val);
                }
            }
        }

        // Auto-generate a stable node ID if not set
        if (nodeId == null || nodeId.isEmpty()) {
            // A random UUID is saved back to config at once, so the id stays the same across
            // restarts. Self-loop guards in sendDirectHeartbeat, parsePeer, upsertDirectPeer and
            // the ingest hooks compare against it.
            nodeId = UUID.randomUUID().toString();
            cfg.set("network.node-id", nodeId);
            plugin.saveConfig();
        }

        // Auto-generate network key if enabled but missing
        if (enabled && (networkKey == null || networkKey.isEmpty())) {
            // A key is generated only when networking is enabled. It is saved as a credential and
            // printed so the admin can copy it to other nodes, which must send the same key.
            networkKey = UUID.randomUUID().toString();
            plugin.setCredential("network.key", networkKey);
            plugin.getLogger().info("[Network] Generated a new network key:");
            plugin.getLogger().info("[Network]   " + networkKey);
            plugin.getLogger().info("[Network] Paste this key into network.key on any other");
            plugin.getLogger().info("[Network] NovaSyncPlugin nodes you want to link to this one.");
        }
    }

    // ── Public API ────────────────────────────────────────────

    public String rotateKey() {
        // Replaces the key with a fresh random UUID and persists it, then returns it so the caller
        // can show it to the admin.
        networkKey = UUID.randomUUID().toString();
        plugin.setCredential("network.key", networkKey);
        // After this the broadcast methods see no peers until a later heartbeat response
        // repopulates the map with nodes that accept the new key.
        peers.clear(); // all peers will reject us now; force re-discovery
        plugin.getLogger().warning("[Network] Key rotated. Peers must update their network.key to match.");
        return networkKey;
    }

    /**
     * Persists the flag and saves config before starting or stopping. A key is generated first if
     * enabling without one, so start() does not reject the request.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        plugin.getConfig().set("network.enabled", enabled);
        plugin.saveConfig();
        // Same key generation as loadConfig, without the paste instructions in the log.
        if (enabled && (networkKey == null || networkKey.isEmpty())) {
            networkKey = UUID.randomUUID().toString();
            plugin.setCredential("network.key", networkKey);
            plugin.getLogger().info("[Network] Generated a new network key:");
            plugin.getLogger().info("[Network]   " + networkKey);
        }
        // start() returns early when the heartbeat timer is already set, so enabling twice
        // schedules nothing extra. stop() only cancels timers; the peers map, caches and any UPnP
        // mapping stay as they are.
        if (enabled) start(); else stop();
    }

    /**
     * The new region goes into the next heartbeat payload and into every publish payload built
     * afterwards, since those read the field each time.
     */
    public void setRegion(String region) {
        this.region = region;
        plugin.getConfig().set("network.region", region);
        plugin.saveConfig();
    }

    /**
     * The URL is used as a prefix: paths such as "/heartbeat" or "/chat" are appended to it as
     * written. An empty or blank value switches every hub path off.
     */
    public void setHubUrl(String url) {
        this.hubUrl = url;
        plugin.getConfig().set("network.hub-url", url);
        plugin.saveConfig();
    }

    /**
     * Checks run in this order: enabled, then key present, then not already running. Only after
     * all three pass are the heartbeat, snapshot push, geo detection and optional UPnP started.
     */
    public void start() {
        if (!enabled) {
            plugin.getLogger().info("[Network] Disabled. Enable with /network enable or dashboard toggle.");
            return;
        }
        if (networkKey == null || networkKey.isEmpty()) {
            plugin.getLogger().warning("[Network] Cannot start — no network key configured.");
            return;
        }
        // Because both timers are created together below, this single check also stops the
        // snapshot timer from being scheduled twice. The heartbeat first fires after 100 ticks (5
        // s) and then every 400 ticks.
        if (heartbeatTaskId != -1) return; // already running

        // Heartbeat timer (every 20s); the HTTP work itself is done async
        heartbeatTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin,
                this::heartbeat, 100L, HEARTBEAT_INTERVAL_TICKS);
        plugin.getLogger().info("[Network] Heartbeat started (every 20s) → " + hubUrl);

        // P2P master-snapshot push task. Interval comes from
        // network.master-snapshot-interval-seconds (default 10, min 5).
        int snapshotIntervalSec = Math.max(5,
                plugin.getConfig().getInt("network.master-snapshot-interval-seconds", 10));
        // Example: a configured 3 is raised to max(5, 3) = 5 s, which is 100 ticks; the default 10
        // s becomes 200 ticks. The first push waits 200 ticks after start.
        long snapshotIntervalTicks = (long) snapshotIntervalSec * 20L;
        snapshotPushTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(
                plugin, this::pushMasterSnapshotToPeers, 200L, snapshotIntervalTicks);
        plugin.getLogger().info("[Network] P2P master-snapshot push every " + snapshotIntervalSec + "s");

        // Detect geo-coverage once (non-blocking).
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::detectGeoCountries);

        // UPnP auto-port-forward (on by default). Runs async because
        // discovery and port mapping can take a while on a slow router.
        if (plugin.getConfig().getBoolean("network.upnp.enabled", true)) {
            // Runs once per start() call, off the main thread, and keeps the helper in the upnp
            // field for cleanupUpnp.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::tryUpnpPortForward);
        }
    }

    /**
     * Maps three ports: the game port, the API/dashboard port and the voice HTTPS port. -1 is
     * passed for voice when voice.https.enabled is false.
     */
    private void tryUpnpPortForward() {
        try {
            int gamePort = Bukkit.getPort();
            // Dashboard shares port with api — voice HTTPS defaults to apiPort+1
            int dashPort = plugin.getConfig().getInt("api.port", 8585);
            // Example: api.port 8585 with voice.https.port unset and voice HTTPS enabled gives
            // 8586; with voice.https.enabled false the value is -1.
            int voiceHttpsPort = plugin.getConfig().getBoolean("voice.https.enabled", true)
                    ? plugin.getConfig().getInt("voice.https.port", dashPort + 1) : -1;
            // Assigned before discoverAndMap runs, so cleanupUpnp has an instance to call even
            // when mapping reports failure or throws.
            upnp = new UpnpPortForward(plugin);
            boolean ok = upnp.discoverAndMap(gamePort, dashPort, voiceHttpsPort);
            // If UPnP mapped AND the external IP is not behind CGNAT, use it
            // as the public-host when the user hasn't explicitly set one.
            if (ok && upnp.getExternalIp() != null && !upnp.isCgnat()) {
                String configHost = plugin.getConfig().getString("network.public-host", "");
                // Only an empty public-host is filled in; an explicit setting always wins. The
                // value is set in the in-memory config without saveConfig, and heartbeat() reads
                // network.public-host on every cycle, so later heartbeats advertise it.
                if (configHost == null || configHost.isEmpty()) {
                    plugin.getLogger().info("[UPnP] Auto-using external IP " + upnp.getExternalIp()
                            + " as public-host. Set network.public-host in config to override.");
                    plugin.getConfig().set("network.public-host", upnp.getExternalIp());
                }
            }
        } catch (Throwable t) {
            // Failures are logged only at FINE level, so on default logging a router without UPnP
            // produces no output.
            plugin.getLogger().fine("[UPnP] discovery skipped: " + t.getMessage());
        }
    }

    /** Drops the UPnP mapping, if one was made. */
    public void cleanupUpnp() {
        // Null when UPnP was disabled or start() never reached it; then there is nothing to
        // remove.
        if (upnp != null) {
            try { upnp.cleanup(); } catch (Throwable ignored) {}
        }
    }

    // ── Master snapshot push ────────────────────────────

    private int snapshotPushTaskId = -1;

    /**
     * Runs on the main thread because the snapshot is built from dashboard state. Only the HTTP
     * posting moves to an async task. The cross-server kill switch and a missing dashboard handler
     * both skip the cycle.
     */
    private void pushMasterSnapshotToPeers() {
        if (!plugin.isCrossServerEnabled()) return;
        DashboardHandler dh = plugin.getDashboardHandler();
        if (dh == null) return;

        String snapshot;
        try { snapshot = dh.buildMasterSnapshot(); }
        catch (Throwable t) {
            plugin.getLogger().warning("[Network] master-snapshot build failed: " + t.getMessage());
            return;
        }
        // A null snapshot or one shorter than two characters is not sent; "{}" (length 2) is still
        // posted.
        if (snapshot == null || snapshot.length() < 2) return;

        // Target URLs — union of direct peer URLs and the dashboards
        // advertised in the live peers cache. Dedup after stripping
        // trailing slash & /dashboard.
        Set<String> targets = new HashSet<>();
        for (String url : directPeerUrls) {
            if (url != null && !url.isEmpty()) targets.add(stripTrailing(url));
        }
        for (Peer p : peers.values()) {
            if (p.dashboard != null && !p.dashboard.isEmpty()) {
                targets.add(stripTrailing(p.dashboard));
            }
        }
        if (targets.isEmpty()) return;

        // The key is captured here on the main thread, so one batch uses a single key even if
        // rotateKey runs while it is being sent.
        final String localKey = networkKey;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Targets are posted one after another in a single async task. A slow peer delays the
            // rest by up to its 5 s connect plus 8 s read timeout.
            for (String base : targets) postSnapshotToPeer(base, snapshot, localKey);
        });
    }

    private static String stripTrailing(String url) {
        String u = url.trim();
        if (u.endsWith("/dashboard")) u = u.substring(0, u.length() - "/dashboard".length());
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /**
     * Skips a blank target or key. Errors are swallowed because the next scheduled push resends a
     * fresh snapshot anyway.
     */
    private void postSnapshotToPeer(String base, String snapshot, String key) {
        if (base == null || base.isEmpty() || key == null || key.isEmpty()) return;
        // Skip self
        try {
            int port = plugin.getConfig().getInt("api.port", 8585);
            String localPort = ":" + port;
            if (base.endsWith(localPort) && (base.contains("localhost") || base.contains("127.0.0.1"))) {
                return;
            }
        } catch (Throwable ignored) {}

        HttpURLConnection conn = null;
        try {
            URL url = URI.create(base + "/api/peer/master-snapshot").toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Content-Type", "application/json");
            // The receiving node checks this header against its own network key, so a node whose
            // key differs gets rejected pushes.
            conn.setRequestProperty("X-Network-Key", key);
            conn.setRequestProperty("User-Agent", "NovaSyncPlugin-MasterSnapshot/1.0");
            conn.setDoOutput(true);
            try (var os = conn.getOutputStream()) {
                os.write(snapshot.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // 200 and 204 are both treated as success. Any other status is logged only when the
            // top-level debug flag is true.
            if (code != 200 && code != 204 && plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().info("[Network] master-snapshot push to " + base + " → HTTP " + code);
            }
        } catch (Exception ignored) {
            // silent — next tick retries
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Runs once per start() on an async thread. A configured override short-circuits everything;
     * otherwise one HTTP lookup sets cachedGeoCountries and may generate a region tag.
     */
    private void detectGeoCountries() {
        try {
            // 1) Manual override — if set in config, skip auto-detect entirely.
            //    Supports comma-separated ISO-2 codes, e.g. "IT" or "IT,DE".
            String configOverride = plugin.getConfig().getString("network.geo-coverage", "");
            if (configOverride != null && !configOverride.isEmpty()) {
                plugin.getLogger().info("[Network] Geo coverage from config: " + configOverride);
                // The override is stored exactly as written, without uppercasing or validation,
                // and heartbeat() sends it as given.
                cachedGeoCountries = configOverride;
                return;
            }

            // 2) Auto-detect via ip-api.com; only the country code is kept.
            HttpURLConnection conn = (HttpURLConnection) URI
                    .create("http://ip-api.com/json/?fields=status,countryCode")
                    .toURL().openConnection();
            CertPinHelper.apply(conn);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", "NovaSyncPlugin-Network/1.0");
            // getResponseCode sends the GET. On a non-200 answer the cached value stays empty, so
            // heartbeats send an empty geoCountries field.
            int code = conn.getResponseCode();
            if (code != 200) {
                plugin.getLogger().info("[Network] Geo auto-detect failed (HTTP " + code + ") — node will not be a geo routing target until network.geo-coverage is set in config");
                conn.disconnect();
                return;
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) body.append(line);
            }
            conn.disconnect();
            // Only the countryCode field is read from the response; its status field is ignored.
            String cc = extractString(body.toString(), "countryCode");
            if (cc != null && !cc.isEmpty()) {
                // The code is uppercased for the payload, for example "it" becomes "IT"; the
                // region tag built below uses the lowercase form.
                cachedGeoCountries = cc.toUpperCase();
                plugin.getLogger().info("[Network] Geo coverage auto-detected: " + cachedGeoCountries + " (override via network.geo-coverage in config.yml)");

                // Auto-generate default region tag if the region is empty/auto.
                // Format: <country-2-letter>-<node-id-prefix> so the tag is stable
                // across restarts. A region set explicitly is never touched.
                String currentRegion = plugin.getConfig().getString("network.region", "auto");
                // This reads the saved config, not the field, so a region set through setRegion
                // before detection finishes is kept.
                if (currentRegion == null || currentRegion.isEmpty() || "auto".equals(currentRegion)) {
                    // Example: node id "abcdef12-…" and code "IT" give shortId "abcdef" and region
                    // "it-abcdef". A node id shorter than six characters gives "it-node".
                    String shortId = (nodeId != null && nodeId.length() >= 6) ? nodeId.substring(0, 6) : "node";
                    String autoRegion = cc.toLowerCase() + "-" + shortId;
                    this.region = autoRegion;
                    plugin.getConfig().set("network.region", autoRegion);
                    plugin.saveConfig();
                    plugin.getLogger().info("[Network] Auto-generated region tag: " + autoRegion + " (change via /nova join-network <key> <region> or dashboard Network tab)");
                }
            }
        } catch (Exception e) {
            plugin.getLogger().info("[Network] Geo auto-detect failed: " + e.getMessage());
        }
    }

    /**
     * Cancels both timers and resets their ids to -1 so start() can schedule them again. Geo
     * detection and UPnP are one-shot tasks and are not touched.
     */
    public void stop() {
        if (heartbeatTaskId != -1) {
            Bukkit.getScheduler().cancelTask(heartbeatTaskId);
            heartbeatTaskId = -1;
            plugin.getLogger().info("[Network] Heartbeat stopped.");
        }
        if (snapshotPushTaskId != -1) {
            Bukkit.getScheduler().cancelTask(snapshotPushTaskId);
            snapshotPushTaskId = -1;
            plugin.getLogger().info("[Network] P2P snapshot push stopped.");
        }
    }

    /**
     * Cancel every cross-server network task (heartbeat + master-snapshot push).
     * Already-cancelled tasks are no-ops; safe to call repeatedly.
     *
     * @return number of tasks actually cancelled (0..2)
     */
    public int stopCrossServerTasks() {
        // Does the same cancellation as stop() without logging, and counts how many timers were
        // live. Example: only the heartbeat running gives 1; called again right after, it gives 0.
        int count = 0;
        if (heartbeatTaskId != -1) {
            Bukkit.getScheduler().cancelTask(heartbeatTaskId);
            heartbeatTaskId = -1;
            count++;
        }
        if (snapshotPushTaskId != -1) {
            Bukkit.getScheduler().cancelTask(snapshotPushTaskId);
            snapshotPushTaskId = -1;
            count++;
        }
        return count;
    }

    /**
     * Re-create the cross-server tasks. Idempotent — already-running
     * tasks are left alone. Requires `enabled` (network.enabled in config) +
     * networkKey to be configured.
     *
     * @return number of tasks actually started
     */
    public int startCrossServerTasks() {
        // Restarts only the two timers. It uses shorter first delays than start() (20 and 40 ticks
        // instead of 100 and 200) and does not rerun geo detection or UPnP. Returns 0 when
        // networking is disabled or there is no key.
        if (!enabled || networkKey == null || networkKey.isEmpty()) return 0;
        int count = 0;
        if (heartbeatTaskId == -1) {
            heartbeatTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(
                    plugin, this::heartbeat, 20L, HEARTBEAT_INTERVAL_TICKS);
            count++;
        }
        if (snapshotPushTaskId == -1) {
            // The same interval rule as start(): at least 5 s, so a configured 2 still gives 100
            // ticks.
            int sec = Math.max(5, plugin.getConfig().getInt("network.master-snapshot-interval-seconds", 10));
            snapshotPushTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(
                    plugin, this::pushMasterSnapshotToPeers, 40L, (long) sec * 20L);
            count++;
        }
        return count;
    }

    // ── Heartbeat (outgoing) ──────────────────────────────────

    private void heartbeat() {
        // Cross-server kill-switch: skip the entire heartbeat, no sample to
        // remote peers, no peer-table refresh.
        if (!plugin.isCrossServerEnabled()) return;
        // Runs on the main thread because it reads players, worlds and config. Everything needed
        // is turned into one immutable payload string before any async task is scheduled, so the
        // senders never touch Bukkit state.
        double tps;
        // Index 0 of the server's getTPS() array is used. If the call is unavailable or throws,
        // the payload reports a nominal 20.0.
        try { tps = Bukkit.getServer().getTPS()[0]; } catch (Throwable e) { tps = 20.0; }

        int online = Bukkit.getOnlinePlayers().size();
        int max = Bukkit.getMaxPlayers();

        // Determine public address — prefer explicit config, fall back to Bukkit IP, then localhost
        String publicHost = plugin.getConfig().getString("network.public-host", "");
        if (publicHost == null || publicHost.isEmpty()) {
            String bukkitIp = Bukkit.getIp();
            if (bukkitIp != null && !bukkitIp.isEmpty() && !bukkitIp.equals("0.0.0.0")) {
                publicHost = bukkitIp;
            } else {
                publicHost = "localhost";
            }
        }
        String address   = publicHost + ":" + Bukkit.getPort();
        // Always plain http with a "/dashboard" suffix. Receivers strip that suffix
        // (stripTrailing, sendDirectHeartbeat, discoverPeersFromSeed) before adding API paths.
        String dashboard = "http://" + publicHost + ":" + dashboardPort + "/dashboard";

        // Online player list as comma-separated names (fake ghosts excluded)
        StringBuilder playersCsv = new StringBuilder();
        // Builds a comma-separated list with no spaces; for example two real players and one ghost
        // give "Alex,Steve".
        boolean firstPlayer = true;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (isFakeHumanGhost(p)) continue;
            if (!firstPlayer) playersCsv.append(",");
            playersCsv.append(p.getName());
            firstPlayer = false;
        }
        String players = playersCsv.toString();

        // Level metadata — primary world (first loaded)
        String levelName = "";
        String levelSeed = "";
        long   levelTime = 0L;
        String weather   = "clear";
        try {
            var worlds = Bukkit.getWorlds();
            if (!worlds.isEmpty()) {
                // Only the first entry of Bukkit.getWorlds() is reported. Thunder is checked
                // before storm, so a world with both flags set reports "thunder".
                World primary = worlds.get(0);
                levelName = primary.getName();
                levelSeed = String.valueOf(primary.getSeed());
                // getFullTime is the world's total tick count, not the 0–24000 time of day, so
                // peers can compare absolute world age.
                levelTime = primary.getFullTime();
                if (primary.isThundering()) weather = "thunder";
                else if (primary.hasStorm()) weather = "rain";
                else weather = "clear";
            }
        } catch (Throwable ignored) {}

        // Config override takes precedence; otherwise send the auto-detected value.
        String geoCountries = plugin.getConfig().getString("network.geo-coverage", "");
        if (geoCountries == null) geoCountries = "";
        // Example: config "IT,DE" is sent as "IT,DE"; config empty and auto-detected "IT" sends
        // "IT"; both empty sends "".
        if (geoCountries.isEmpty()) geoCountries = cachedGeoCountries;

        // System fingerprint — plugin version, MC version, OS, memory — so
        // peers can compare nodes.
        String pluginVersion = plugin.getDescription().getVersion();
        String mcVersion = Bukkit.getBukkitVersion();
        String osInfo = System.getProperty("os.name", "") + " " + System.getProperty("os.version", "");
        if (osInfo.trim().isEmpty()) osInfo = "?";
        // Integer division truncates to whole MiB. Example: a 4294967296-byte max heap is
        // 4294967296 / 1048576 = 4096.
        long memoryMaxMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        // Used is committed heap minus its free part, so heap the JVM has not yet reserved is not
        // counted.
        long memoryUsedMb = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024);

        // Platform split — counted after the ghost-filter.
        int javaPlayers = 0, bedrockPlayers = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (isFakeHumanGhost(p)) continue;
            // Ghosts are skipped first, so javaPlayers plus bedrockPlayers equals the number of
            // names in the players list.
            if (PlatformDetect.isBedrock(p)) bedrockPlayers++;
            else javaPlayers++;
        }
        // Nova count is not tracked here; always sent as 0.
        int novaCount = 0;
        // License validity — surfaced to peers.
        boolean licensed = false;
        // Reports false when there is no license manager or when the check throws.
        try { licensed = plugin.getLicenseManager() != null && plugin.getLicenseManager().isValid(); }
        catch (Throwable ignored) {}

        final double fTps = tps;
        final int fOnline = online;
        final int fMax = max;
        final String fAddress = address;
        final String fDashboard = dashboard;
        final String fPlayers = players;
        final String fLevelName = levelName;
        final String fLevelSeed = levelSeed;
        final String fGeoCountries = geoCountries;
        final long fLevelTime = levelTime;
        final String fWeather = weather;
        // Hand-built JSON: strings go through StringEscape.json and numbers are written bare. tps
        // uses Locale.ROOT, so 19.987 becomes "19.99" and never "19,99" on a server with a
        // comma-decimal locale. lastAdminOverrideAt is read from a static field on
        // TimeWeatherSync.
        final String payload = "{"
                + "\"nodeId\":\"" + StringEscape.json(nodeId) + "\","
                + "\"region\":\"" + StringEscape.json(region) + "\","
                + "\"online\":" + fOnline + ","
                + "\"maxPlayers\":" + fMax + ","
                + "\"tps\":" + String.format(Locale.ROOT, "%.2f", fTps) + ","
                + "\"address\":\"" + StringEscape.json(fAddress) + "\","
                + "\"dashboard\":\"" + StringEscape.json(fDashboard) + "\","
                + "\"players\":\"" + StringEscape.json(fPlayers) + "\","
                + "\"levelName\":\"" + StringEscape.json(fLevelName) + "\","
                + "\"levelSeed\":\"" + StringEscape.json(fLevelSeed) + "\","
                + "\"geoCountries\":\"" + StringEscape.json(fGeoCountries) + "\","
                + "\"levelTime\":" + fLevelTime + ","
                + "\"weather\":\"" + StringEscape.json(fWeather) + "\","
                + "\"lastAdminOverrideAt\":" + TimeWeatherSync.lastLocalOverrideAt + ","
                + "\"pluginVersion\":\"" + StringEscape.json(pluginVersion) + "\","
                + "\"mcVersion\":\"" + StringEscape.json(mcVersion) + "\","
                + "\"os\":\"" + StringEscape.json(osInfo) + "\","
                + "\"memoryMaxMb\":" + memoryMaxMb + ","
                + "\"memoryUsedMb\":" + memoryUsedMb + ","
                + "\"javaPlayers\":" + javaPlayers + ","
                + "\"bedrockPlayers\":" + bedrockPlayers + ","
                + "\"novaCount\":" + novaCount + ","
                + "\"licensed\":" + licensed
                + "}";

        // ── Send heartbeat to all direct P2P peers (HTTP transport) ──
        // Loop peer URLs and POST the same payload. Failures are silent —
        // peers may be offline, that's fine, we'll retry in 20 s.
        List<String> peerUrlsSnapshot = new ArrayList<>(directPeerUrls);
        // The list is copied on the main thread, so the async loop sees a fixed set even if
        // setDirectPeerUrls swaps the list meanwhile.
        if (!peerUrlsSnapshot.isEmpty()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                for (String base : peerUrlsSnapshot) {
                    // Peers are contacted one after another in a single async task; each
                    // unreachable one costs up to 5 s connect plus 5 s read before the next is
                    // tried.
                    sendDirectHeartbeat(base, payload);
                }
            });
        }

        // ── Heartbeat to hub (if configured) ──
        // If no hub URL is set, we are in P2P-only mode — skip hub I/O entirely.
        boolean hasHub = hubUrl != null && !hubUrl.trim().isEmpty();
        // In P2P-only mode the status code is reset to 0 each cycle and the attempt time is
        // updated. Peers come only from direct heartbeat responses, which the async tasks above
        // merge later.
        if (!hasHub) {
            lastHeartbeatCode = 0;
            lastHeartbeatAt = System.currentTimeMillis();
            // The flag is set before scheduling, so later heartbeats do not queue a second check.
            // checkAutoBootstrap clears it again when no peer reports a usable level yet.
            if (!bootstrapEvaluated && !peers.isEmpty()) {
                bootstrapEvaluated = true;
                Bukkit.getScheduler().runTask(plugin, this::checkAutoBootstrap);
            }
            return;
        }

        // The hub exchange runs off the main thread. The status code and time are recorded when
        // the response arrives, not when the heartbeat fired.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            HttpURLConnection conn = null;
            try {
                URL url = URI.create(hubUrl + "/heartbeat").toURL();
                conn = (HttpURLConnection) url.openConnection();
                CertPinHelper.apply(conn);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(HEARTBEAT_TIMEOUT_MS);
                conn.setReadTimeout(HEARTBEAT_TIMEOUT_MS);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-Network-Key", networkKey);
                conn.setRequestProperty("User-Agent", "NovaSyncPlugin-Network/1.0");
                conn.setDoOutput(true);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload.getBytes(StandardCharsets.UTF_8));
                }

                int code = conn.getResponseCode();
                // The code is recorded before the body is read, so /nova status reflects the HTTP
                // answer even if reading the body fails afterwards.
                lastHeartbeatCode = code;
                lastHeartbeatAt = System.currentTimeMillis();
                if (code == 200) {
                    // Parse peer list from response
                    StringBuilder body = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = br.readLine()) != null) body.append(line);
                    }
                    // The hub is expected to answer with a "peers" array in the same shape
                    // buildDirectPeerResponse produces.
                    updatePeersFromResponse(body.toString());

                    // After we have peer data, run first-join auto-bootstrap check on the main thread
                    if (!bootstrapEvaluated && !peers.isEmpty()) {
                        bootstrapEvaluated = true;
                        Bukkit.getScheduler().runTask(plugin, this::checkAutoBootstrap);
                    }
                } else if (code == 404 || code == 501) {
                    // Hub not reachable at standard endpoint.
                    if (lastHeartbeatAt / 60_000 % 20 == 0) { // log only in one minute out of every 20
                        plugin.getLogger().info("[Network] Hub not reachable (HTTP " + code
                                + "). Running as standalone node.");
                    }
                }
            } catch (Exception e) {
                // Covers timeouts, refused connections and malformed URLs. isHealthy() then
                // reports false until a 200 arrives.
                lastHeartbeatCode = -1;
                lastHeartbeatAt = System.currentTimeMillis();
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * POST heartbeat directly to another NovaSyncPlugin node. On 200 the peer's
     * known-peers list is parsed and merged into the local peers cache.
     * Unreachable peers are silently ignored — the next 20-s heartbeat retries.
     */
    private void sendDirectHeartbeat(String base, String payload) {
        // Runs on the async heartbeat task. The payload is already built, so this method only does
        // HTTP and merges the reply into the peers map.
        if (base == null || base.isEmpty()) return;
        // Normalise: remove trailing slash and any /dashboard suffix
        String b = base.trim();
        if (b.endsWith("/dashboard")) b = b.substring(0, b.length() - "/dashboard".length());
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        // Self-loop guard: skip a URL that contains our own node id
        if (b.contains(nodeId)) return;

        HttpURLConnection conn = null;
        try {
            URL url = URI.create(b + "/api/peer/heartbeat").toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-Network-Key", networkKey);
            conn.setRequestProperty("User-Agent", "NovaSyncPlugin-Network/P2P");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // A 200 reply carries that peer's peer list (self first, see buildDirectPeerResponse).
            // Merging it lets this node learn about nodes it was never configured with.
            if (code == 200) {
                StringBuilder body = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) body.append(line);
                }
                updatePeersFromResponse(body.toString());
                // A successful direct exchange records 200 as the last heartbeat result, the same
                // way a hub reply would.
                lastHeartbeatCode = 200;
                lastHeartbeatAt = System.currentTimeMillis();
            } else if (System.currentTimeMillis() / 60_000 % 5 == 0) {
                // Log non-200 only in one minute out of every 5 to avoid flooding
                plugin.getLogger().info("[Network/P2P] Direct heartbeat to " + b + " returned HTTP " + code);
            }
        } catch (Exception ignored) {
            // Peer unreachable — will retry in next cycle
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Returns a copy, so callers can edit it freely; changes take effect only through
     * setDirectPeerUrls.
     */
    public List<String> getDirectPeerUrls() {
        return new ArrayList<>(directPeerUrls);
    }

    /**
     * Stores a copy for the heartbeat loops and writes the caller's list to config, then saves.
     * urls must not be null, because the ArrayList copy constructor throws on null.
     */
    public void setDirectPeerUrls(List<String> urls) {
        this.directPeerUrls = new ArrayList<>(urls);
        plugin.getConfig().set("network.peers", urls);
        plugin.saveConfig();
    }

    /**
     * On-demand peer discovery. Hits the remote seed's
     * `/api/peer/discovery` endpoint and merges the dashboard URL of every
     * peer it returns into the direct peer list (persisted to config).
     *
     * <p>Returns the number of NEW dashboard URLs added to direct peers.
     * Already-known URLs are skipped silently.
     */
    public int discoverPeersFromSeed(String seedUrl) {
        // Blocks the calling thread for up to 5 s connect and 5 s read. Any failure returns 0; a
        // thrown exception is also logged as a warning.
        if (seedUrl == null || seedUrl.isBlank()) return 0;
        String base = seedUrl.trim();
        if (!base.startsWith("http://") && !base.startsWith("https://")) base = "http://" + base;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        if (base.endsWith("/dashboard")) base = base.substring(0, base.length() - 10);

        HttpURLConnection conn = null;
        try {
            URL url = URI.create(base + "/api/peer/discovery").toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("X-Network-Key", networkKey);
            // Any non-200 reply, including a rejected key, returns 0 without a log line.
            if (conn.getResponseCode() != 200) return 0;

            StringBuilder body = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) body.append(line);
            }

            // Naive parse — walks the braces to get individual JSON objects
            // and pulls the `dashboard` field out of each.
            // The stored URLs in the form the discovered ones take: no trailing '/' or "/dashboard".
            Set<String> currentSet = new HashSet<>();
            for (String u : directPeerUrls) currentSet.add(u.replaceAll("/+$", "").replaceAll("/dashboard$", ""));
            // Putting the seed in the known set stops it from being counted as new when it lists
            // itself. It also means the seed is saved into the direct list whenever at least one
            // new peer is found.
            currentSet.add(base);
            int added = 0;
            String json = body.toString();
            int i = 0;
            while (i < json.length()) {
                // Each pass finds the next '{' and walks forward counting depth until it returns
                // to zero. Nested objects stay inside their parent's slice instead of being split
                // out.
                int open = json.indexOf('{', i);
                if (open < 0) break;
                int depth = 0;
                int end;
                for (end = open; end < json.length(); end++) {
                    char ch = json.charAt(end);
                    if (ch == '{') depth++;
                    else if (ch == '}') {
                        depth--;
                        // end is moved past the closing brace so the substring includes it. If the
                        // braces never balance, the loop runs to the end and the rest of the body
                        // becomes the last object.
                        if (depth == 0) { end++; break; }
                    }
                }
                String obj = json.substring(open, end);
                i = end;
                String dash = extractString(obj, "dashboard");
                // Entries with no dashboard URL cannot be contacted, so they are skipped.
                if (dash == null || dash.isBlank()) continue;
                if (dash.endsWith("/dashboard")) dash = dash.substring(0, dash.length() - 10);
                // Skip our own entry (loop guard)
                String peerNode = extractString(obj, "nodeId");
                // An entry carrying this node's own id is skipped, so the node never adds itself
                // as a peer.
                if (peerNode != null && peerNode.equals(nodeId)) continue;
                // Set.add returns false for a URL already present, so only new URLs are counted.
                if (currentSet.add(dash)) added++;
            }
            if (added > 0) {
                // The saved order follows HashSet iteration, not the order of the previous list.
                List<String> merged = new ArrayList<>(currentSet);
                setDirectPeerUrls(merged);
                plugin.getLogger().info("[Network] Discovered " + added + " new peer(s) from seed " + base);
            }
            return added;
        } catch (Exception ex) {
            plugin.getLogger().warning("[Network] Peer discovery from " + base + " failed: " + ex.getMessage());
            return 0;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Upserts a peer's metadata from a direct heartbeat payload into the
     * local cache with a fresh lastSeen.
     */
    public boolean upsertDirectPeer(String payloadJson) {
        // Called with a peer's inbound heartbeat body. Returns false for a missing id, this node's
        // own id, or any parse error. Otherwise it stores the peer as ONLINE with lastSeen set to
        // local receive time.
        try {
            String nid = extractString(payloadJson, "nodeId");
            if (nid == null || nid.isEmpty() || nid.equals(nodeId)) return false;
            Peer peer = new Peer(
                    nid,
                    extractStringOr(payloadJson, "region", "?"),
                    extractInt(payloadJson, "online"),
                    extractInt(payloadJson, "maxPlayers"),
                    extractDouble(payloadJson, "tps"),
                    extractStringOr(payloadJson, "address", ""),
                    extractStringOr(payloadJson, "dashboard", ""),
                    System.currentTimeMillis(),
                    "ONLINE",
                    extractStringOr(payloadJson, "players", ""),
                    extractStringOr(payloadJson, "levelName", ""),
                    extractStringOr(payloadJson, "levelSeed", ""),
                    extractStringOr(payloadJson, "geoCountries", ""),
                    extractLong(payloadJson, "levelTime"),
                    extractStringOr(payloadJson, "weather", "clear"),
                    extractLong(payloadJson, "lastAdminOverrideAt")
            );
            // Map.put returns the previous entry, which alertPeerChange needs to detect a
            // transition. The role resync in notifyPeerCameOnline is triggered only from
            // updatePeersFromResponse, not here.
            alertPeerChange(peers.put(nid, peer), peer);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Build a `/api/peer/heartbeat` response for a caller currently in direct-peer mode.
     * Contains self + every cached peer as a JSON array, so the caller can discover the
     * rest of the mesh transitively.
     */
    public String buildDirectPeerResponse(String callerNodeId) {
        // Same fake-ghost filter as heartbeat() so peers see the same numbers.
        int online = 0;
        // Ghosts are left out of both the count and the name list, so this self entry agrees with
        // the players field.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!isFakeHumanGhost(p)) online++;
        }
        int max = Bukkit.getMaxPlayers();
        double tps = 20.0;
        try { tps = Bukkit.getServer().getTPS()[0]; } catch (Throwable ignored) {}

        // Player names + primary world metadata — same as heartbeat().
        StringBuilder playersCsv = new StringBuilder();
        boolean firstP = true;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (isFakeHumanGhost(p)) continue;
            if (!firstP) playersCsv.append(",");
            playersCsv.append(p.getName());
            firstP = false;
        }
        String levelName = "";
        String levelSeed = "";
        long   levelTime = 0L;
        String weather   = "clear";
        try {
            var worlds = Bukkit.getWorlds();
            if (!worlds.isEmpty()) {
                World primary = worlds.get(0);
                levelName = primary.getName();
                levelSeed = String.valueOf(primary.getSeed());
                levelTime = primary.getFullTime();
                if (primary.isThundering()) weather = "thunder";
                else if (primary.hasStorm()) weather = "rain";
                else weather = "clear";
            }
        } catch (Throwable ignored) {}

        String publicHost = plugin.getConfig().getString("network.public-host", "");
        if (publicHost == null || publicHost.isEmpty()) {
            String bukkitIp = Bukkit.getIp();
            if (bukkitIp != null && !bukkitIp.isEmpty() && !bukkitIp.equals("0.0.0.0")) publicHost = bukkitIp;
            else publicHost = "localhost";
        }
        String localAddress = publicHost + ":" + Bukkit.getPort();
        String localDashboard = "http://" + publicHost + ":" + dashboardPort + "/dashboard";

        // Reply shape: {"peers":[self, other peers…]}. The caller merges it through
        // updatePeersFromResponse. Self comes first and is stamped with the current time as
        // lastSeen.
        StringBuilder out = new StringBuilder("{\"peers\":[");
        // Self
        out.append("{\"nodeId\":\"").append(StringEscape.json(nodeId)).append("\",")
           .append("\"region\":\"").append(StringEscape.json(region)).append("\",")
           .append("\"online\":").append(online).append(",")
           .append("\"maxPlayers\":").append(max).append(",")
           .append("\"tps\":").append(String.format(Locale.ROOT, "%.2f", tps)).append(",")
           .append("\"address\":\"").append(StringEscape.json(localAddress)).append("\",")
           .append("\"dashboard\":\"").append(StringEscape.json(localDashboard)).append("\",")
           .append("\"lastSeen\":").append(System.currentTimeMillis()).append(",")
           .append("\"status\":\"ONLINE\",")
           .append("\"players\":\"").append(StringEscape.json(playersCsv.toString())).append("\",")
           .append("\"levelName\":\"").append(StringEscape.json(levelName)).append("\",")
           .append("\"levelSeed\":\"").append(StringEscape.json(levelSeed)).append("\",")
           .append("\"geoCountries\":\"").append(StringEscape.json(cachedGeoCountries != null ? cachedGeoCountries : "")).append("\",")
           .append("\"levelTime\":").append(levelTime).append(",")
           .append("\"weather\":\"").append(StringEscape.json(weather)).append("\",")
           .append("\"lastAdminOverrideAt\":").append(TimeWeatherSync.lastLocalOverrideAt)
           .append("}");
        // Other peers — skip the caller (they know themselves)
        for (Peer p : peers.values()) {
            // The caller's own entry is left out, because it would be discarded on arrival anyway
            // and echoing it back adds nothing.
            if (callerNodeId != null && callerNodeId.equals(p.nodeId)) continue;
            // Cached peers are copied as stored. tps is appended as a plain double, for example
            // 19.5, not in the two-decimal form used for self. The entry has no
            // lastAdminOverrideAt field, so a receiver parses 0 for these peers.
            out.append(",{\"nodeId\":\"").append(StringEscape.json(p.nodeId)).append("\",")
               .append("\"region\":\"").append(StringEscape.json(p.region)).append("\",")
               .append("\"online\":").append(p.online).append(",")
               .append("\"maxPlayers\":").append(p.maxPlayers).append(",")
               .append("\"tps\":").append(p.tps).append(",")
               .append("\"address\":\"").append(StringEscape.json(p.address)).append("\",")
               .append("\"dashboard\":\"").append(StringEscape.json(p.dashboard)).append("\",")
               .append("\"lastSeen\":").append(p.lastSeen).append(",")
               .append("\"status\":\"").append(StringEscape.json(p.status)).append("\",")
               .append("\"players\":\"").append(StringEscape.json(p.players != null ? p.players : "")).append("\",")
               .append("\"levelName\":\"").append(StringEscape.json(p.levelName != null ? p.levelName : "")).append("\",")
               .append("\"levelSeed\":\"").append(StringEscape.json(p.levelSeed != null ? p.levelSeed : "")).append("\",")
               .append("\"geoCountries\":\"").append(StringEscape.json(p.geoCountries != null ? p.geoCountries : "")).append("\",")
               .append("\"levelTime\":").append(p.levelTime).append(",")
               .append("\"weather\":\"").append(StringEscape.json(p.weather != null ? p.weather : "")).append("\"")
               .append("}");
        }
        // Closes the array and the wrapper object; with no cached peers the reply holds only the
        // self entry.
        out.append("]}");
        return out.toString();
    }

    /**
     * Called from async heartbeat tasks. It only adds or replaces entries; removal happens solely
     * through getPeers() eviction or rotateKey().
     */
    private void updatePeersFromResponse(String json) {
        // Very lightweight JSON parse — finds the "peers" array and each object
        // We avoid external deps (Gson/Jackson) to keep the plugin dependency-free
        int peersIdx = json.indexOf("\"peers\"");
        // A body without a "peers" key leaves the map unchanged.
        if (peersIdx < 0) return;
        int arrStart = json.indexOf('[', peersIdx);
        // The array is taken to end at the first ']' after '[', so peer objects are expected to
        // contain no ']' characters in any value.
        int arrEnd   = json.indexOf(']', arrStart);
        if (arrStart < 0 || arrEnd < 0) return;

        String arr = json.substring(arrStart + 1, arrEnd);
        // Walk braces to get individual objects
        int depth = 0;
        int objStart = 0;
        for (int i = 0; i < arr.length(); i++) {
            char c = arr.charAt(i);
            // objStart is set only at depth 0, so each top-level object is cut out whole,
            // including any nested objects.
            if (c == '{') { if (depth == 0) objStart = i; depth++; }
            else if (c == '}') {
                depth--;
                if (depth == 0) {
                    String obj = arr.substring(objStart, i + 1);
                    Peer peer = parsePeer(obj);
                    if (peer != null) {
                        // Detect offline → online transitions so we can react
                        // (trigger a role resync for this peer).
                        Peer prev = peers.put(peer.nodeId, peer);
                        // Example: no previous entry and status "ONLINE" gives true; previous
                        // "OFFLINE" and new "online" gives true (case-insensitive); ONLINE
                        // followed by ONLINE gives false.
                        boolean becameOnline = "ONLINE".equalsIgnoreCase(peer.status)
                                && (prev == null || !"ONLINE".equalsIgnoreCase(prev.status));
                        if (becameOnline) {
                            notifyPeerCameOnline(peer);
                        }
                        // The notifier check runs after the resync trigger, and for every merged
                        // peer, not just for transitions.
                        alertPeerChange(prev, peer);
                    }
                }
            }
        }
    }

    /**
     * Called when a peer transitions from offline (or first-seen) to ONLINE.
     * Triggers a bulk role broadcast for active assignments so the peer
     * picks up any role that was assigned while it was unreachable.
     *
     * <p>Debounced per-peer: fires at most once every 30 s.
     */
    private final Map<String, Long> peerOnlineDebounce = new ConcurrentHashMap<>();

    /** Peers getPeers evicted as unseen for 3 minutes, until they are seen again. */
    private final Set<String> evictedPeers = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Alerts a peer going offline or coming back: its status leaving or reaching ONLINE, or an evicted peer seen again. */
    private void alertPeerChange(Peer prev, Peer peer) {
        // Both flags use the same case-insensitive ONLINE test as updatePeersFromResponse.
        boolean online = "ONLINE".equalsIgnoreCase(peer.status);
        boolean wasOnline = prev != null && "ONLINE".equalsIgnoreCase(prev.status);
        // back needs an online status, a lastSeen within 3 minutes and the id in evictedPeers. The
        // && chain reaches remove() only when the first two hold, and remove() clears the mark, so
        // one return is reported once. Example: a peer evicted by getPeers() is reported ONLINE
        // again with lastSeen 10 s old, so it is removed from the set and back is true.
        boolean back = online && System.currentTimeMillis() - peer.lastSeen <= 3 * 60_000L && evictedPeers.remove(peer.nodeId);
        WhatsAppNotifier wa = plugin.getWhatsApp();
        // The evicted mark has already been cleared at this point, so a missing notifier loses
        // that return rather than postponing it.
        if (wa == null) return;
        // ONLINE to non-ONLINE alerts offline. Non-ONLINE to ONLINE with a previous entry, or a
        // return after eviction, alerts reconnect. A peer seen for the first time raises no alert.
        if (wasOnline && !online) wa.onPeerOffline(peer.region);
        else if (back || (prev != null && !wasOnline && online)) wa.onPeerReconnected(peer.region);
    }

    /**
     * Called from async heartbeat tasks. The debounce map is concurrent, and the role work is
     * moved onto the main thread below.
     */
    private void notifyPeerCameOnline(Peer peer) {
        if (!plugin.isCrossServerEnabled()) return;
        long now = System.currentTimeMillis();
        Long last = peerOnlineDebounce.get(peer.nodeId);
        // Example: online at t=0 fires; online again at t=20 s is skipped because 20_000 < 30_000;
        // online again at t=31 s fires and resets the timer.
        if (last != null && now - last < 30_000L) return;
        peerOnlineDebounce.put(peer.nodeId, now);

        plugin.getLogger().info("[Network] Peer " + peer.nodeId + " (" + peer.region
                + ") came online — triggering bulk role resync");
        // Fire on the main thread so RoleManager touches Bukkit APIs safely
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // A missing RoleManager skips the resync silently. Exceptions from it are logged
                // and do not reach the scheduler.
                RoleManager rm = plugin.getRoleManager();
                if (rm != null) rm.bulkBroadcastActiveRoles();
            } catch (Throwable t) {
                plugin.getLogger().warning("[Network] peer-up role resync failed: " + t.getMessage());
            }
        });
    }

    /**
     * Turns one object from a peer list into a Peer. It returns null for a missing nodeId or for
     * this node itself; the caller then skips the object.
     */
    private Peer parsePeer(String obj) {
        try {
            String nid = extractString(obj, "nodeId");
            if (nid == null || nid.equals(nodeId)) return null; // skip self
            // lastSeen is the sender's value, and a missing field parses as 0. getPeers() never
            // evicts an entry whose lastSeen is 0 or below. A missing status defaults to ONLINE.
            return new Peer(
                    nid,
                    extractStringOr(obj, "region", "?"),
                    extractInt(obj,    "online"),
                    extractInt(obj,    "maxPlayers"),
                    extractDouble(obj, "tps"),
                    extractStringOr(obj, "address", ""),
                    extractStringOr(obj, "dashboard", ""),
                    extractLong(obj,   "lastSeen"),
                    extractStringOr(obj, "status", "ONLINE"),
                    extractStringOr(obj, "players", ""),
                    extractStringOr(obj, "levelName", ""),
                    extractStringOr(obj, "levelSeed", ""),
                    extractStringOr(obj, "geoCountries", ""),
                    extractLong(obj,   "levelTime"),
                    extractStringOr(obj, "weather", "clear"),
                    extractLong(obj,   "lastAdminOverrideAt")
            );
        } catch (Exception e) {
            return null;
        }
    }

    // Minimal JSON field extractors (no external dependency)
    private static String extractString(String json, String key) {
        // Matches the first place the quoted key appears anywhere in the text, including nested
        // objects, so callers pass one object at a time when the same key can appear more than
        // once.
        String needle = "\"" + key + "\"";
        int k = json.indexOf(needle);
        if (k < 0) return null;
        int colon = json.indexOf(':', k + needle.length());
        if (colon < 0) return null;
        // The value must be a quoted string; it starts at the first quote after the colon.
        int q = json.indexOf('"', colon + 1);
        if (q < 0) return null;
        // The value ends at the first quote that no backslash escapes.
        int end = q + 1;
        while (end < json.length() && json.charAt(end) != '"') end += json.charAt(end) == '\\' ? 2 : 1;
        // An unterminated string returns null. The raw range between the quotes goes to
        // StringEscape.unescape. Example: for "a":"x\"y" the scan steps over the backslash pair
        // and stops at the final quote, so the range is x\"y.
        if (end >= json.length()) return null;
        return StringEscape.unescape(json, q + 1, end);
    }

    private static String extractStringOr(String json, String key, String def) {
        String v = extractString(json, key);
        return v != null ? v : def;
    }

    /**
     * These three wrappers return 0 when the field is missing or does not parse, so a bad number
     * never aborts building a record.
     */
    private static int extractInt(String json, String key) {
        try { return Integer.parseInt(extractNumber(json, key)); } catch (Exception e) { return 0; }
    }

    private static long extractLong(String json, String key) {
        try { return Long.parseLong(extractNumber(json, key)); } catch (Exception e) { return 0L; }
    }

    private static double extractDouble(String json, String key) {
        try { return Double.parseDouble(extractNumber(json, key)); } catch (Exception e) { return 0.0; }
    }

    /**
     * Missing key or colon gives "0". Otherwise leading spaces and quotes are skipped, so both
     * "levelTime":6000 and "levelTime":"6000" yield "6000". The scan then takes digits, '-' and
     * '.' only; a value that starts with anything else gives "" and the callers turn that into 0.
     */
    private static String extractNumber(String json, String key) {
        String needle = "\"" + key + "\"";
        int k = json.indexOf(needle);
        if (k < 0) return "0";
        int colon = json.indexOf(':', k + needle.length());
        if (colon < 0) return "0";
        int start = colon + 1;
        while (start < json.length() && (json.charAt(start) == ' ' || json.charAt(start) == '"')) start++;
        int end = start;
        while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '-' || json.charAt(end) == '.')) end++;
        return json.substring(start, end);
    }

    // ── Getters ───────────────────────────────────────────────

    public boolean isEnabled() { return enabled; }
    public String getNetworkKey() { return networkKey; }
    public String getRegion() { return region; }

    /** Whether peer-plugin HMAC validation is enforced. */
    public boolean isPeerHmacEnabled() { return peerHmacEnabled; }
    public long getPeerHmacMaxSkewMs() { return peerHmacMaxSkewMs; }

    /** The local plugin's own shared secret. Empty when none is configured. */
    public String getLocalPeerSecret() { return localPeerSecret; }

    /** Look up the shared secret registered for a specific peer. Null when
     *  unknown or when the id is null/empty. */
    public String getPeerHmacSecret(String peerNodeId) {
        // Lookups use the raw config key under peer-secrets, so callers must pass the id exactly
        // as written there.
        if (peerNodeId == null || peerNodeId.isEmpty()) return null;
        return peerHmacSecrets.get(peerNodeId);
    }

    /** Marks a peer host as already warned for legacy fallback. Returns true
     *  the first time this peer triggers a warn — callers should log only on
     *  the first encounter so we don't spam on every command. */
    public boolean markFallbackWarned(String peerNodeIdOrHost) {
        // Null or empty input returns false, so callers never log for it. Set.add returns true
        // only the first time a value is seen after a reload.
        if (peerNodeIdOrHost == null || peerNodeIdOrHost.isEmpty()) return false;
        return fallbackWarnedPeers.add(peerNodeIdOrHost);
    }

    /** Re-read the peer-hmac config block. */
    public void reloadPeerHmacFromConfig() {
        // Repeats the peer-hmac part of loadConfig so secrets can change without reconstructing
        // the manager. Node id, key and peer URLs are not reread.
        FileConfiguration cfg = plugin.getConfig();
        peerHmacEnabled = cfg.getBoolean("network.peer-hmac.enabled", false);
        peerHmacMaxSkewMs = cfg.getLong("network.peer-hmac.max-skew-ms", 300_000L);
        localPeerSecret = plugin.getCredential("network.peer-hmac.local-secret", "");
        peerHmacSecrets.clear();
        fallbackWarnedPeers.clear();
        ConfigurationSection sec = cfg.getConfigurationSection("network.peer-hmac.peer-secrets");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                String val = sec.getString(key, "");
                if (val != null && !val.isEmpty()) {
                    PrivateCredentials pc = plugin.getPrivateCredentials();
                    if (pc != null) val = pc.resolve(val, val);
                    if (!val.isEmpty()) peerHmacSecrets.put(key, val);
                }
            }
        }
        // Only whether a local secret exists and how many peer secrets loaded are logged; the
        // secret values are never printed.
        plugin.getLogger().info("[PeerHMAC] reloaded — enabled=" + peerHmacEnabled
                + " localSecret=" + (localPeerSecret.isEmpty() ? "(none)" : "(set)")
                + " peerSecrets=" + peerHmacSecrets.size());
    }
    public String getHubUrl() { return hubUrl; }
    public String getNodeId() { return nodeId; }
    public int getLastHeartbeatCode() { return lastHeartbeatCode; }
    public long getLastHeartbeatAt() { return lastHeartbeatAt; }

    /**
     * Fire-and-forget HTTP POST to `{hubUrl}{path}` with the network key header.
     * Runs asynchronously; silently drops on error.
     */
    public void hubPostAsync(String path, String payload) {
        // Hub only. Unlike postAsync, it does not also send the payload to live peers. Statuses of
        // 400 and above are logged as warnings; connection failures are not logged.
        if (hubUrl == null || hubUrl.trim().isEmpty()) return;
        if (networkKey == null || networkKey.isEmpty()) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            HttpURLConnection conn = null;
            try {
                URL url = URI.create(hubUrl + path).toURL();
                conn = (HttpURLConnection) url.openConnection();
                CertPinHelper.apply(conn);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-Network-Key", networkKey);
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload.getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                if (code >= 400) {
                    plugin.getLogger().warning("[Hub] POST " + path + " → HTTP " + code);
                }
            } catch (Exception e) {
                // Silent — hub being offline must not block CLI use
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Fire-and-forget HTTP DELETE to `{hubUrl}{path}`. No body — the path
     * carries the resource ID.
     */
    public void hubDeleteAsync(String path) {
        // Hub only, with no body and no Content-Type. Statuses of 400 and above are logged,
        // exceptions are dropped.
        if (hubUrl == null || hubUrl.trim().isEmpty()) return;
        if (networkKey == null || networkKey.isEmpty()) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            HttpURLConnection conn = null;
            try {
                URL url = URI.create(hubUrl + path).toURL();
                conn = (HttpURLConnection) url.openConnection();
                CertPinHelper.apply(conn);
                conn.setRequestMethod("DELETE");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("X-Network-Key", networkKey);
                int code = conn.getResponseCode();
                if (code >= 400) {
                    plugin.getLogger().warning("[Hub] DELETE " + path + " → HTTP " + code);
                }
            } catch (Exception e) {
                // Silent — hub being offline must not block CLI use
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Synchronous GET to `{hubUrl}{path}`. Returns null on any failure.
     * This MUST be called off the main thread because it blocks on HTTP I/O.
     */
    public String hubGetSync(String path) {
        // Returns null when there is no hub or key, on any non-200 status, and on any exception.
        // Bodies are read line by line and joined without separators, as in every reader in this
        // class, so line breaks are lost.
        if (hubUrl == null || hubUrl.trim().isEmpty()) return null;
        if (networkKey == null || networkKey.isEmpty()) return null;
        HttpURLConnection conn = null;
        try {
            URL url = URI.create(hubUrl + path).toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("X-Network-Key", networkKey);
            int code = conn.getResponseCode();
            if (code != 200) return null;
            StringBuilder body = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) body.append(line);
            }
            return body.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Every broadcast goes through this method, so stale peers are evicted lazily each time
     * something is published, not on a timer.
     */
    public List<Peer> getPeers() {
        // Evict peers not seen in the last 3 minutes
        long now = System.currentTimeMillis();
        // removeIf on the map's values view deletes entries from the shared map itself, not from a
        // copy.
        peers.values().removeIf(p -> {
            // Example: now − lastSeen = 180_000 keeps the peer (the check is <=); 180_001 evicts
            // it. lastSeen 0 or below is always kept. On eviction the id goes into evictedPeers,
            // and an offline alert fires only the first time and only if the peer was still
            // ONLINE, because leaving ONLINE was already alerted in alertPeerChange.
            if (p.lastSeen <= 0 || now - p.lastSeen <= 3 * 60_000L) return false;
            // Alerted once until seen again; a status already off ONLINE was alerted when it left.
            if (evictedPeers.add(p.nodeId) && "ONLINE".equalsIgnoreCase(p.status) && plugin.getWhatsApp() != null) plugin.getWhatsApp().onPeerOffline(p.region);
            return true;
        });
        // Returns a copy, so callers can iterate while heartbeat tasks keep changing the map.
        return new ArrayList<>(peers.values());
    }

    // ── First-join auto-bootstrap ─────────────────
    //
    // When a fresh node joins the network and its local world (name + seed)
    // differs from the world a peer reports, rewrite server.properties to
    // match and restart. Evaluated once, the first time we see at least one
    // peer.
    //
    // Only fires if:
    //  - no marker file from a previous run exists
    //  - network.auto-bootstrap.enabled is true
    //  - the local node has no player session history
    private void checkAutoBootstrap() {
        // Runs on the main thread (scheduled with runTask) because it reads worlds and may shut
        // the server down. Any exception is logged as severe and leaves the world unchanged unless
        // the properties file was already rewritten.
        try {
            // A relative path, resolved against the process working directory. Its existence alone
            // stops every later check.
            Path marker = Paths.get(".nova-network-bootstrapped");
            if (Files.exists(marker)) return;  // already ran once
            // Defaults to true, so a node gets this behaviour unless the setting is explicitly
            // false.
            if (!plugin.getConfig().getBoolean("network.auto-bootstrap.enabled", true)) {
                plugin.getLogger().info("[Network] Auto-bootstrap disabled via config (network.auto-bootstrap.enabled: false)");
                return;
            }
            if (Bukkit.getWorlds().isEmpty()) return;
            World localWorld = Bukkit.getWorlds().get(0);
            String localName = localWorld.getName();
            String localSeed = String.valueOf(localWorld.getSeed());

            // Pick the first peer that reports a (name, seed) pair.
            Peer chosen = null;
            for (Peer p : peers.values()) {
                if (p.levelName == null || p.levelName.isEmpty()) continue;
                if (p.levelSeed == null || p.levelSeed.isEmpty()) continue;
                if ("?".equals(p.levelName)) continue;
                // Peers whose seed is not a long or whose name could escape a folder or break a
                // properties line are passed over, and the next peer in map order is tried.
                if (!isValidLevelProperties(p.levelName, p.levelSeed)) continue;
                chosen = p;
                break;
            }
            if (chosen == null) {
                // No peers reporting a level yet — try a later heartbeat
                bootstrapEvaluated = false;
                return;
            }

            // Already aligned to the network world → mark done, nothing to do.
            if (localName.equals(chosen.levelName) && localSeed.equals(chosen.levelSeed)) {
                plugin.getLogger().info("[Network] Auto-bootstrap: world already matches network ("
                        + chosen.levelName + " / " + chosen.levelSeed + ") — marker written");
                // Writing the marker on a match ends all future checks, even if peers later report
                // a different world.
                Files.writeString(marker, "aligned at " + System.currentTimeMillis() + "\n");
                return;
            }

            // Only bootstrap a genuinely new node. If this node already has player
            // session history, never silently switch its world.
            DatabaseManager db = plugin.getDatabaseManager();
            // The session-history check runs only when both a DatabaseManager and a connection are
            // available. With either missing, the code goes straight on to the rewrite.
            if (db != null) {
                Connection conn = db.getConnection();
                if (conn != null) {
                    // Locks the shared JDBC connection object, so this query is serialised with
                    // any other code that synchronises on the same connection.
                    synchronized (conn) {
                        try (Statement stmt = conn.createStatement();
                             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM player_sessions")) {
                            // Any row in player_sessions counts as history. The marker written
                            // next ends future checks, so the node is never switched later.
                            if (rs.next() && rs.getInt(1) > 0) {
                                plugin.getLogger().warning("[Network] Auto-bootstrap SKIPPED — local world"
                                        + " has player session history (" + rs.getInt(1) + " sessions)."
                                        + " This node already has player work. Manual regen via dashboard"
                                        + " if you really want to wipe.");
                                Files.writeString(marker, "skipped (player history) at "
                                        + System.currentTimeMillis() + "\n");
                                return;
                            }
                        } catch (SQLException e) {
                            // query failed — history unknown, do not bootstrap
                            plugin.getLogger().warning("[Network] Auto-bootstrap SKIPPED — could not read"
                                    + " player session history: " + e.getMessage());
                            // No marker is written and bootstrapEvaluated stays true, so this run
                            // does not retry; the next server start evaluates again.
                            return;
                        }
                    }
                }
            }

            plugin.getLogger().warning("[Network] !! AUTO-BOOTSTRAP — local world (" + localName + " seed="
                    + localSeed + ") differs from network (" + chosen.levelName + " seed=" + chosen.levelSeed + ")");
            plugin.getLogger().warning("[Network] !! Brand-new node, no player history — rewriting"
                    + " server.properties to match the network and restarting in 10s");

            // Rewrite server.properties line by line
            Path props = Paths.get("server.properties");
            // The whole file is read, edited in memory and written back. Every line other than
            // level-seed and level-name is kept unchanged and in order.
            List<String> lines = Files.readAllLines(props, StandardCharsets.UTF_8);
            List<String> out = new ArrayList<>(lines.size());
            boolean sawSeed = false, sawName = false;
            for (String line : lines) {
                // Example: "level-name=world" becomes "level-name=" plus the peer's name, and
                // "level-seed=" becomes "level-seed=" plus the peer's seed. Matching is by line
                // prefix, so a commented-out "#level-seed=" is left untouched.
                if (line.startsWith("level-seed=")) { out.add("level-seed=" + chosen.levelSeed); sawSeed = true; }
                else if (line.startsWith("level-name=")) { out.add("level-name=" + chosen.levelName); sawName = true; }
                else out.add(line);
            }
            // Keys missing from the file are appended at the end, so the rewritten file always
            // sets both.
            if (!sawSeed) out.add("level-seed=" + chosen.levelSeed);
            if (!sawName) out.add("level-name=" + chosen.levelName);
            // Files.write with no options creates or truncates the file, so the old contents are
            // fully replaced.
            Files.write(props, out, StandardCharsets.UTF_8);

            // Write the marker BEFORE shutdown so even a restart-failure won't loop
            Files.writeString(marker, "auto-bootstrapped to "
                    + chosen.levelName + " seed=" + chosen.levelSeed
                    + " at " + System.currentTimeMillis() + "\n");

            // The broadcast is best effort. The later Bukkit.shutdown stops the server; whether it
            // comes back up depends on how the server process is launched.
            try {
                Bukkit.broadcast(Component.text(
                        "[Nova] Joining the network world... server will restart in 10s",
                        NamedTextColor.GOLD));
            } catch (Throwable ignored) {}

            // 10 seconds ≈ 200 ticks
            Bukkit.getScheduler().runTaskLater(plugin, Bukkit::shutdown, 200L);
        } catch (Exception e) {
            plugin.getLogger().severe("[Network] Auto-bootstrap failed: " + e.getMessage());
        }
    }

    /** A level name must be a single folder name on one line; the seed must be a number. */
    private static boolean isValidLevelProperties(String levelName, String levelSeed) {
        // Example: seed "-12345" passes; "12a" fails parseLong. Name "world_nether" passes; "../x"
        // fails on '/'; "." and ".." fail.
        try {
            Long.parseLong(levelSeed.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        // These two names refer to the current or parent folder, so they are rejected even though
        // they contain no separators.
        if (".".equals(levelName) || "..".equals(levelName)) return false;
        for (int i = 0; i < levelName.length(); i++) {
            char c = levelName.charAt(i);
            // Everything below 0x20 (including \n, \r and \t), DEL, both slash kinds and the
            // Unicode line and paragraph separators is rejected. A value containing any of them
            // could break the one-line properties entry or point outside the server folder.
            if (c < 0x20 || c == 0x7f || c == '\\' || c == '/'
                    || c == '\u0085' || c == '\u2028' || c == '\u2029') return false;
        }
        return true;
    }

    // ── P2P Chat Bridge ────────────────────────────
    //
    // Cross-region global chat. Each node sends new chat lines to its peers
    // (and the hub, if configured); in hub mode it also pulls messages from
    // other nodes periodically using `since` timestamp cursors.

    private volatile long lastChatPullAt = 0;
    /**
     * Each cursor starts at 0, so the first pull asks for everything since 0. It then follows the
     * serverTime the hub returns, which keeps the cursor on the hub's clock rather than this
     * server's.
     */
    private volatile long lastPunishPullAt = 0;
    private volatile long lastBlockPullAt = 0;
    private volatile long lastAdminStatePullAt = 0;
    /**
     * Timer ids for the hub pull loops; -1 means not scheduled. Each start method checks its own
     * id to avoid duplicates.
     */
    private int chatPullTaskId = -1;
    private int blockEventPullTaskId = -1;
    private int positionPushPullTaskId = -1;
    private int adminStateTaskId = -1;

    // Stored consumers so ingestDirect* hooks (called when a peer pushes to
    // us via /api/peer/*) dispatch to the same Bukkit-thread callback as the
    // hub-pull path. Set by startPullTask, startBlockEventPullTask and
    // startAdminStateTask.
    private volatile Consumer<ChatMessage> storedChatConsumer;
    /**
     * Written by the start methods and read by async ingest calls, hence volatile. A null consumer
     * makes the matching ingest hook drop events.
     */
    private volatile Consumer<Punishment> storedPunishConsumer;
    private volatile Consumer<BlockEventMessage> storedBlockConsumer;
    private volatile Consumer<AdminStateMessage> storedAdminConsumer;

    // Session-scoped dedup. Key shape:
    //   chat:  "chat|<fromNode>|<player>|<messageHash>"
    //   punish:"punish|<fromNode>|<action>|<target>|<reasonHash>"
    //   block: "block|<fromNode>|<world>|<x>,<y>,<z>|<action>|<dataHash>"
    //   admin: "admin|<fromNode>|<kind>|<action>|<name>|<value>"
    // LinkedHashMap keeps insertion order so we get FIFO eviction via
    // removeEldestEntry. Bounded at 600 entries; entries older than 60 s
    // are purged on every dedup check.
    //
    // A `break` at some coords drops the `place` keys at the same coords,
    // see invalidatePlaceKeysAt.
    private final LinkedHashMap<String, Long> recentlyDispatched =
            new LinkedHashMap<String, Long>(600) {
                // Runs after every put, so the map never holds more than 600 keys; the oldest
                // inserted key goes first.
                @Override protected boolean removeEldestEntry(Map.Entry<String, Long> e) {
                    return size() > 600;
                }
            };

    /** Returns true if this dedup key was already dispatched in the recent
     *  session window. Atomic: any racing thread that lands here second
     *  returns true and the caller drops the message. */
    private boolean alreadyDispatched(String key) {
        // The full map is scanned on every call, so expiry runs exactly when checked. A hit does
        // not refresh the stored time, so the 60 s window counts from the first dispatch. Example:
        // key stored at t=0, same key at t=30 s returns true; at t=61 s it is purged, stored again
        // and returns false.
        long now = System.currentTimeMillis();
        synchronized (recentlyDispatched) {
            // Purge entries older than 60 s
            java.util.Iterator<Map.Entry<String, Long>> it =
                    recentlyDispatched.entrySet().iterator();
            while (it.hasNext()) {
                if (now - it.next().getValue() > 60_000L) it.remove();
            }
            // The lookup and insert happen under one lock, so two threads delivering the same
            // event at once get false and true, never false twice.
            if (recentlyDispatched.containsKey(key)) return true;
            recentlyDispatched.put(key, now);
            return false;
        }
    }

    /** Drops every `place` dedup key at these coords, so that a later place
     *  at the same spot after a break is not swallowed as a duplicate. */
    private void invalidatePlaceKeysAt(String world, int x, int y, int z) {
        // Keys look like "block|node|world|x,y,z|place|hash", so this substring picks out place
        // keys at exactly these coordinates from any source node. Example: a break at world
        // 1,64,-3 removes "block|n1|world|1,64,-3|place|1a2b".
        String coord = "|" + world + "|" + x + "," + y + "," + z + "|place|";
        synchronized (recentlyDispatched) {
            recentlyDispatched.keySet().removeIf(k ->
                    k.startsWith("block|") && k.contains(coord));
        }
    }

    /** Drops every `break` dedup key at these coords, so that a later break
     *  at the same spot after a place is not swallowed as a duplicate. */
    private void invalidateBreakKeysAt(String world, int x, int y, int z) {
        // The mirror of invalidatePlaceKeysAt, called when a place arrives, so a later break at
        // the same spot is not dropped.
        String coord = "|" + world + "|" + x + "," + y + "," + z + "|break|";
        synchronized (recentlyDispatched) {
            recentlyDispatched.keySet().removeIf(k ->
                    k.startsWith("block|") && k.contains(coord));
        }
    }

    /**
     * The time field is set to local receive time on the direct path and to the hub's value on the
     * pull path.
     */
    public record BlockEventMessage(String fromNode, String world, int x, int y, int z,
                                     String action, String material, String player, String data, long time) {}
    /**
     * Publish a chat message to the network; the platform is derived from
     * the player name via PlatformDetect.
     */
    public void publishChat(String player, String playerUuid, String message, String channel) {
        // The platform label is inferred from the name only; callers that already know the
        // platform use the five-argument form.
        publishChat(player, playerUuid, message, channel,
                PlatformDetect.platformLabel(player));
    }

    /**
     * Publish a chat message to the network with explicit platform tag.
     * Sent directly to every live peer, and also through postAsync when a
     * hub is configured.
     */
    public void publishChat(String player, String playerUuid, String message, String channel, String platform) {
        // A null channel becomes "global" and a null platform "java". The cross-server switch,
        // enabled flag and key must all pass before anything is sent.
        if (!plugin.isCrossServerEnabled()) return;
        if (!enabled || networkKey == null || networkKey.isEmpty()) return;
        String payload = "{"
                + "\"fromNode\":\"" + StringEscape.json(nodeId) + "\","
                + "\"fromRegion\":\"" + StringEscape.json(region) + "\","
                + "\"player\":\"" + StringEscape.json(player) + "\","
                + "\"playerUuid\":\"" + StringEscape.json(playerUuid != null ? playerUuid : "") + "\","
                + "\"message\":\"" + StringEscape.json(message) + "\","
                + "\"channel\":\"" + StringEscape.json(channel != null ? channel : "global") + "\","
                + "\"platform\":\"" + StringEscape.json(platform != null ? platform : "java") + "\""
                + "}";
        // Direct send to live peers at /api/peer/chat. With a hub set, postAsync below sends the
        // same payload to /api/peer/chat again before posting to the hub, and ingestDirectChat's
        // dedup key drops the second copy.
        try {
            List<Peer> peerList = getPeers();
            if (!peerList.isEmpty()) {
                PeerClient.broadcastPost(peerList, networkKey, "/api/peer/chat", payload);
            }
        } catch (Throwable t) {
            plugin.getLogger().fine("[Network] P2P chat broadcast failed: " + t.getMessage());
        }
        // Without a hub this branch is skipped, so in P2P-only mode the chat is sent once.
        if (hubUrl != null && !hubUrl.trim().isEmpty()) {
            postAsync("/chat", payload);
        }
    }

    /** Overload for callers without a playerUuid. */
    public void publishChat(String player, String message, String channel) {
        publishChat(player, null, message, channel);
    }

    /**
     * Session events go only through postAsync: to live peers at /api/peer/session and, with a
     * hub, to {hubUrl}/session.
     */
    public void publishSession(String event, String uuid, String name, String ipHash, String platform) {
        if (!plugin.isCrossServerEnabled()) return;
        if (!enabled || networkKey == null || networkKey.isEmpty()) return;
        String payload = "{"
                + "\"event\":\"" + StringEscape.json(event) + "\","
                + "\"uuid\":\"" + StringEscape.json(uuid) + "\","
                + "\"name\":\"" + StringEscape.json(name) + "\","
                + "\"ipHash\":\"" + StringEscape.json(ipHash != null ? ipHash : "") + "\","
                + "\"platform\":\"" + StringEscape.json(platform != null ? platform : "java") + "\","
                + "\"nodeId\":\"" + StringEscape.json(nodeId) + "\","
                + "\"region\":\"" + StringEscape.json(region) + "\""
                + "}";
        // ipHash is sent as given, with null replaced by an empty string; this method does not
        // compute any hash.
        postAsync("/session", payload);
    }

    /** Links a Minecraft account to a Nova key on the hub (async POST). */
    public void publishNovaKeyLink(String mcUuid, String mcName, String key) {
        // Hub only, with 3 s timeouts. The method returns silently without a hub, a key, a UUID or
        // a link key.
        if (!enabled || networkKey == null || networkKey.isEmpty()) return;
        if (hubUrl == null || hubUrl.isEmpty()) return;
        if (mcUuid == null || key == null) return;
        String payload = "{"
                + "\"mcUuid\":\"" + StringEscape.json(mcUuid) + "\","
                + "\"mcName\":\"" + StringEscape.json(mcName != null ? mcName : "") + "\","
                + "\"key\":\"" + StringEscape.json(key) + "\""
                + "}";
        String targetUrl = hubUrl + "/api/link-nova-key";
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) URI.create(targetUrl).toURL().openConnection();
                CertPinHelper.apply(conn);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-Network-Key", networkKey);
                conn.setRequestProperty("User-Agent", "NovaSyncPlugin/IdentityLinker");
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload.getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                if (code >= 200 && code < 300) {
                    // Only a prefix of the link key is logged. Example: a 40-character key shows
                    // its first 15 characters and "…"; an 8-character key shows all 8.
                    plugin.getLogger().info("[NovaLink] Linked " + mcName + " (" + mcUuid + ") to key "
                            + key.substring(0, Math.min(key.length(), 15)) + "… → HTTP " + code);
                } else {
                    plugin.getLogger().warning("[NovaLink] Link POST returned HTTP " + code + " for " + mcName);
                }
            } catch (Exception ex) {
                plugin.getLogger().warning("[NovaLink] Link POST failed: " + ex.getClass().getSimpleName()
                        + ": " + ex.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    // ── P2P Punishment Propagation ────────────────────────────────

    public record Punishment(String action, String target, String reason, String duration, String punisher, long time) {}

    /**
     * Publish a cross-node role assignment to all peers (and the hub, if
     * configured). Nothing is sent when uuid or roleName is null.
     */
    public void publishRoleAssignment(UUID uuid, String name, String roleName, String assignedBy) {
        // Needs cross-server on, networking enabled, a key, a UUID and a role name. A missing
        // display name is sent as "" and a missing assigner as "CONSOLE".
        if (!plugin.isCrossServerEnabled()) return;
        if (!enabled || networkKey == null || networkKey.isEmpty()) return;
        // No role → nothing to broadcast.
        if (uuid == null || roleName == null) return;

        String payload = "{"
                + "\"fromNode\":\"" + StringEscape.json(nodeId) + "\","
                + "\"uuid\":\"" + uuid.toString() + "\","
                + "\"name\":\"" + StringEscape.json(name != null ? name : "") + "\","
                + "\"role\":\"" + StringEscape.json(roleName) + "\","
                + "\"assignedBy\":\"" + StringEscape.json(assignedBy != null ? assignedBy : "CONSOLE") + "\""
                + "}";

        // Peers get the payload here at /api/peer/role-assignment. With a hub, postAsync below
        // sends it there once more and then posts to {hubUrl}/role-assignment.
        try {
            List<Peer> peerList = getPeers();
            if (!peerList.isEmpty()) {
                PeerClient.broadcastPost(
                        peerList, networkKey, "/api/peer/role-assignment", payload);
                plugin.getLogger().info("[Roles] Broadcast role '" + roleName + "' for "
                        + (name != null ? name : uuid.toString().substring(0, 8))
                        + " to " + peerList.size() + " peer(s)");
            } else {
                plugin.getLogger().info("[Roles] Role '" + roleName + "' set locally — no peers to broadcast to");
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[Roles] P2P broadcast failed: " + t.getMessage());
        }
        if (hubUrl != null && !hubUrl.trim().isEmpty()) {
            postAsync("/role-assignment", payload);
        }
    }

    /**
     * Publish a role-definition change to all peers.
     * Body = full definition JSON; action defaults to "update".
     */
    public void publishRoleDefinition(String definitionJson, String action) {
        // Peer-only: unlike role assignments, definitions are never posted to the hub.
        if (!plugin.isCrossServerEnabled()) return;
        if (!enabled || networkKey == null || networkKey.isEmpty()) return;
        if (definitionJson == null || definitionJson.isEmpty()) return;

        // definitionJson is embedded raw as the value of "definition", so it must already be valid
        // JSON, typically an object.
        String payload = "{"
                + "\"fromNode\":\"" + StringEscape.json(nodeId) + "\","
                + "\"action\":\"" + StringEscape.json(action != null ? action : "update") + "\","
                + "\"definition\":" + definitionJson
                + "}";

        try {
            List<Peer> peerList = getPeers();
            if (!peerList.isEmpty()) {
                PeerClient.broadcastPost(
                        peerList, networkKey, "/api/peer/role-definition", payload);
                plugin.getLogger().info("[Roles] Broadcast role-definition " + action + " to "
                        + peerList.size() + " peer(s)");
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[Roles] Role-definition broadcast failed: " + t.getMessage());
        }
    }

    /**
     * Synchronously fetch a peer's ban history. Blocks on HTTP — call off
     * the main thread.
     *
     * <p>Returns the raw JSON string or null on any failure.
     */
    public String fetchBanHistoryFromPeer(String peerDashboardUrl, String name, UUID uuid) {
        // Blocks for up to 3 s connect and 3 s read. A null URL, non-200 reply or exception
        // returns null.
        if (peerDashboardUrl == null || peerDashboardUrl.isEmpty()) return null;
        HttpURLConnection conn = null;
        try {
            String base = peerDashboardUrl;
            if (base.endsWith("/dashboard")) base = base.substring(0, base.length() - "/dashboard".length());
            StringBuilder u = new StringBuilder(base).append("/api/peer/ban-history?");
            // Example: name "Steve" with a UUID gives "?name=Steve&uuid=…". A name with a space is
            // form-encoded, so "A B" becomes "A+B". With both null the URL ends in a bare "?".
            if (name != null) u.append("name=").append(URLEncoder.encode(name, "UTF-8"));
            if (uuid != null) {
                if (name != null) u.append('&');
                u.append("uuid=").append(uuid.toString());
            }
            URL url = URI.create(u.toString()).toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestProperty("X-Network-Key", networkKey);
            if (conn.getResponseCode() != 200) return null;
            StringBuilder body = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) body.append(line);
            }
            return body.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Fetch role definitions from a peer's dashboard. Returns the raw JSON
     * string or null on failure.
     */
    public String fetchRoleDefinitionsFromPeer(String peerDashboardUrl) {
        // A null URL throws on endsWith inside the try and so also returns null.
        HttpURLConnection conn = null;
        try {
            String base = peerDashboardUrl;
            if (base.endsWith("/dashboard")) base = base.substring(0, base.length() - "/dashboard".length());
            URL url = URI.create(base + "/api/peer/role-definitions").toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("X-Network-Key", networkKey);
            if (conn.getResponseCode() != 200) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Fetch ban history from the hub. Returns the raw JSON string or null on
     * failure. Synchronous — call off-main-thread.
     */
    public String fetchBanHistory(String name, UUID uuid) {
        // Hub ban lookup. There is no hub-URL check here: an empty hub produces a relative URL,
        // toURL throws, and the catch returns null.
        if (!enabled || networkKey == null || networkKey.isEmpty()) return null;
        HttpURLConnection conn = null;
        try {
            String q = "?";
            // Example: name "Alex" without a UUID gives "?name=Alex&", with a trailing '&'.
            if (name != null && !name.isEmpty()) q += "name=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&";
            if (uuid != null) q += "uuid=" + uuid.toString();
            // hubUrl is used as a plain prefix, as in the other hub helpers.
            URL url = URI.create(hubUrl + "/ban-history" + q).toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("X-Network-Key", networkKey);
            if (conn.getResponseCode() != 200) return null;
            StringBuilder body = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) body.append(line);
            }
            return body.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Sends a payload to every live peer under /api/peer{path}, then (when a
     * hub is configured) POSTs it asynchronously to {hubUrl}{path}.
     */
    private void postAsync(String path, String payload) {
        // The peer fan-out runs on the calling thread through PeerClient.broadcastPost, using
        // getPeers(), so stale peers are evicted first.
        if (networkKey != null && !networkKey.isEmpty()) {
            List<Peer> livePeers = getPeers();
            if (!livePeers.isEmpty()) {
                PeerClient.broadcastPost(livePeers, networkKey, "/api/peer" + path, payload);
            }
        }
        // The hub post happens only when a hub URL is set, even though the peer fan-out above
        // already ran.
        boolean hasHub = hubUrl != null && !hubUrl.trim().isEmpty();
        if (!hasHub) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            HttpURLConnection conn = null;
            try {
                URL url = URI.create(hubUrl + path).toURL();
                conn = (HttpURLConnection) url.openConnection();
                CertPinHelper.apply(conn);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-Network-Key", networkKey);
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload.getBytes(StandardCharsets.UTF_8));
                }
                // getResponseCode is what sends the request and waits for the reply. The status
                // itself is discarded.
                conn.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Publish a punishment action to the network without a target UUID.
     */
    public void publishPunish(String action, String target, String reason, String duration,
                               String punisher) {
        // The target UUID is sent as an empty string by this overload.
        publishPunish(action, target, null, reason, duration, punisher);
    }

    /** Same as {@link #publishPunish(String, String, String, String, String)} but with
     * an explicit targetUuid. Pass null to skip. */
    public void publishPunish(String action, String target, UUID targetUuid,
                               String reason, String duration, String punisher) {
        // A null duration is sent as JSON null and not as an empty string. Bans are recorded
        // locally before anything is sent.
        if (!plugin.isCrossServerEnabled()) return;
        if (!enabled || networkKey == null || networkKey.isEmpty()) return;

        String payload = "{"
                + "\"fromNode\":\"" + StringEscape.json(nodeId) + "\","
                + "\"fromRegion\":\"" + StringEscape.json(region) + "\","
                + "\"action\":\"" + StringEscape.json(action) + "\","
                + "\"target\":\"" + StringEscape.json(target) + "\","
                + "\"targetUuid\":\"" + (targetUuid != null ? targetUuid.toString() : "") + "\","
                + "\"reason\":\"" + StringEscape.json(reason != null ? reason : "") + "\","
                + "\"duration\":" + (duration != null ? "\"" + StringEscape.json(duration) + "\"" : "null") + ","
                + "\"punisher\":\"" + StringEscape.json(punisher != null ? punisher : "admin") + "\""
                + "}";

        // Record bans in the local ban_history.
        if ("ban".equalsIgnoreCase(action)) {
            // Only "ban" (any case) is written to ban history. A database error is swallowed so
            // the broadcast still goes out.
            try {
                DatabaseManager db = plugin.getDatabaseManager();
                if (db != null) {
                    db.recordBanHistory(target,
                            targetUuid == null ? null : targetUuid.toString(),
                            action, reason, duration, punisher, region, nodeId);
                }
            } catch (Throwable ignored) {}
        }

        // Broadcast direct to all known peers via P2P.
        try {
            // This sends to /api/peer/punish. postAsync below fans out to the same path again, so
            // receivers get two copies and ingestDirectPunish's dedup key drops the second.
            List<Peer> peerList = getPeers();
            if (!peerList.isEmpty()) {
                PeerClient.broadcastPost(peerList, networkKey, "/api/peer/punish", payload);
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[Punish] P2P broadcast failed: " + t.getMessage());
        }

        // postAsync runs even without a hub, which is what produces the second peer fan-out.
        postAsync("/punish", payload);
    }

    /**
     * playersJsonArray is embedded raw, so it must be a JSON array; null becomes "[]". The
     * cross-server switch is checked by the scheduled task that calls this, not here.
     */
    public void publishPositions(String playersJsonArray) {
        if (!enabled || networkKey == null || networkKey.isEmpty()) return;
        if (!plugin.getConfig().getBoolean("network.ghost-players.enabled", true)) return;
        String payload = "{"
                + "\"fromNode\":\"" + StringEscape.json(nodeId) + "\","
                + "\"region\":\"" + StringEscape.json(region) + "\","
                + "\"players\":" + (playersJsonArray != null ? playersJsonArray : "[]")
                + "}";
        postAsync("/positions", payload);
    }

    /**
     * Schedules one repeating main-thread loop that runs the caller's push and then an async pull.
     * A second call, or null arguments, does nothing.
     */
    public void startPositionPushPullTask(
            Runnable pushTask,
            Consumer<List<GhostPlayerManager.RemotePlayer>> pullConsumer) {
        // The first call wins. Later calls cannot swap the push task or consumer, because the
        // running loop captured the first ones.
        if (positionPushPullTaskId != -1) return;
        if (pushTask == null || pullConsumer == null) return;
        positionPushPullTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            if (!plugin.isCrossServerEnabled()) return;
            if (!enabled || networkKey == null || networkKey.isEmpty()) return;
            if (!plugin.getConfig().getBoolean("network.ghost-players.enabled", true)) return;
            // Skip when the replication stream is active.
            if (plugin.getReplicationStream() != null) return;
            // Position exchange here is hub-only, and it is also skipped while a replication
            // stream is active.
            if (hubUrl == null || hubUrl.trim().isEmpty()) return;
            try { pushTask.run(); } catch (Throwable t) {
                plugin.getLogger().warning("[Network] position push failed: " + t.getMessage());
            }
            // Starts after 200 ticks and repeats every 10 ticks, so up to two hub GETs per second
            // can be in flight. Each waits up to 5 s connect and 5 s read.
            Bukkit.getScheduler().runTaskAsynchronously(plugin,
                    () -> pullPositions(pullConsumer));
        }, 200L, 10L); // 10 ticks = 500 ms
    }

    /**
     * There is no cursor; the hub is asked for the full current list, with this node's id in the
     * query.
     */
    private void pullPositions(Consumer<List<GhostPlayerManager.RemotePlayer>> consumer) {
        HttpURLConnection conn = null;
        try {
            URL url = URI.create(hubUrl + "/positions?nodeId=" + nodeId).toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("X-Network-Key", networkKey);
            if (conn.getResponseCode() != 200) return;

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            // Parsing happens on the async thread; only the finished list is handed to the main
            // thread.
            List<GhostPlayerManager.RemotePlayer> batch = parsePositionBatch(sb.toString());
            Bukkit.getScheduler().runTask(plugin, () -> {
                try { consumer.accept(batch); } catch (Throwable t) {
                    plugin.getLogger().warning("[Network] position dispatch failed: " + t.getMessage());
                }
            });
        } catch (Exception ignored) {
        } finally { if (conn != null) conn.disconnect(); }
    }

    /** Tiny JSON parser — walks every "players" array and treats each
     *  object in it as one RemotePlayer. */
    private List<GhostPlayerManager.RemotePlayer> parsePositionBatch(String json) {
        // The outer loop handles every "players" key in the body. The bracket counter finds each
        // array's matching ']', so nested arrays inside a player object stay in that object.
        List<GhostPlayerManager.RemotePlayer> out = new ArrayList<>();
        // Find the inner array between "players":[ ... ]
        int idx = 0;
        while (true) {
            int playersKey = json.indexOf("\"players\"", idx);
            if (playersKey < 0) break;
            int arrStart = json.indexOf('[', playersKey);
            if (arrStart < 0) break;
            int depth = 0, arrEnd = -1;
            for (int i = arrStart; i < json.length(); i++) {
                char c = json.charAt(i);
                if (c == '[') depth++;
                else if (c == ']') { depth--; if (depth == 0) { arrEnd = i; break; } }
            }
            if (arrEnd < 0) break;
            String arr = json.substring(arrStart + 1, arrEnd);
            int objDepth = 0, objStart = 0;
            for (int i = 0; i < arr.length(); i++) {
                char c = arr.charAt(i);
                if (c == '{') { if (objDepth == 0) objStart = i; objDepth++; }
                else if (c == '}') {
                    objDepth--;
                    if (objDepth == 0) {
                        String obj = arr.substring(objStart, i + 1);
                        try {
                            String uuidStr = extractStringOr(obj, "uuid", "");
                            String name    = extractStringOr(obj, "name", "");
                            String world   = extractStringOr(obj, "world", "");
                            double x       = extractDouble(obj, "x");
                            double y       = extractDouble(obj, "y");
                            double z       = extractDouble(obj, "z");
                            float yaw      = (float) extractDouble(obj, "yaw");
                            float pitch    = (float) extractDouble(obj, "pitch");
                            // An entry without uuid or name is skipped; an unparseable UUID throws
                            // and is skipped by the catch.
                            if (uuidStr.isEmpty() || name.isEmpty()) continue;
                            UUID uuid = UUID.fromString(uuidStr);
                            out.add(new GhostPlayerManager.RemotePlayer(uuid, name, world, x, y, z, yaw, pitch));
                        } catch (Exception ignore) {}
                    }
                }
            }
            // The next search starts after this array, so the same key is never processed twice.
            idx = arrEnd + 1;
        }
        return out;
    }

    /** Overload without a value; sends an empty value. */
    public void publishAdminState(String kind, String action, UUID uuid, String name) {
        // The value is sent as an empty string.
        publishAdminState(kind, action, uuid, name, "");
    }

    /** Carry full context (value optional). */
    public void publishAdminState(String kind, String action, UUID uuid, String name, String value) {
        // Also gated by network.admin-state-sync.enabled, which defaults to true.
        if (!plugin.isCrossServerEnabled()) return;
        if (!enabled || networkKey == null || networkKey.isEmpty()) return;
        if (!plugin.getConfig().getBoolean("network.admin-state-sync.enabled", true)) return;
        // Never publish whitelist/op events without a UUID.
        if (uuid == null && ("whitelist".equals(kind) || "op".equals(kind))) {
            plugin.getLogger().warning("[NetworkManager] WARN: publishAdminState uuid=null for kind=" + kind + " action=" + action + " name=" + name + ", refusing to publish");
            return;
        }
        // A null uuid is sent as an empty string, which receivers turn into a null UUID (direct
        // path) or skip (hub pull path).
        String payload = "{"
                + "\"fromNode\":\"" + StringEscape.json(nodeId) + "\","
                + "\"kind\":\"" + StringEscape.json(kind) + "\","
                + "\"action\":\"" + StringEscape.json(action) + "\","
                + "\"uuid\":\"" + (uuid != null ? uuid.toString() : "") + "\","
                + "\"name\":\"" + StringEscape.json(name != null ? name : "") + "\","
                + "\"value\":\"" + StringEscape.json(value != null ? value : "") + "\""
                + "}";
        // postAsync fans out to live peers and to the hub, if configured.
        postAsync("/admin-state", payload);
    }

    /**
     * Starts BOTH the local-side admin state diff task AND the network pull task.
     * Runs every 200 ticks (10s) after an initial 20s.
     */
    public void startAdminStateTask(Runnable diffTask,
                                    Consumer<AdminStateMessage> pullConsumer) {
        // The consumer is stored before the duplicate check, so a later call with a new consumer
        // redirects direct ingestion. A loop that is already running keeps the consumer it
        // captured.
        if (pullConsumer != null) storedAdminConsumer = pullConsumer;
        if (adminStateTaskId != -1 || diffTask == null || pullConsumer == null) return;

        // The local diff runs every cycle in both modes; only the hub pull depends on a hub being
        // set.
        adminStateTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            if (!plugin.isCrossServerEnabled()) return;
            if (!enabled || networkKey == null || networkKey.isEmpty()) return;
            if (!plugin.getConfig().getBoolean("network.admin-state-sync.enabled", true)) return;
            try { diffTask.run(); } catch (Throwable t) {
                plugin.getLogger().warning("[Network] admin diff failed: " + t.getMessage());
            }
            // No hub → peer mode, no polling needed (events arrive via
            // ingestDirectAdminState). Hub mode keeps the 10s pull loop.
            if (hubUrl == null || hubUrl.trim().isEmpty()) return;
            // Starts after 400 ticks and repeats every 200 ticks.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> pullAdminState(pullConsumer));
        }, 400L, 200L); // initial 20s, then every 10s
    }

    private void pullAdminState(Consumer<AdminStateMessage> consumer) {
        HttpURLConnection conn = null;
        try {
            // The cursor is sent as since, so the hub returns only events newer than the last
            // serverTime it reported.
            URL url = URI.create(hubUrl + "/admin-state/pull?since=" + lastAdminStatePullAt + "&nodeId=" + nodeId).toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("X-Network-Key", networkKey);
            if (conn.getResponseCode() != 200) return;

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            String body = sb.toString();
            long serverTime = extractLong(body, "serverTime");
            // A missing or zero serverTime leaves the cursor where it was, so the next pull asks
            // for the same range again.
            if (serverTime > 0) lastAdminStatePullAt = serverTime;
            dispatchAdminState(body, consumer);
        } catch (Exception ignored) {
        } finally { if (conn != null) conn.disconnect(); }
    }

    /**
     * Unlike the chat and punish parsers, the array end is the last ']' in the whole body, so
     * events may contain nested arrays. There is no dedup or self filter on this path.
     */
    private void dispatchAdminState(String json, Consumer<AdminStateMessage> consumer) {
        int eventsKey = json.indexOf("\"events\"");
        if (eventsKey < 0) return;
        int arrStart = json.indexOf('[', eventsKey);
        int arrEnd   = json.lastIndexOf(']');
        if (arrStart < 0 || arrEnd <= arrStart) return;
        String arr = json.substring(arrStart + 1, arrEnd);

        int depth = 0, objStart = 0;
        for (int i = 0; i < arr.length(); i++) {
            char c = arr.charAt(i);
            if (c == '{') { if (depth == 0) objStart = i; depth++; }
            else if (c == '}') {
                depth--;
                if (depth == 0) {
                    String obj = arr.substring(objStart, i + 1);
                    try {
                        String uuidStr = extractStringOr(obj, "uuid", "");
                        // Reject events with an empty or all-zero UUID.
                        if (uuidStr.isEmpty() || uuidStr.equals("00000000-0000-0000-0000-000000000000")) {
                            plugin.getLogger().warning("[NetworkManager] skipping admin-state with zero UUID kind=" + extractStringOr(obj, "kind", "?") + " name=" + extractStringOr(obj, "name", "?"));
                            continue;
                        }
                        // A malformed UUID throws here, and the outer catch drops the event
                        // without logging.
                        UUID u = UUID.fromString(uuidStr);
                        AdminStateMessage msg = new AdminStateMessage(
                                extractStringOr(obj, "fromNode", ""),
                                extractStringOr(obj, "kind", ""),
                                extractStringOr(obj, "action", ""),
                                u,
                                extractStringOr(obj, "name", ""),
                                extractStringOr(obj, "value", ""),
                                extractLong(obj, "time")
                        );
                        // Each event gets its own main-thread task, so one failing consumer call
                        // does not stop the rest.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            try { consumer.accept(msg); }
                            catch (Throwable t) { plugin.getLogger().warning("[Network] admin state dispatch failed: " + t.getMessage()); }
                        });
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Needs cross-server on, networking enabled, a key and block-sync enabled; each of the latter
     * two skips is logged below.
     */
    public void publishBlockEvent(String action, String worldName, int x, int y, int z,
                                   String material, String player, String data) {
        if (!plugin.isCrossServerEnabled()) return;
        if (!enabled || networkKey == null || networkKey.isEmpty()) {
            // network.replication.debug defaults to true, so skipped events are logged unless that
            // flag is explicitly false.
            if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                plugin.getLogger().info("[BlockEvent/out] SKIP " + action + " @ " + worldName
                        + " " + x + "," + y + "," + z + " — network disabled / no key");
            }
            return;
        }
        if (!plugin.getConfig().getBoolean("network.block-sync.enabled", true)) {
            // Log each skipped event so a disabled block-sync is visible.
            if (plugin.getConfig().getBoolean("network.replication.debug", true)) {
                plugin.getLogger().info("[BlockEvent/out] SKIP " + action + " @ " + worldName
                        + " " + x + "," + y + "," + z + " — block-sync disabled");
            }
            return;
        }
        String payload = "{"
                + "\"fromNode\":\"" + StringEscape.json(nodeId) + "\","
                + "\"world\":\"" + StringEscape.json(worldName) + "\","
                + "\"x\":" + x + ",\"y\":" + y + ",\"z\":" + z + ","
                + "\"action\":\"" + StringEscape.json(action) + "\","
                + "\"material\":\"" + StringEscape.json(material != null ? material : "") + "\","
                + "\"player\":\"" + StringEscape.json(player != null ? player : "") + "\","
                + "\"data\":\"" + StringEscape.json(data != null ? data : "") + "\""
                + "}";
        // getPeers() here is used for the log count, and calling it also evicts stale peers.
        int peerCount = getPeers().size();
        plugin.getLogger().info("[BlockEvent/out] " + action + " @ " + worldName + " "
                + x + "," + y + "," + z + " material=" + material
                + " dataLen=" + (data != null ? data.length() : 0)
                + " → " + peerCount + " peer(s)");
        // Every event is logged at info level before sending, whatever the debug flag says.
        postAsync("/block-event", payload);
    }

    /**
     * Starts the hub pull task that mirrors world block events from peers.
     */
    public void startBlockEventPullTask(Consumer<BlockEventMessage> consumer) {
        // The consumer is stored before the duplicate check, so ingestDirectBlockEvent works in
        // P2P mode even though that loop never pulls.
        if (consumer != null) storedBlockConsumer = consumer;
        if (blockEventPullTaskId != -1 || consumer == null) return;
        // Starts after 200 ticks and repeats every 40 ticks.
        blockEventPullTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            if (!plugin.isCrossServerEnabled()) return;
            if (!enabled || networkKey == null || networkKey.isEmpty()) return;
            if (!plugin.getConfig().getBoolean("network.block-sync.enabled", true)) return;
            if (hubUrl == null || hubUrl.trim().isEmpty()) return; // P2P mode: ingestDirectBlockEvent path
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> pullBlockEvents(consumer));
        }, 200L, 40L); // initial 10 s, poll every 2 s
    }

    private void pullBlockEvents(Consumer<BlockEventMessage> consumer) {
        HttpURLConnection conn = null;
        try {
            // The since cursor and this node's id are sent as query parameters; the hub's
            // serverTime advances the cursor.
            URL url = URI.create(hubUrl + "/block-event/pull?since=" + lastBlockPullAt + "&nodeId=" + nodeId).toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("X-Network-Key", networkKey);
            if (conn.getResponseCode() != 200) return;

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            String body = sb.toString();
            long serverTime = extractLong(body, "serverTime");
            if (serverTime > 0) lastBlockPullAt = serverTime;
            dispatchBlockEvents(body, consumer);
        } catch (Exception ignored) {
            // Silent
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Events are replayed in array order, each in its own main-thread task. No dedup or self
     * filter is applied on this path, unlike ingestDirectBlockEvent.
     */
    private void dispatchBlockEvents(String json, Consumer<BlockEventMessage> consumer) {
        int eventsKey = json.indexOf("\"events\"");
        if (eventsKey < 0) return;
        int arrStart = json.indexOf('[', eventsKey);
        int arrEnd   = json.lastIndexOf(']');
        if (arrStart < 0 || arrEnd <= arrStart) return;
        String arr = json.substring(arrStart + 1, arrEnd);

        int depth = 0, objStart = 0;
        for (int i = 0; i < arr.length(); i++) {
            char c = arr.charAt(i);
            if (c == '{') { if (depth == 0) objStart = i; depth++; }
            else if (c == '}') {
                depth--;
                if (depth == 0) {
                    String obj = arr.substring(objStart, i + 1);
                    // The record keeps the hub's time field; missing numbers become 0 through the
                    // extractors.
                    BlockEventMessage msg = new BlockEventMessage(
                            extractStringOr(obj, "fromNode", ""),
                            extractStringOr(obj, "world", ""),
                            extractInt(obj, "x"), extractInt(obj, "y"), extractInt(obj, "z"),
                            extractStringOr(obj, "action", ""),
                            extractStringOr(obj, "material", ""),
                            extractStringOr(obj, "player", ""),
                            extractStringOr(obj, "data", ""),
                            extractLong(obj, "time")
                    );
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        try { consumer.accept(msg); }
                        catch (Throwable t) { plugin.getLogger().warning("[Network] block event replay failed: " + t.getMessage()); }
                    });
                }
            }
        }
    }

    /**
     * Stores the consumers and starts the hub pull task if not already
     * running. The chat/punish HTTP pulls run on async threads.
     */
    public void startPullTask(Consumer<ChatMessage> chatConsumer,
                               Consumer<Punishment> punishConsumer) {
        // Capture consumers FIRST so ingestDirectChat/Punish work even before
        // the hub pull task starts.
        storedChatConsumer = chatConsumer;
        // Storing happens on every call, even when the loop already runs, so ingestDirectChat and
        // ingestDirectPunish always use the newest consumers.
        storedPunishConsumer = punishConsumer;
        // Never schedule a duplicate task.
        if (chatPullTaskId != -1) return;
        // Starts after 200 ticks and repeats every 400 ticks. Without a hub each cycle returns
        // early and does nothing.
        chatPullTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            if (!plugin.isCrossServerEnabled()) return;
            if (!enabled || networkKey == null || networkKey.isEmpty()) return;
            if (hubUrl == null || hubUrl.trim().isEmpty()) return; // P2P mode
            // HTTP pulls run off the main thread.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // Chat is pulled before punishments in the same async task, so a slow chat pull
                // delays the punishment pull.
                pullChat(chatConsumer);
                pullPunish(punishConsumer);
            });
        }, 200L, 400L); // initial 10s, repeat every 20s
    }

    /**
     * Returns silently on any non-200 status or error. The cursor only advances after a readable
     * 200 body.
     */
    private void pullChat(Consumer<ChatMessage> consumer) {
        HttpURLConnection conn = null;
        try {
            URL url = URI.create(hubUrl + "/chat/pull?since=" + lastChatPullAt + "&nodeId=" + nodeId).toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("X-Network-Key", networkKey);
            if (conn.getResponseCode() != 200) return;

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            String body = sb.toString();
            long serverTime = extractLong(body, "serverTime");
            // Only a positive serverTime moves the cursor; otherwise the next pull repeats the
            // same window.
            if (serverTime > 0) lastChatPullAt = serverTime;
            dispatchChatMessages(body, consumer);
        } catch (Exception ignored) {
            // Silently skip hub unavailability
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void pullPunish(Consumer<Punishment> consumer) {
        HttpURLConnection conn = null;
        try {
            URL url = URI.create(hubUrl + "/punish/pull?since=" + lastPunishPullAt + "&nodeId=" + nodeId).toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("X-Network-Key", networkKey);
            if (conn.getResponseCode() != 200) return;

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            String body = sb.toString();
            long serverTime = extractLong(body, "serverTime");
            if (serverTime > 0) lastPunishPullAt = serverTime;
            dispatchPunishments(body, consumer);
        } catch (Exception ignored) {
            // Silently skip
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * The array is taken to end at the first ']' after the "messages" key.
     */
    private void dispatchChatMessages(String body, Consumer<ChatMessage> consumer) {
        int arrStart = body.indexOf("\"messages\"");
        if (arrStart < 0) return;
        int bracket = body.indexOf('[', arrStart);
        // If "messages" has no '[' after it, bracket is -1 and indexOf starts from 0, but the
        // bracket < 0 test below then returns before any substring.
        int end     = body.indexOf(']', bracket);
        if (bracket < 0 || end < 0) return;
        String arr = body.substring(bracket + 1, end);
        for (String obj : splitJsonObjects(arr)) {
            try {
                String fromNode = extractStringOr(obj, "fromNode", "");
                // Messages this node sent come back from the hub and are dropped here by node id.
                if (fromNode.equals(nodeId)) continue; // skip messages we sent ourselves
                String player = extractStringOr(obj, "player", "");
                String message = extractStringOr(obj, "message", "");
                // Dedup BEFORE dispatch so repeated copies collapse to 1 broadcast.
                String dedupKey = "chat|" + fromNode + "|" + player + "|"
                        + Integer.toHexString(message.hashCode());
                // Uses the same key shape as ingestDirectChat, so a message that arrives both
                // directly and through the hub within 60 s is shown once.
                if (alreadyDispatched(dedupKey)) continue;
                // Fall back to the inferred platform when the field is missing.
                String platform = extractStringOr(obj, "platform",
                        PlatformDetect.platformLabel(player));
                ChatMessage m = new ChatMessage(
                        extractStringOr(obj, "fromRegion", "?"),
                        player,
                        message,
                        extractStringOr(obj, "channel", "global"),
                        extractLong(obj, "time"),
                        platform
                );
                // Each message gets its own main-thread task, so consumers always run on the
                // Bukkit thread.
                Bukkit.getScheduler().runTask(plugin, () -> consumer.accept(m));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Parsed like chat, but with no fromNode or dedup filter; every object in the array is
     * dispatched.
     */
    private void dispatchPunishments(String body, Consumer<Punishment> consumer) {
        int arrStart = body.indexOf("\"punishments\"");
        if (arrStart < 0) return;
        int bracket = body.indexOf('[', arrStart);
        int end     = body.indexOf(']', bracket);
        if (bracket < 0 || end < 0) return;
        String arr = body.substring(bracket + 1, end);
        for (String obj : splitJsonObjects(arr)) {
            try {
                // A missing action defaults to "ban" and a missing punisher to "admin".
                Punishment p = new Punishment(
                        extractStringOr(obj, "action", "ban"),
                        extractStringOr(obj, "target", ""),
                        extractStringOr(obj, "reason", ""),
                        extractStringOr(obj, "duration", ""),
                        extractStringOr(obj, "punisher", "admin"),
                        extractLong(obj, "time")
                );
                Bukkit.getScheduler().runTask(plugin, () -> consumer.accept(p));
            } catch (Exception ignored) {}
        }
    }

    /** Splits a JSON array body into individual objects by counting braces. */
    private List<String> splitJsonObjects(String arrBody) {
        // Braces are counted the same way as in the other parsers. Example: {"a":1},{"b":{"c":2}}
        // gives two objects, the second keeping its nested one.
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < arrBody.length(); i++) {
            char c = arrBody.charAt(i);
            if (c == '{') { if (depth == 0) start = i; depth++; }
            else if (c == '}') { depth--; if (depth == 0) out.add(arrBody.substring(start, i + 1)); }
        }
        return out;
    }

    /**
     * Broadcasts a pending deposit for a player to all live peers.
     */
    public void publishPendingDeposit(String targetUuid, String targetName,
                                       double amount, String fromName, long tsMs) {
        // Peer-only, with no hub post. targetUuid is inserted without escaping, so it is expected
        // to be a plain UUID string.
        if (!plugin.isCrossServerEnabled()) return;
        if (!enabled || networkKey == null || networkKey.isEmpty()) return;
        // amount is concatenated as a Java double, so 100 is written as 100.0.
        String payload = "{"
                + "\"fromNode\":\"" + StringEscape.json(nodeId) + "\","
                + "\"fromName\":\"" + StringEscape.json(fromName) + "\","
                + "\"targetUuid\":\"" + targetUuid + "\","
                + "\"targetName\":\"" + StringEscape.json(targetName) + "\","
                + "\"amount\":" + amount + ","
                + "\"tsMs\":" + tsMs
                + "}";
        try {
            List<Peer> peerList = getPeers();
            if (!peerList.isEmpty()) {
                PeerClient.broadcastPost(
                        peerList, networkKey, "/api/peer/pending-deposit", payload);
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[Pay] pending deposit broadcast failed: " + t.getMessage());
        }
    }

    /**
     * Tells all live peers that a player's pending deposits were consumed.
     */
    public void publishDepositsConsumed(String targetUuid) {
        if (!plugin.isCrossServerEnabled()) return;
        if (!enabled || networkKey == null || networkKey.isEmpty()) return;
        // Minimal payload: just the sender node and target UUID, without escaping the UUID.
        String payload = "{\"fromNode\":\"" + StringEscape.json(nodeId)
                + "\",\"targetUuid\":\"" + targetUuid + "\"}";
        try {
            List<Peer> peerList = getPeers();
            if (!peerList.isEmpty()) {
                PeerClient.broadcastPost(
                        peerList, networkKey, "/api/peer/pending-deposit-consumed", payload);
            }
        } catch (Throwable ignored) {}
    }

    // ── Cross-node /pay ────────────────────────────────────────────────

    /**
     * Broadcast a cross-node payment to all live peers.
     */
    public void publishCrossNodePay(UUID fromUuid, String fromName,
                                     String targetName, double amount) {
        // Peer-only, with no hub post. Unlike publishCrossNodeMsg, the outcome is not reported
        // back.
        if (!plugin.isCrossServerEnabled()) return;
        if (!enabled || networkKey == null || networkKey.isEmpty()) return;
        String payload = "{"
                + "\"fromNode\":\"" + StringEscape.json(nodeId) + "\","
                + "\"fromUuid\":\"" + fromUuid + "\","
                + "\"fromName\":\"" + StringEscape.json(fromName) + "\","
                + "\"targetName\":\"" + StringEscape.json(targetName) + "\","
                + "\"amount\":" + amount
                + "}";
        try {
            List<Peer> peerList = getPeers();
            if (!peerList.isEmpty()) {
                PeerClient.broadcastPost(
                        peerList, networkKey, "/api/peer/cross-pay", payload);
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[Pay] Cross-node pay broadcast failed: " + t.getMessage());
        }
    }

    // ── Cross-node /msg direct ──────────────────────────────────

    /**
     * Cross-node /msg to all live peers. Returns true if the broadcast was
     * sent to at least one peer (best-effort, no delivery guarantee).
     */
    public boolean publishCrossNodeMsg(UUID fromUuid, String fromName,
                                        String targetName, String message) {
        // Returns true as soon as the payload is handed to broadcastPost with at least one peer,
        // not when any peer has delivered it.
        if (!plugin.isCrossServerEnabled()) return false;
        if (!enabled || networkKey == null || networkKey.isEmpty()) return false;
        if (message == null || message.isEmpty()) return false;
        // Cap the message at 500 characters.
        String trimmed = message.length() > 500 ? message.substring(0, 500) + "…" : message;
        String payload = "{"
                + "\"fromNode\":\"" + StringEscape.json(nodeId) + "\","
                + "\"fromUuid\":\"" + fromUuid + "\","
                + "\"fromName\":\"" + StringEscape.json(fromName) + "\","
                + "\"targetName\":\"" + StringEscape.json(targetName) + "\","
                + "\"message\":\"" + StringEscape.json(trimmed) + "\""
                + "}";
        try {
            List<Peer> peerList = getPeers();
            // With no live peers this returns false, so the caller can tell the sender nobody
            // could be reached.
            if (peerList.isEmpty()) return false;
            PeerClient.broadcastPost(
                    peerList, networkKey, "/api/peer/cross-msg", payload);
            return true;
        } catch (Throwable t) {
            plugin.getLogger().warning("[Msg] Cross-node msg broadcast failed: " + t.getMessage());
            return false;
        }
    }

    // ── Cross-server VoiceChat ────────────────────────────

    /**
     * Sends a serialized voice chunk to all known peers. Best-effort:
     * no retry, no queue.
     */
    public void publishVoiceChunk(VoiceRelay.Chunk chunk) {
        // Peer-only. The payload embeds chunk.toJson() raw, so that method's output must be valid
        // JSON.
        if (!plugin.isCrossServerEnabled()) return;
        if (!enabled || networkKey == null || networkKey.isEmpty()) return;
        // Each frame goes to every live peer from getPeers(), which also evicts stale peers on
        // every frame.
        String payload = "{"
                + "\"fromNode\":\"" + StringEscape.json(nodeId) + "\","
                + "\"chunk\":" + chunk.toJson()
                + "}";
        try {
            List<Peer> peerList = getPeers();
            if (peerList.isEmpty()) return;
            PeerClient.broadcastPost(
                    peerList, networkKey, "/api/peer/voice", payload);
        } catch (Throwable ignored) {
            // Voice frames are droppable; never log per-failure.
        }
    }

    // ── Inbound peer ingestion (direct HTTP mode) ───────────────────
    //
    // Called when a peer POSTs an event to /api/peer/*. Events are dispatched
    // to the stored consumers on the Bukkit main thread. If the consumer was
    // never installed, the event is dropped.

    public record ChatMessage(String region, String player, String message,
                              String channel, long time, String platform) {
        /** Convenience constructor — defaults platform to "java". */
        public ChatMessage(String region, String player, String message,
                           String channel, long time) {
            // Callers without a platform get "java".
            this(region, player, message, channel, time, "java");
        }
    }

    public record AdminStateMessage(
            String fromNode, String kind, String action, UUID uuid,
            String name, String value, long time) {}

    /**
     * Handles one chat event pushed by a peer. Nothing happens until startPullTask has stored a
     * consumer, and the record's time is local receive time, not the sender's.
     */
    public void ingestDirectChat(String singleEventJson) {
        if (storedChatConsumer == null) return;
        String fromNode = extractStringOr(singleEventJson, "fromNode", "");
        if (fromNode.equals(nodeId)) return;
        String fromRegion = extractStringOr(singleEventJson, "fromRegion", "?");
        String player = extractStringOr(singleEventJson, "player", "");
        String message = extractStringOr(singleEventJson, "message", "");
        String channel = extractStringOr(singleEventJson, "channel", "global");
        String platform = extractStringOr(singleEventJson, "platform",
                PlatformDetect.platformLabel(player));
        // Example: node "n1", player "Steve", text "hi" gives "chat|n1|Steve|" plus the hex of
        // "hi".hashCode(). The same text from the same player and node within 60 s is shown only
        // once.
        String dedupKey = "chat|" + fromNode + "|" + player + "|"
                + Integer.toHexString(message.hashCode());
        if (alreadyDispatched(dedupKey)) return;
        // The time field is local receive time, not taken from the payload.
        ChatMessage m = new ChatMessage(fromRegion, player, message, channel,
                System.currentTimeMillis(), platform);
        Bukkit.getScheduler().runTask(plugin, () -> {
            try { storedChatConsumer.accept(m); }
            catch (Throwable t) { plugin.getLogger().warning("[Network/P2P] chat dispatch failed: " + t.getMessage()); }
        });
    }

    /**
     * Handles one punishment pushed by a peer. The ban-history write happens after the dedup
     * check, so a duplicate copy is not recorded twice.
     */
    public void ingestDirectPunish(String singleEventJson) {
        if (storedPunishConsumer == null) return;
        String fromNode = extractStringOr(singleEventJson, "fromNode", "");
        if (fromNode.equals(nodeId)) return;
        String action = extractStringOr(singleEventJson, "action", "");
        String target = extractStringOr(singleEventJson, "target", "");
        String targetUuid = extractStringOr(singleEventJson, "targetUuid", "");
        String fromRegion = extractStringOr(singleEventJson, "fromRegion", "");
        String reason = extractStringOr(singleEventJson, "reason", "");
        String duration = extractStringOr(singleEventJson, "duration", "");
        String punisher = extractStringOr(singleEventJson, "punisher", "admin");
        // Dedup punish broadcasts so repeated copies are applied once.
        String dedupKey = "punish|" + fromNode + "|" + action + "|" + target
                + "|" + Integer.toHexString(reason.hashCode());
        // The key covers source node, action, target and a hash of the reason, so the second copy
        // sent by publishPunish's postAsync is dropped here.
        if (alreadyDispatched(dedupKey)) return;
        // Record bans in the local ban_history.
        if ("ban".equalsIgnoreCase(action)) {
            try {
                DatabaseManager db = plugin.getDatabaseManager();
                if (db != null) {
                    // An empty target UUID is stored as null, and an empty region as "peer". The
                    // sending node id is kept as the source.
                    db.recordBanHistory(target, targetUuid.isEmpty() ? null : targetUuid,
                            action, reason, duration, punisher,
                            fromRegion.isEmpty() ? "peer" : fromRegion, fromNode);
                }
            } catch (Throwable ignored) {}
        }
        // The time field is local receive time.
        Punishment p = new Punishment(action, target, reason, duration, punisher, System.currentTimeMillis());
        Bukkit.getScheduler().runTask(plugin, () -> {
            try { storedPunishConsumer.accept(p); }
            catch (Throwable t) { plugin.getLogger().warning("[Network/P2P] punish dispatch failed: " + t.getMessage()); }
        });
    }

    /**
     * Unlike the other ingest hooks, a missing consumer is logged, so a block-sync setup problem
     * shows in the console.
     */
    public void ingestDirectBlockEvent(String singleEventJson) {
        if (storedBlockConsumer == null) {
            plugin.getLogger().info("[BlockEvent/in] DROP — no consumer registered");
            return;
        }
        String fromNode = extractStringOr(singleEventJson, "fromNode", "");
        // Events carrying this node's own id are dropped before parsing further.
        if (fromNode.equals(nodeId)) return;
        int x = extractInt(singleEventJson, "x");
        int y = extractInt(singleEventJson, "y");
        int z = extractInt(singleEventJson, "z");
        String world = extractStringOr(singleEventJson, "world", "");
        String action = extractStringOr(singleEventJson, "action", "");
        String material = extractStringOr(singleEventJson, "material", "");
        String player = extractStringOr(singleEventJson, "player", "");
        String data = extractStringOr(singleEventJson, "data", "");
        // The dedup key hashes the part of the event that makes it distinct.
        // Actions not listed below dedup on action + coords alone.
        String hashPayload;
        // The hashed part decides which events count as distinct at the same spot. Actions not
        // listed, such as "break", hash "" and so dedup on action and coordinates alone for 60 s.
        switch (action) {
            case "container":
            case "sign":
            case "armorstand_equip":
            case "entity_update":
                // For these actions only the data string decides; two container updates with
                // different contents at the same block are both applied.
                hashPayload = (data != null ? data : "");
                break;
            // Example: stone and then oak planks placed at the same coordinates hash differently,
            // so both go through.
            case "place":
                // Include material + data so the same block placed with a
                // different state does not dedup.
                hashPayload = material + "|" + (data != null ? data : "");
                break;
            case "block_drop":
                hashPayload = (data != null ? data : "");
                break;
            case "block_drop_pickup":
                hashPayload = (data != null ? data : "");
                break;
            case "mob_spawn":
                hashPayload = material + "|" + (data != null ? data : "");
                break;
            case "vehicle_pos":
                hashPayload = (player != null ? player : "")
                        + "|" + (data != null ? data : "");
                break;
            default:
                // With an empty payload, a second break at the same coordinates from the same node
                // within 60 s is dropped unless a place there cleared the key first.
                hashPayload = "";
                break;
        }
        // Example: a break at world 10,64,-5 from node n1 gives "block|n1|world|10,64,-5|break|0",
        // because "".hashCode() is 0.
        String dedupKey = "block|" + fromNode + "|" + world + "|"
                + x + "," + y + "," + z + "|" + action + "|"
                + Integer.toHexString(hashPayload.hashCode());
        // Dropped duplicates are logged at info level with their coordinates and source.
        if (alreadyDispatched(dedupKey)) {
            plugin.getLogger().info("[BlockEvent/in] DEDUP " + action + " @ " + world
                    + " " + x + "," + y + "," + z + " from " + fromNode);
            return;
        }
        // A `break` clears the `place` keys at these coords, so a new place
        // at the same spot is not swallowed as a duplicate.
        if ("break".equals(action)) {
            // A place clears break keys at these coordinates for the same reason, so break, place,
            // break at one spot all get through.
            invalidatePlaceKeysAt(world, x, y, z);
        } else if ("place".equals(action)) {
            invalidateBreakKeysAt(world, x, y, z);
        }
        plugin.getLogger().info("[BlockEvent/in] " + action + " @ " + world
                + " " + x + "," + y + "," + z + " material=" + material
                + " dataLen=" + (data != null ? data.length() : 0)
                + " from " + fromNode);
        // The time field is local receive time.
        BlockEventMessage m = new BlockEventMessage(fromNode, world, x, y, z,
                action, material, player, data, System.currentTimeMillis());
        Bukkit.getScheduler().runTask(plugin, () -> {
            try { storedBlockConsumer.accept(m); }
            catch (Throwable t) { plugin.getLogger().warning("[Network/P2P] block event dispatch failed: " + t.getMessage()); }
        });
    }

    /**
     * Handles one admin-state event pushed by a peer. Unlike the hub pull path, an empty or
     * unparseable UUID is kept as null rather than skipped.
     */
    public void ingestDirectAdminState(String singleEventJson) {
        if (storedAdminConsumer == null) return;
        String fromNode = extractStringOr(singleEventJson, "fromNode", "");
        if (fromNode.equals(nodeId)) return;
        String kind = extractStringOr(singleEventJson, "kind", "");
        String action = extractStringOr(singleEventJson, "action", "");
        String name = extractStringOr(singleEventJson, "name", "");
        String value = extractStringOr(singleEventJson, "value", "");
        // Deduped on the kind/action/name/value tuple.
        String uuidStr = extractStringOr(singleEventJson, "uuid", "");
        // The UUID is not part of the key, so two events differing only in UUID within 60 s
        // collapse into one.
        String dedupKey = "admin|" + fromNode + "|" + kind + "|" + action
                + "|" + name + "|" + value;
        if (alreadyDispatched(dedupKey)) return;
        UUID uuid = null;
        // A malformed UUID leaves uuid null instead of dropping the event.
        try { if (!uuidStr.isEmpty()) uuid = UUID.fromString(uuidStr); } catch (Exception ignored) {}
        AdminStateMessage m = new AdminStateMessage(fromNode, kind, action, uuid, name,
                value, System.currentTimeMillis());
        Bukkit.getScheduler().runTask(plugin, () -> {
            try { storedAdminConsumer.accept(m); }
            catch (Throwable t) { plugin.getLogger().warning("[Network/P2P] admin state dispatch failed: " + t.getMessage()); }
        });
    }

    // ── Staleness guard ──
    //
    // Returns true when the network is enabled and the last heartbeat
    // succeeded within the past 40 s (2 heartbeat cycles).
    public boolean isHealthy() {
        // Needs networking enabled, the last recorded heartbeat code equal to 200, and that code
        // recorded less than 40 s ago.
        if (!enabled) return false;
        if (lastHeartbeatCode != 200) return false;
        long age = System.currentTimeMillis() - lastHeartbeatAt;
        // Example: the last 200 recorded at t; at t+39 s this is true, at t+40 s it is false.
        return age < 40_000L; // 2× heartbeat interval
    }

    // ── Chunk-sync transport ──────────────────────────────────────────────────
    // Periodically drains dirty chunks from the block-mutation sidecar and
    // uploads their deltas to the hub.

    private int chunkUploadTaskId = -1;
    /**
     * 200 ticks at 20 ticks per second is 10 s.
     */
    private static final int CHUNK_UPLOAD_INTERVAL_TICKS = 10 * 20; // every 10s
    /**
     * Used for connect and read on every chunk request, both hub and peer.
     */
    private static final int CHUNK_TIMEOUT_MS = 15_000;

    /** Start the sweep that uploads dirty chunks to the hub every 10s. */
    public void startChunkUploadSweep() {
        // Starts after 200 ticks. A second call while running does nothing.
        if (chunkUploadTaskId != -1) return;
        chunkUploadTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin,
                this::drainAndUploadDirtyChunks, 200L, CHUNK_UPLOAD_INTERVAL_TICKS);
    }

    /**
     * Cancels the timer and resets the sentinel so startChunkUploadSweep can schedule it again.
     */
    public void stopChunkUploadSweep() {
        if (chunkUploadTaskId != -1) {
            Bukkit.getScheduler().cancelTask(chunkUploadTaskId);
            chunkUploadTaskId = -1;
        }
    }

    /**
     * Runs on the main thread. The dirty list is drained there and the per-chunk work runs in one
     * async task. Chunks drained while no hub is set are dropped, because uploadChunkDeltaToHub
     * returns at once.
     */
    private void drainAndUploadDirtyChunks() {
        if (!plugin.isCrossServerEnabled()) return;
        if (!enabled || networkKey == null || networkKey.isEmpty()) return;
        BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
        if (sidecar == null) return;
        // Each entry is read as {world name, chunk x, chunk z}, matching the casts below.
        List<Object[]> dirty = sidecar.drainDirtyChunks();
        if (dirty.isEmpty()) return;

        // The seed comes from the first loaded world, or 0 when no world is loaded, and applies to
        // every chunk in this batch.
        long seed = plugin.getServer().getWorlds().isEmpty()
                ? 0 : plugin.getServer().getWorlds().get(0).getSeed();
        // Read from config rather than the field; loadConfig saved the same value, and "self" is
        // only a fallback.
        String nodeId = plugin.getConfig().getString("network.node-id", "self");
        String key = networkKey; // capture
        // Chunks are uploaded one after another, and each can wait up to 15 s connect and 15 s
        // read.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            for (Object[] entry : dirty) {
                String world = (String) entry[0];
                int cx = (int) entry[1];
                int cz = (int) entry[2];
                try {
                    List<BlockMutationSidecar.Mutation> mutations = sidecar.fetchChunkMutations(world, cx, cz);
                    if (mutations.isEmpty()) continue;
                    ChunkDelta delta =
                            ChunkDelta.fromSidecar(cx, cz, seed, nodeId, mutations);
                    // The network key is passed to the wire encoder; the bytes it returns are
                    // uploaded as they are.
                    byte[] wire = delta.toWireBytes(key);
                    // Chunks with no mutations are skipped above, so an empty delta is never
                    // uploaded.
                    uploadChunkDeltaToHub(world, cx, cz, delta.contentHash(), delta.sourceTimestampMs, wire);
                } catch (Exception e) {
                    plugin.getLogger().warning("[ChunkSync] upload failed for chunk " + cx + "," + cz + ": " + e.getMessage());
                }
            }
        });
    }

    /**
     * POST a wire-encoded chunk delta to the hub. Does nothing when no hub
     * is configured.
     */
    public void uploadChunkDeltaToHub(String world, int cx, int cz, String contentHash,
                                      long sourceTs, byte[] wireBytes) {
        // Synchronous: call off the main thread. Returns at once without a hub; all other failures
        // are swallowed.
        if (hubUrl == null || hubUrl.isBlank()) {
            return;
        }
        HttpURLConnection conn = null;
        try {
            URL url = URI.create(hubUrl + "/network/chunk-delta").toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CHUNK_TIMEOUT_MS);
            conn.setReadTimeout(CHUNK_TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("X-Network-Key", networkKey);
            // Chunk identity, content hash and source time go in headers, so the body can be the
            // raw wire bytes.
            conn.setRequestProperty("X-World", world);
            conn.setRequestProperty("X-Chunk-X", String.valueOf(cx));
            conn.setRequestProperty("X-Chunk-Z", String.valueOf(cz));
            conn.setRequestProperty("X-Content-Hash", contentHash);
            conn.setRequestProperty("X-Source-Ts", String.valueOf(sourceTs));
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(wireBytes);
            }
            // getResponseCode sends the request; the status is not checked.
            conn.getResponseCode(); // drain
        } catch (Exception ignored) {
            // Silent — chunk sync is best-effort
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * GET the chunk manifest for a world from the hub. Returns the JSON
     * string or null on failure.
     */
    public String fetchChunkManifestFromHub(String world) {
        // Synchronous with 15 s timeouts. Returns null without a hub, on non-200, or on error.
        if (hubUrl == null || hubUrl.isBlank()) return null;
        HttpURLConnection conn = null;
        try {
            // The world name is form-encoded into the query, so a space becomes "+".
            URL url = URI.create(hubUrl + "/network/chunk-manifest?world="
                    + URLEncoder.encode(world, "UTF-8")).toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CHUNK_TIMEOUT_MS);
            conn.setReadTimeout(CHUNK_TIMEOUT_MS);
            conn.setRequestProperty("X-Network-Key", networkKey);
            if (conn.getResponseCode() != 200) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(),
                            StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** GET /network/chunk-delta/{world}/{cx}/{cz} → wire bytes (or null). */
    public byte[] fetchChunkDeltaFromHub(String world, int cx, int cz) {
        // Synchronous with 15 s timeouts. Returns null without a hub, on non-200, or on error.
        if (hubUrl == null || hubUrl.isBlank()) return null;
        HttpURLConnection conn = null;
        try {
            // URLEncoder form-encodes the world for use as a path segment, so a name with a space
            // becomes "a+b" in the path.
            String encodedWorld = URLEncoder.encode(world, "UTF-8");
            URL url = URI.create(hubUrl + "/network/chunk-delta/"
                    + encodedWorld + "/" + cx + "/" + cz).toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CHUNK_TIMEOUT_MS);
            conn.setReadTimeout(CHUNK_TIMEOUT_MS);
            conn.setRequestProperty("X-Network-Key", networkKey);
            if (conn.getResponseCode() != 200) return null;
            // The whole delta body is read into memory in one array.
            return conn.getInputStream().readAllBytes();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * GET /api/peer/chunk-delta?world=&cx=&cz= directly from a peer.
     * Returns the wire-encoded delta bytes or null on miss/error.
     */
    public byte[] fetchChunkDeltaFromPeer(String peerAddress, String world, int cx, int cz) {
        // Synchronous with 15 s timeouts. Returns null on non-200 or any error.
        HttpURLConnection conn = null;
        try {
            String encodedWorld = URLEncoder.encode(world, "UTF-8");
            URL url = URI.create(PeerClient.buildPeerUrl(peerAddress,
                    "/api/peer/chunk-delta?world=" + encodedWorld + "&cx=" + cx + "&cz=" + cz)).toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CHUNK_TIMEOUT_MS);
            conn.setReadTimeout(CHUNK_TIMEOUT_MS);
            conn.setRequestProperty("X-Network-Key", networkKey);
            if (conn.getResponseCode() != 200) return null;
            return conn.getInputStream().readAllBytes();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** GET /api/peer/chunk-manifest from a peer. Returns JSON or null. */
    public String fetchChunkManifestFromPeer(String peerAddress, String world) {
        // Synchronous with 15 s timeouts. Returns the body joined without line breaks, or null on
        // non-200 or error.
        HttpURLConnection conn = null;
        try {
            String encodedWorld = URLEncoder.encode(world, "UTF-8");
            URL url = URI.create(PeerClient.buildPeerUrl(peerAddress,
                    "/api/peer/chunk-manifest?world=" + encodedWorld)).toURL();
            conn = (HttpURLConnection) url.openConnection();
            CertPinHelper.apply(conn);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CHUNK_TIMEOUT_MS);
            conn.setReadTimeout(CHUNK_TIMEOUT_MS);
            conn.setRequestProperty("X-Network-Key", networkKey);
            if (conn.getResponseCode() != 200) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(),
                            StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

}
