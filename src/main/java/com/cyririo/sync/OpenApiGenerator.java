/*
 * Produces an OpenAPI 3.0.3 document as one JSON string by appending text to a StringBuilder and
 * escaping each dynamic value with StringEscape.json. getSpec returns the spec held in two
 * volatile static fields, or calls build. build writes the info, servers, tags, components and
 * global security blocks, then two fixed documentation paths, then one entry per sorted /api/
 * route from the caller's map. Each route entry takes its tag from the first matching prefix in
 * TAG_BY_PATH_PREFIX, its HTTP methods from suffix checks on the path, its summary from the last
 * path segment, and its description from ENDPOINT_NOTES or a fallback naming the permission key.
 * Routes in INTERNAL_ENDPOINTS are skipped, and clearCache empties the stored spec under the same
 * class lock that guards rebuilding.
 */
package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds an OpenAPI 3.0.3 spec from the route → permission map at
 * request time. Each entry becomes a path, with the required
 * permission surfaced under {@code x-novasync-permission}. Endpoints
 * not meant to be exposed externally (peer-HMAC, snapshot/stream,
 * debug) are filtered out via {@link #INTERNAL_ENDPOINTS}.
 *
 * Path-prefix → tag mapping gives Swagger UI a sidebar grouping
 * (Players / Economy / World / Voice / etc).
 *
 * Endpoints with rich handwritten descriptions in {@link #ENDPOINT_NOTES}
 * get those descriptions; everything else gets a sensible default
 * description that includes the required permission.
 *
 * Spec is cached on first call; the cache is rebuilt when the plugin
 * version changes or {@link #clearCache()} is called.
 */
public final class OpenApiGenerator {

    /**
     * Every member is static, so the private constructor only keeps the class from being
     * instantiated.
     */
    private OpenApiGenerator() {}

    // ── Tag mapping ────────────────────────────────────────────────────
    // Path prefix → OpenAPI tag. Order matters: the first prefix in
    // insertion order that matches the path is the assigned tag, so more
    // specific prefixes are listed before broader ones.
    private static final LinkedHashMap<String, String> TAG_BY_PATH_PREFIX = new LinkedHashMap<>();
    static {
        // Example of why order matters: "/api/voice/warroom/join" also starts with "/api/voice/",
        // but tagFor meets this entry first and returns "voice-warroom".
        TAG_BY_PATH_PREFIX.put("/api/voice/warroom/", "voice-warroom");
        // The hyphen means "/api/voice-permissions/..." does not start with "/api/voice/", so this
        // entry does not depend on its place relative to the next one.
        TAG_BY_PATH_PREFIX.put("/api/voice-permissions/", "voice-permissions");
        // This is reached only for voice paths that did not match the War Room prefix above.
        TAG_BY_PATH_PREFIX.put("/api/voice/", "voice");
        TAG_BY_PATH_PREFIX.put("/api/welcome-book/", "welcome-book");
        TAG_BY_PATH_PREFIX.put("/api/whitelist/", "whitelist");
        TAG_BY_PATH_PREFIX.put("/api/anticheat/", "anti-cheat");
        TAG_BY_PATH_PREFIX.put("/api/economy/", "economy");
        TAG_BY_PATH_PREFIX.put("/api/files/", "files");
        TAG_BY_PATH_PREFIX.put("/api/backups/", "backups");
        TAG_BY_PATH_PREFIX.put("/api/network/", "network");
        TAG_BY_PATH_PREFIX.put("/api/plugins/modrinth/", "plugins-modrinth");
        // This prefix has no trailing slash, so "/api/admin/update-channel/set" and any other path
        // beginning "/api/admin/update" get "auto-update". It must stay above "/api/admin/", which
        // would otherwise claim them as "admin".
        TAG_BY_PATH_PREFIX.put("/api/admin/update", "auto-update");
        // This is the catch-all for the rest of "/api/admin/...". For example,
        // "/api/admin/give-item" ends up here.
        TAG_BY_PATH_PREFIX.put("/api/admin/", "admin");
        TAG_BY_PATH_PREFIX.put("/api/owner/", "owner");
        TAG_BY_PATH_PREFIX.put("/api/me/", "self-service");
        TAG_BY_PATH_PREFIX.put("/api/hub/", "hub");
        TAG_BY_PATH_PREFIX.put("/api/link/", "novalink");
        TAG_BY_PATH_PREFIX.put("/api/identity/", "identity");
        // Without a trailing slash, this prefix covers "/api/zones" itself as well as
        // "/api/zones/..." and any longer name that begins the same way.
        TAG_BY_PATH_PREFIX.put("/api/zones", "world-zones");
        TAG_BY_PATH_PREFIX.put("/api/warps", "world-warps");
        TAG_BY_PATH_PREFIX.put("/api/world/", "world");
        // This also has no trailing slash, so the bare "/api/groups" list route is tagged here
        // along with any deeper group paths.
        TAG_BY_PATH_PREFIX.put("/api/groups", "groups");
        TAG_BY_PATH_PREFIX.put("/api/roles", "roles");
        TAG_BY_PATH_PREFIX.put("/api/permissions/", "permissions");
        TAG_BY_PATH_PREFIX.put("/api/license/", "license");
        TAG_BY_PATH_PREFIX.put("/api/notifications/", "notifications");
        TAG_BY_PATH_PREFIX.put("/api/scheduler", "scheduler");
        TAG_BY_PATH_PREFIX.put("/api/console", "console");
        TAG_BY_PATH_PREFIX.put("/api/analytics", "analytics");
        TAG_BY_PATH_PREFIX.put("/api/performance", "performance");
        TAG_BY_PATH_PREFIX.put("/api/chat-flags", "chat-moderation");
        TAG_BY_PATH_PREFIX.put("/api/bug-report", "bug-reports");
        TAG_BY_PATH_PREFIX.put("/api/invites", "invites");
        // Several prefixes share the "players" tag. "/api/player-" catches hyphenated routes such
        // as "/api/player-profile", which "/api/players" would not match.
        TAG_BY_PATH_PREFIX.put("/api/players", "players");
        TAG_BY_PATH_PREFIX.put("/api/all-players", "players");
        TAG_BY_PATH_PREFIX.put("/api/player-", "players");
        // "/api/ban" is itself a prefix of "/api/bans", so bans paths already resolve on this
        // entry. Both entries yield "players", so the result is the same either way.
        TAG_BY_PATH_PREFIX.put("/api/ban", "players");
        TAG_BY_PATH_PREFIX.put("/api/bans", "players");
        // As with ban/bans, "/api/kit" already matches every "/api/kits..." path, and both give
        // "players".
        TAG_BY_PATH_PREFIX.put("/api/kit", "players");
        TAG_BY_PATH_PREFIX.put("/api/kits", "players");
        TAG_BY_PATH_PREFIX.put("/api/settings/", "settings");
        // This is the practical fallback for any /api/ path not matched above, for example
        // "/api/db/x" becomes "core". It must remain last, because every documented path starts
        // with "/api/" and any entry added after it would never be reached.
        TAG_BY_PATH_PREFIX.put("/api/", "core");
    }

    // ── Internal endpoints to skip ─────────────────────────────────────
    // Endpoints intentionally NOT exposed in this external spec because
    // they're peer-HMAC, debug, streaming, or otherwise not part of the
    // stable dashboard API.
    private static final Set<String> INTERNAL_ENDPOINTS = new HashSet<>(Arrays.asList(
        "/api/voice/admin-stream-chunk",
        "/api/voice/admin-stream-ogg",
        "/api/voice/admin-stream-raw",
        "/api/voice/browser-admin-listen",
        "/api/voice/admin-listen",
        "/api/voice/events",
        "/api/voice/warroom/events",
        "/api/voice/warroom/audio",
        "/api/admin/pull-snapshot",
        "/api/master-snapshot",
        "/api/master-dashboard",
        "/api/routing-sync",
        "/api/network/stream-stats",
        "/api/db/stats",
        "/api/db/maintenance",
        "/api/admin/i18n-missing",
        "/api/local-violations",
        "/api/login/totp-verify",
        "/api/login/recovery-code"
    ));

    // ── Per-endpoint handwritten descriptions ──────────────────────────
    // Curated descriptions for selected endpoints. Everything else
    // gets the default fallback (which references the required perm).
    private static final Map<String, String> ENDPOINT_NOTES = new HashMap<>();
    static {
        // Keys are exact route paths looked up with get, so a note applies only to that exact
        // path. describeEndpoint appends the required permission after the note text.
        ENDPOINT_NOTES.put("/api/players",
            "List currently online players with edition (Java/Bedrock), ping, gamemode, health, location, and live voice status.");
        ENDPOINT_NOTES.put("/api/all-players",
            "List every player ever connected to this node (online + offline). Used by autocomplete + history views.");
        ENDPOINT_NOTES.put("/api/player-profile",
            "Detailed profile for one player by UUID — sessions, playtime, ban history, default-server pin, voice telemetry.");
        ENDPOINT_NOTES.put("/api/admin/player-inventory",
            "Read a player's main inventory + armor + off-hand. POST applies an inventory diff (when permitted).");
        ENDPOINT_NOTES.put("/api/admin/player-ender-chest",
            "Read or write a player's ender chest contents. Owner-only when items have NBT (curses, custom names, enchants).");
        ENDPOINT_NOTES.put("/api/admin/give-item",
            "Give a stack to a player by name + Bukkit material + count. Optional enchants + display-name + lore.");
        ENDPOINT_NOTES.put("/api/admin/tp-to-player",
            "Teleport one player to another (or to coords). All actions audited with admin source.");
        ENDPOINT_NOTES.put("/api/admin/spectate",
            "Switch the requesting admin into spectator mode following the target. Pairs with /api/admin/unspectate.");
        // Curated notes describe the route, not the methods. The GET/POST choice for each path
        // still comes only from the suffix checks further down.
        ENDPOINT_NOTES.put("/api/voice/broadcast",
            "Send a text-as-title announcement to every online player on every linked node. Cross-node fan-out via peer relay.");
        ENDPOINT_NOTES.put("/api/voice/admin-broadcast",
            "Stream live admin voice (Opus packets) to all SVC-connected listeners. Pairs with the dashboard's mic capture.");
        ENDPOINT_NOTES.put("/api/voice/admin-listen-targets",
            "Get / set the list of players the admin is currently 'listening to' for the live-feed mic-tap UI.");
        ENDPOINT_NOTES.put("/api/voice/admin-command",
            "Parse and dispatch a free-text admin voice command (e.g. 'kick X', 'restart in 5 minutes'). Returns confirm-token for destructive ops.");
        ENDPOINT_NOTES.put("/api/voice/warroom/state",
            "Get current War Room state — active participants, mute/deafen flags, chat log, room metadata.");
        ENDPOINT_NOTES.put("/api/voice/warroom/join",
            "Join the War Room (admin-to-admin voice + chat). Returns a session token used for SSE/audio uploads.");
        ENDPOINT_NOTES.put("/api/voice/warroom/invite",
            "Pull an in-game player INTO the War Room. Instant per 2.16.283 — no consent prompt, player gets a leave action-bar.");
        ENDPOINT_NOTES.put("/api/voice/warroom/mute-other",
            "Moderator-only: force-mute another participant's mic in the War Room (audited).");
        ENDPOINT_NOTES.put("/api/world/seed-info",
            "Read current world seed + age + size. Owner-only since the seed is treated as quasi-credential.");
        ENDPOINT_NOTES.put("/api/world/change-seed",
            "Schedule a seed change for next restart. Triggers automatic backup + 60s confirmation modal in the dashboard.");
        ENDPOINT_NOTES.put("/api/admin/restart",
            "Graceful restart with countdown broadcast to players. Body picks the strategy (rolling, immediate, deferred-on-empty).");
        ENDPOINT_NOTES.put("/api/admin/factory-reset",
            "Wipes plugin state to a fresh-install baseline. Owner-only. Multiple-confirm gated. Audited heavily.");
        ENDPOINT_NOTES.put("/api/admin/console",
            "Bukkit console output stream + command exec. Body { 'command': '...' } sends one line.");
        ENDPOINT_NOTES.put("/api/admin/plugins",
            "List installed plugins with metadata (name, version, enabled flag, dependencies).");
        ENDPOINT_NOTES.put("/api/admin/upload-plugin",
            "Multipart upload of a .jar to plugins/. Triggers schedule-on-next-restart (no hot-reload — JAR replacement requires full plugin manager bounce).");
        ENDPOINT_NOTES.put("/api/admin/plugin-toggle",
            "Enable/disable a plugin via Bukkit's PluginManager. Reload when a plugin's onDisable is well-behaved; restart when not.");
        ENDPOINT_NOTES.put("/api/plugins/modrinth/search",
            "Proxy the Modrinth search API with TTL cache (60s). Filters by game-version + loader compat for current Paper.");
        ENDPOINT_NOTES.put("/api/plugins/modrinth/install",
            "Download + verify + install a Modrinth project version into plugins/. Records origin in ns_plugin_origins for update detection.");
        ENDPOINT_NOTES.put("/api/plugins/modrinth/update-check",
            "List installed Modrinth-tracked plugins with newer versions available upstream.");
        ENDPOINT_NOTES.put("/api/files/read",
            "Read a file inside the plugin sandbox (server.properties, plugin configs, log files). Path-traversal-guarded.");
        ENDPOINT_NOTES.put("/api/files/write",
            "Write to a file inside the plugin sandbox. Auto-creates a backup in plugin data dir before overwriting.");
        ENDPOINT_NOTES.put("/api/files/schema-index",
            "List bundled JSON-schemas the CodeMirror editor uses for paper-global / bukkit / spigot / NovaSync configs.");
        ENDPOINT_NOTES.put("/api/files/schema",
            "Fetch one bundled JSON-schema by name (e.g. ?name=paper-global).");
        ENDPOINT_NOTES.put("/api/files/backups",
            "List recent file backups (10 per file) with timestamps + sizes for one-click rollback.");
        ENDPOINT_NOTES.put("/api/files/rollback",
            "Restore one specific file backup. Atomic — current file is itself snapshotted before rollback.");
        ENDPOINT_NOTES.put("/api/backups",
            "List worldsbackup archives with timestamp / size / type / restore-status.");
        ENDPOINT_NOTES.put("/api/admin/offsite-backup",
            "Trigger a one-shot off-site backup push (S3 / SFTP / etc — depends on configured destinations).");
        ENDPOINT_NOTES.put("/api/anticheat/alerts",
            "List recent anti-cheat detector flags (fly / killaura / nofall / etc).");
        ENDPOINT_NOTES.put("/api/anticheat/dismiss",
            "Mark a flag as dismissed (false-positive or already-handled).");
        ENDPOINT_NOTES.put("/api/anticheat/whitelist",
            "Whitelist a specific player against a specific detector for a window (e.g. trusted creative-mode admin who triggers fly).");
        ENDPOINT_NOTES.put("/api/economy/give",
            "Add to a player's balance. Audited via ns_economy_ledger.");
        ENDPOINT_NOTES.put("/api/economy/take",
            "Subtract from a player's balance. Cannot go negative without override flag.");
        ENDPOINT_NOTES.put("/api/economy/set",
            "Set a player's balance to an absolute value (rare — most flows use give/take).");
        ENDPOINT_NOTES.put("/api/economy/ledger",
            "Per-player or global transaction log with filter + pagination + CSV export.");
        ENDPOINT_NOTES.put("/api/economy/shops/verify",
            "Walk every player-built shop sign and reconcile inventory + price + stock against the database.");
        ENDPOINT_NOTES.put("/api/roles",
            "List, create, edit, or delete in-game roles (Player / Builder / Trusted / Admin / Owner). POST with action body.");
        ENDPOINT_NOTES.put("/api/roles/assign",
            "Assign or remove an in-game role from a player UUID. Source-role gate enforced server-side.");
        ENDPOINT_NOTES.put("/api/permissions/group",
            "Read or write LuckPerms group permissions (filtered to the NovaSync-managed permission catalog).");
        ENDPOINT_NOTES.put("/api/welcome-book/chapters",
            "CRUD for the on-join Welcome Book chapter list. Drag-reorder + enable/disable + edit + delete.");
        ENDPOINT_NOTES.put("/api/welcome-book/preview",
            "Compile the current chapter list into book-page form (with placeholder substitution) without writing it to anyone.");
        ENDPOINT_NOTES.put("/api/welcome-book/regive",
            "Re-give the Welcome Book to one player by UUID. Useful after editing chapters.");
        ENDPOINT_NOTES.put("/api/groups",
            "List all in-game groups/clans/families, member count, leader, formation date.");
        ENDPOINT_NOTES.put("/api/identity/state",
            "Read the server identity (display name, MOTD, icon, hub-URL hostname).");
        ENDPOINT_NOTES.put("/api/identity/save",
            "Save server identity changes — propagates to NovaLink directory + dashboard header.");
        ENDPOINT_NOTES.put("/api/owner/users",
            "List, create, edit, deactivate dashboard admin users. Owner-only. The wizard-created OWNER manages this.");
        ENDPOINT_NOTES.put("/api/owner/audit",
            "Stream the dashboard audit log — login attempts, perm-denied events, admin CRUD, ownership transfers.");
        ENDPOINT_NOTES.put("/api/owner/byok-overview",
            "Per-admin BYOK status (enabled / hash-prefix / provider). Never returns the actual key — that lives in browser localStorage only.");
        ENDPOINT_NOTES.put("/api/me/notifications",
            "Self-service per-admin notification routing (WhatsApp / Discord / SMTP). Owner-toggle gates whether each admin's prefs are honored.");
        ENDPOINT_NOTES.put("/api/me/byok",
            "Self-service BYOK metadata. PUT enables/disables; the key never crosses this endpoint — it lives in the browser.");
        ENDPOINT_NOTES.put("/api/me/byok/test",
            "One-shot validation call against the configured provider with the supplied key — used by the dashboard's BYOK form before save.");
        ENDPOINT_NOTES.put("/api/admin/update-channel/status",
            "Read current update channel (Stable / Fast) + Fast-unlock state.");
        ENDPOINT_NOTES.put("/api/admin/update-channel/set",
            "Switch between Stable and Fast channels. Switching to Fast requires the unlock-fast PIN.");
        ENDPOINT_NOTES.put("/api/admin/update-channel/unlock-fast",
            "Validate the master Fast-channel PIN. On success, persists update.fast-unlocked=true.");
        ENDPOINT_NOTES.put("/api/link/config",
            "NovaLink directory share — registration metadata (name, MOTD, address, edition, tags).");
        ENDPOINT_NOTES.put("/api/link/force-register",
            "Force a fresh register call to the hub (e.g. after editing share config).");
        ENDPOINT_NOTES.put("/api/hub/info",
            "Current hub URL + heartbeat health + last-seen timestamp.");
        ENDPOINT_NOTES.put("/api/hub/installer-info",
            "Manifest of the latest hub-installer binaries (Win / macOS / Linux / Linux-arm). Proxied from CDN.");
        ENDPOINT_NOTES.put("/api/hub/switch-url",
            "Switch this plugin to a different hub URL (self-hosted vs central).");
        ENDPOINT_NOTES.put("/api/bug-report",
            "Submit a bug report to the hub. Body { subject, severity, category, description, reporterEmail, includeDiagnostics }.");
        ENDPOINT_NOTES.put("/api/console",
            "Tail of the most recent console lines + POST a single command line.");
        ENDPOINT_NOTES.put("/api/scheduler",
            "List + create + delete scheduler tasks (timed restart / broadcast / command run).");
        ENDPOINT_NOTES.put("/api/whitelist/list",
            "List currently whitelisted players (Java + Bedrock).");
        ENDPOINT_NOTES.put("/api/whitelist/pending",
            "Players who tried to join while whitelist-only was on but aren't whitelisted yet — pending approve/reject.");
        ENDPOINT_NOTES.put("/api/invites",
            "List + create one-shot whitelist invite tokens (newcomer-friendly: no-typing flow).");
        // The two documentation notes are read by build when it writes the fixed meta paths. The
        // loop skips these paths, so describeEndpoint never sees them.
        ENDPOINT_NOTES.put("/api/openapi.json",
            "This document. Authenticated dashboard admins only — log in via /dashboard first.");
        ENDPOINT_NOTES.put("/api/docs",
            "Swagger UI HTML — interactive API docs. Authenticated dashboard admins only — log in via /dashboard first.");
    }

    // ── Public entry point ─────────────────────────────────────────────

    private static volatile String CACHED_SPEC;
    /**
     * This field and CACHED_SPEC are written together: either inside getSpec's synchronized block
     * (spec first, then version) or both set to null in clearCache.
     */
    private static volatile String CACHED_SPEC_VERSION;

    /**
     * Generate (or return cached) OpenAPI spec JSON for the given plugin
     * version + route-permission map. The cached spec is reused as long
     * as the plugin version stays the same.
     *
     * @param pluginVersion plugin.yml version
     * @param routePermissions route path → required permission key
     * @return OpenAPI 3.0.3 JSON string
     */
    public static String getSpec(String pluginVersion, Map<String, String> routePermissions) {
        // This is the lock-free fast path. Each volatile field is read once into a local, so the
        // null checks and the returned value use the same reads.
        String cachedVersion = CACHED_SPEC_VERSION;
        String cachedSpec = CACHED_SPEC;
        // The cache key is the plugin version alone. A different route map passed with the same
        // version still gets the stored spec until clearCache runs. A null version never matches,
        // so every call with null rebuilds.
        if (cachedSpec != null && cachedVersion != null && cachedVersion.equals(pluginVersion)) {
            return cachedSpec;
        }
        // Callers that miss the fast path serialize here, which is the same monitor clearCache
        // uses, so only one thread builds at a time.
        synchronized (OpenApiGenerator.class) {
            // The fields are re-read under the lock because another thread may have finished a
            // build for this version while this one was waiting. The recheck returns that spec
            // instead of building twice.
            cachedVersion = CACHED_SPEC_VERSION;
            cachedSpec = CACHED_SPEC;
            if (cachedSpec != null && cachedVersion != null && cachedVersion.equals(pluginVersion)) {
                return cachedSpec;
            }
            // The build runs while holding the lock, so concurrent callers with a new version wait
            // for it rather than producing competing specs.
            String built = build(pluginVersion, routePermissions);
            // The spec is stored before the version. A reader that sees the matching version on
            // the fast path therefore also sees a non-null spec.
            CACHED_SPEC = built;
            CACHED_SPEC_VERSION = pluginVersion;
            return built;
        }
    }

    /** Drops the cached spec so the next call rebuilds it. */
    public static synchronized void clearCache() {
        // Both fields are nulled, so the next getSpec fails its check and rebuilds from whatever
        // route map that call supplies.
        CACHED_SPEC = null;
        CACHED_SPEC_VERSION = null;
    }

    /** Test/insight helper: how many endpoints are exposed publicly? */
    static int countPublicEndpoints(Map<String, String> routePermissions) {
        // This mirrors build's filters: non-/api/ paths, internal endpoints and the two meta paths
        // are left out of the loop. The meta paths are added back as a constant because build
        // always emits them, even when the map lacks them.
        int count = 0;
        for (String path : routePermissions.keySet()) {
            // This is the same prefix rule sortedPaths applies, so routes such as
            // "/dashboard/login" are never counted.
            if (!path.startsWith("/api/")) continue;
            if (INTERNAL_ENDPOINTS.contains(path)) continue;
            // The meta paths are skipped so that a map which does contain them is not counted
            // twice against the fixed +2.
            if ("/api/openapi.json".equals(path)) continue;
            if ("/api/docs".equals(path)) continue;
            count++;
        }
        // +2 for the two meta endpoints (spec + Swagger UI).
        return count + 2;
    }

    // ── Spec construction ──────────────────────────────────────────────

    private static String build(String pluginVersion, Map<String, String> routePermissions) {
        // The builder is pre-sized to 128K characters so that appending every path entry rarely
        // has to grow the buffer.
        StringBuilder sb = new StringBuilder(128 * 1024);
        sb.append("{\n");
        // Everything in this method is raw JSON text. Braces, commas and indentation are written
        // by hand, so each block's closing line must match its opening.
        sb.append("  \"openapi\": \"3.0.3\",\n");

        // info
        sb.append("  \"info\": {\n");
        sb.append("    \"title\": \"NovaSync Plugin REST API\",\n");
        // The plugin version is the only caller-supplied value in the info block, and it is
        // escaped so quotes or backslashes in it cannot break the JSON string.
        sb.append("    \"version\": \"").append(StringEscape.json(pluginVersion)).append("\",\n");
        sb.append("    \"summary\": \"REST API for the NovaSync Paper plugin — admin dashboard, voice, anti-cheat, economy, world management.\",\n");
        // This Markdown text bypasses StringEscape.json, so its escapes are written by hand. Java
        // "\\n" emits a backslash and n, which JSON decodes as a newline. "\\\"" emits \", which
        // is a quote inside the JSON string.
        sb.append("    \"description\": \"## Authentication\\n\\n")
          .append("Most admin endpoints require **session cookie auth** + **CSRF token**:\\n\\n")
          .append("1. Log in via `POST /dashboard/login` with body `{username, password}`. The response sets a session cookie.\\n")
          .append("2. Every state-changing request (POST/PUT/DELETE) must include the `X-Dashboard-Token: nova-dashboard` header.\\n")
          .append("3. Some Nova-mod-only endpoints accept `X-Api-Key: <plugin-issued-key>` (see `/api/block-lookup` family).\\n\\n")
          .append("Use Swagger UI's **Authorize** button to paste your session cookie value once; subsequent **Try it out** calls will include it automatically.\\n\\n")
          .append("## Permissions\\n\\n")
          .append("Every admin endpoint is gated by a fine-grained permission key (~290 keys total). The required key is documented per endpoint under the `security` block.\\n\\n")
          .append("- The **OWNER** role implicitly has every permission.\\n")
          .append("- **Admin** has everything except owner-only operations.\\n")
          .append("- **Moderator** is players + chat + role-assign, no config / console / plugins / backups.\\n")
          .append("- **Viewer** has every `*.view` key only — strict read-only.\\n\\n")
          .append("## Versioning + stability\\n\\n")
          .append("- The `info.version` field is the plugin version. Patch + minor versions don't break public endpoints.\\n")
          .append("- Breaking changes in major versions get a deprecation period announced via the dashboard's update banner + the Discord changelog.\\n\\n")
          .append("## Error shape\\n\\n")
          .append("- `400` — bad input. Body `{\\\"error\\\":\\\"<reason>\\\"}`.\\n")
          .append("- `401` — not authenticated. Redirect to `/dashboard/login`.\\n")
          .append("- `403` — authenticated but missing permission. Body `{\\\"error\\\":\\\"missing-permission\\\",\\\"required\\\":\\\"<key>\\\"}`.\\n")
          .append("- `404` — no such resource.\\n")
          .append("- `429` — rate-limited (mostly Modrinth + bug-report endpoints). Includes `Retry-After`.\\n")
          .append("- `5xx` — server error. Logged to plugin log + ns_admin_audit.\\n\\n")
          .append("## Out-of-scope\\n\\n")
          .append("Internal debug, peer-HMAC, snapshot-streaming, and migration endpoints are filtered out of this spec — they exist on the wire but aren't a stable public API.\",\n");
        sb.append("    \"contact\": {\n");
        sb.append("      \"name\": \"NovaSync support\",\n");
        sb.append("      \"url\": \"https://vendor.example/support\"\n");
        sb.append("    },\n");
        sb.append("    \"license\": {\n");
        sb.append("      \"name\": \"NovaSync — proprietary, server-licensed\"\n");
        sb.append("    }\n");
        sb.append("  },\n");

        // servers
        sb.append("  \"servers\": [\n");
        // A server URL of "/" is relative, so OpenAPI tools resolve it against the address the
        // spec was fetched from. "Try it out" calls then go to the same host.
        sb.append("    { \"url\": \"/\", \"description\": \"This NovaSync server\" }\n");
        sb.append("  ],\n");

        // tags — collect every tag used by registered paths
        sb.append("  \"tags\": [\n");
        // The LinkedHashSet drops duplicate tags while keeping first-seen order. Because the paths
        // are sorted, each tag appears where its alphabetically first route falls.
        Set<String> tagsSeen = new LinkedHashSet<>();
        // Internal endpoints are filtered here as in the paths loop, so a tag used only by hidden
        // routes does not appear in the sidebar.
        for (String path : sortedPaths(routePermissions)) {
            if (INTERNAL_ENDPOINTS.contains(path)) continue;
            String tag = tagFor(path);
            if (tag != null) tagsSeen.add(tag);
        }
        // Always include meta tag
        tagsSeen.add("meta");
        boolean firstTag = true;
        // The comma goes before every tag except the first. Together with the closing "\n  ]" this
        // keeps the array free of a trailing comma.
        for (String tag : tagsSeen) {
            if (!firstTag) sb.append(",\n");
            sb.append("    { \"name\": \"").append(StringEscape.json(tag)).append("\", \"description\": \"")
              .append(StringEscape.json(tagDescription(tag))).append("\" }");
            firstTag = false;
        }
        sb.append("\n  ],\n");

        // components — schemes + reusable schemas
        sb.append("  \"components\": {\n");
        // The scheme names cookieAuth and csrfHeader are referenced by name in the global security
        // block and in metaPath. A rename has to be made in all three places.
        sb.append("    \"securitySchemes\": {\n");
        sb.append("      \"cookieAuth\": {\n");
        sb.append("        \"type\": \"apiKey\",\n");
        sb.append("        \"in\": \"cookie\",\n");
        sb.append("        \"name\": \"NS_SESSION\",\n");
        sb.append("        \"description\": \"Session cookie set by POST /dashboard/login\"\n");
        sb.append("      },\n");
        sb.append("      \"csrfHeader\": {\n");
        sb.append("        \"type\": \"apiKey\",\n");
        sb.append("        \"in\": \"header\",\n");
        sb.append("        \"name\": \"X-Dashboard-Token\",\n");
        sb.append("        \"description\": \"Static CSRF guard. Send the literal value 'nova-dashboard' on every state-changing request.\"\n");
        sb.append("      },\n");
        sb.append("      \"apiKeyHeader\": {\n");
        sb.append("        \"type\": \"apiKey\",\n");
        sb.append("        \"in\": \"header\",\n");
        sb.append("        \"name\": \"X-Api-Key\",\n");
        sb.append("        \"description\": \"Plugin-issued API key for the small Nova-mod surface (block-lookup, world-pull). Configure under Settings → Integrations → API Keys.\"\n");
        sb.append("      }\n");
        sb.append("    },\n");
        // Error and OkResponse are referenced by "$ref" strings in operation. Renaming either
        // schema here breaks those references.
        sb.append("    \"schemas\": {\n");
        // Generic error schema reused by every operation
        sb.append("      \"Error\": {\n");
        sb.append("        \"type\": \"object\",\n");
        sb.append("        \"properties\": { \"error\": { \"type\": \"string\" }, \"required\": { \"type\": \"string\", \"description\": \"Permission key (when 403)\" } },\n");
        sb.append("        \"required\": [\"error\"]\n");
        sb.append("      },\n");
        sb.append("      \"OkResponse\": {\n");
        sb.append("        \"type\": \"object\",\n");
        sb.append("        \"properties\": { \"ok\": { \"type\": \"boolean\" }, \"message\": { \"type\": \"string\" } }\n");
        sb.append("      }\n");
        sb.append("    }\n");
        sb.append("  },\n");

        // default security — cookie + CSRF header
        sb.append("  \"security\": [\n");
        // A single requirement object that lists both schemes means OpenAPI treats them as needed
        // together: the cookie and the header.
        sb.append("    { \"cookieAuth\": [], \"csrfHeader\": [] }\n");
        sb.append("  ],\n");

        // paths
        sb.append("  \"paths\": {\n");
        boolean firstPath = true;
        // Always include the meta endpoints first.
        if (!firstPath) sb.append(",\n");
        // The meta entries are written before the loop. Since at least one entry always precedes
        // the loop, each route entry can start with ",\n" without a first-item check, even when
        // the map is empty.
        sb.append(metaPath("/api/openapi.json", "Get this OpenAPI spec",
            ENDPOINT_NOTES.get("/api/openapi.json"), "meta",
            "{ \"openapi\": \"3.0.3\", \"info\": { ... }, \"paths\": { ... } }"));
        firstPath = false;
        sb.append(",\n");
        sb.append(metaPath("/api/docs", "Open Swagger UI in a browser",
            ENDPOINT_NOTES.get("/api/docs"), "meta",
            "<!doctype html><html>...Swagger UI HTML...</html>"));

        // sortedPaths already drops null, empty and non-/api/ keys, so every path reaching this
        // loop starts with "/api/".
        for (String path : sortedPaths(routePermissions)) {
            if (INTERNAL_ENDPOINTS.contains(path)) continue;
            // Meta paths present in the map are skipped because they were already written above. A
            // second entry would repeat a key in the paths object.
            if ("/api/openapi.json".equals(path) || "/api/docs".equals(path)) continue;
            String permKey = routePermissions.get(path);
            sb.append(",\n");
            sb.append(buildPathEntry(path, permKey));
        }

        // This closes the paths object. The last route entry has no trailing comma, because
        // separators are only ever written before an entry.
        sb.append("\n  }\n");
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * A documentation path is written as a GET-only operation with its own copy of the global
     * security requirement and a single 200 response. There is no permission extension and no
     * error responses.
     */
    private static String metaPath(String path, String summary, String description, String tag, String exampleBody) {
        StringBuilder sb = new StringBuilder();
        sb.append("    \"").append(StringEscape.json(path)).append("\": {\n");
        sb.append("      \"get\": {\n");
        sb.append("        \"summary\": \"").append(StringEscape.json(summary)).append("\",\n");
        // If no curated note exists, the summary is reused as the description so the field is
        // never written empty.
        sb.append("        \"description\": \"").append(StringEscape.json(description == null ? summary : description)).append("\",\n");
        sb.append("        \"tags\": [\"").append(StringEscape.json(tag)).append("\"],\n");
        sb.append("        \"security\": [{ \"cookieAuth\": [], \"csrfHeader\": [] }],\n");
        sb.append("        \"responses\": {\n");
        sb.append("          \"200\": {\n");
        sb.append("            \"description\": \"Success\",\n");
        sb.append("            \"content\": {\n");
        // The example body is escaped and placed inside quotes, so it is a JSON string value.
        // Swagger UI shows it as text, not as a structured object.
        sb.append("              \"application/json\": { \"example\": \"").append(StringEscape.json(exampleBody)).append("\" }\n");
        sb.append("            }\n");
        sb.append("          }\n");
        sb.append("        }\n");
        sb.append("      }\n");
        sb.append("    }");
        return sb.toString();
    }

    /**
     * The methods are chosen from the path name alone. For example, "/api/hub/info" is read-only
     * and gets only GET. "/api/economy/give" is write-only and gets only POST. "/api/players"
     * matches neither list and gets both.
     */
    private static String buildPathEntry(String path, String permKey) {
        boolean readOnly = isReadOnlyByName(path);
        boolean writeOnly = isWriteOnlyByName(path);
        String tag = tagFor(path);
        // The description and summary are computed once and shared by the GET and POST operations
        // of the same path.
        String desc = describeEndpoint(path, permKey);
        String summary = summaryFor(path);

        StringBuilder sb = new StringBuilder();
        sb.append("    \"").append(StringEscape.json(path)).append("\": {\n");

        // GET is emitted unless the name marks the path as write-only.
        if (!writeOnly) {
            sb.append(operation("get", summary, desc, tag, permKey, false));
        }
        if (!readOnly) {
            // The separator is needed only when a GET was just written. For a write-only path the
            // POST is the first member, so no comma goes before it.
            if (!writeOnly) sb.append(",\n");
            sb.append(operation("post", summary, desc, tag, permKey, true));
        }
        // The leading "\n" ends the last operation, which carries no trailing newline of its own,
        // before the path object closes.
        sb.append("\n    }");
        return sb.toString();
    }

    /**
     * One operation object is built per HTTP method. isWrite adds a request body, and every
     * operation gets the same five responses, with the permission key repeated in the extension
     * field and in the 403 text.
     */
    private static String operation(String method, String summary, String description, String tag, String permKey, boolean isWrite) {
        StringBuilder sb = new StringBuilder();
        sb.append("      \"").append(method).append("\": {\n");
        sb.append("        \"summary\": \"").append(StringEscape.json(summary)).append("\",\n");
        sb.append("        \"description\": \"").append(StringEscape.json(description)).append("\",\n");
        sb.append("        \"tags\": [\"").append(StringEscape.json(tag)).append("\"],\n");
        // This vendor extension field, allowed by OpenAPI's x- prefix rule, carries the permission
        // key so tools can read the gate without parsing description text.
        sb.append("        \"x-novasync-permission\": \"").append(StringEscape.json(permKey)).append("\",\n");
        // The write body is documented only as a generic JSON object. No per-endpoint fields are
        // described.
        if (isWrite) {
            sb.append("        \"requestBody\": {\n");
            sb.append("          \"content\": {\n");
            sb.append("            \"application/json\": {\n");
            sb.append("              \"schema\": { \"type\": \"object\" }\n");
            sb.append("            }\n");
            sb.append("          }\n");
            sb.append("        },\n");
        }
        sb.append("        \"responses\": {\n");
        // The 200, 400 and 403 responses point at the shared component schemas. The 401 and 500
        // responses have only a description and no body schema.
        sb.append("          \"200\": { \"description\": \"Success\", \"content\": { \"application/json\": { \"schema\": { \"$ref\": \"#/components/schemas/OkResponse\" } } } },\n");
        sb.append("          \"400\": { \"description\": \"Bad input\", \"content\": { \"application/json\": { \"schema\": { \"$ref\": \"#/components/schemas/Error\" } } } },\n");
        sb.append("          \"401\": { \"description\": \"Not authenticated\" },\n");
        // The key sits inside backticks, so Markdown renderers show it as inline code in the 403
        // description.
        sb.append("          \"403\": { \"description\": \"Missing permission `").append(StringEscape.json(permKey)).append("`\", \"content\": { \"application/json\": { \"schema\": { \"$ref\": \"#/components/schemas/Error\" } } } },\n");
        sb.append("          \"500\": { \"description\": \"Server error\" }\n");
        sb.append("        }\n");
        sb.append("      }");
        return sb.toString();
    }

    // ── Helpers ────────────────────────────────────────────────────────

    private static String tagFor(String path) {
        // This is a linear scan in insertion order that returns the first prefix match. The cost
        // grows with the table, and the result depends entirely on how the entries are ordered.
        for (Map.Entry<String, String> e : TAG_BY_PATH_PREFIX.entrySet()) {
            if (path.startsWith(e.getKey())) return e.getValue();
        }
        // This is reached only for paths outside "/api/", because the "/api/" entry catches
        // everything else.
        return "core";
    }

    private static String tagDescription(String tag) {
        // The case labels must match the tag strings produced by TAG_BY_PATH_PREFIX and the "meta"
        // tag. A new tag without a case silently gets the core description.
        switch (tag) {
            case "voice":             return "Live voice — admin broadcast, listen-feed, transcription, browser /voice page bridge.";
            case "voice-warroom":     return "War Room — admin-to-admin voice + chat + player pull-in (2.16.265+).";
            case "voice-permissions": return "SVC + voicechat permissions (LuckPerms-backed).";
            case "players":           return "Online + offline players, profiles, kick/ban/mute/teleport, kits, give-item.";
            case "world":             return "World-level config — seed, weather, time, dragon respawn, despawn-all.";
            case "world-zones":       return "Player-protected zones (build/break/interact whitelists).";
            case "world-warps":       return "Named teleport warps (admin-curated + player-favorites).";
            case "economy":           return "Currency + ledger + shops + kits + mob rewards + leaderboards.";
            case "anti-cheat":        return "Detector flags (fly / killaura / nofall) + dismiss / whitelist / reset.";
            case "files":             return "File browser + edit + bundled JSON-schemas for Paper/Bukkit/NovaSync configs + 10-deep backup history.";
            case "backups":           return "World + plugin backups (timestamped + off-site push).";
            case "admin":             return "Catch-all admin actions — restart, lockdown, mob-despawn, etc.";
            case "owner":             return "Owner-only management — users, roles, permissions, audit log, ownership transfer.";
            case "self-service":      return "Per-admin self-service — own notification routing, BYOK metadata.";
            case "auto-update":       return "Plugin auto-update (Stable / Fast channels with PIN-gated unlock).";
            case "hub":               return "Self-hosted hub control + native installer manifest.";
            case "novalink":          return "NovaLink directory — public server-share registration on link.vendor.example.";
            case "identity":          return "Server identity — name, MOTD, icon, hub-URL hostname.";
            case "groups":            return "In-game groups / clans / families with shared build protection.";
            case "roles":             return "In-game role catalog — Player / Builder / Trusted / Admin / Owner.";
            case "permissions":       return "LuckPerms-backed permission grants (filtered to NovaSync-managed catalog).";
            case "scheduler":         return "Timed task scheduler — restart / broadcast / command runs.";
            case "console":           return "Bukkit console output + command exec.";
            case "analytics":         return "Per-server analytics — sessions, playtime distributions, tick / TPS history.";
            case "performance":       return "Deep metrics — MSPT, GC, JVM pools, entity / hopper counts.";
            case "chat-moderation":   return "Chat-flag review queue + bulk-action.";
            case "bug-reports":       return "Submit + view bug reports (forwarded to hub).";
            case "invites":           return "One-shot whitelist invite tokens.";
            case "whitelist":         return "Whitelist add/remove + pending-on-join queue.";
            case "settings":          return "Per-section settings GET/POST (network / anti-cheat / notifications / etc).";
            case "license":           return "Plugin license activation + clear (paid feature gating).";
            case "notifications":     return "Notification audit log (per-channel send history).";
            case "welcome-book":      return "First-join Welcome Book chapter editor.";
            case "plugins-modrinth":  return "Modrinth browse-and-install (search + project + install + update-check).";
            case "meta":              return "API documentation surfaces — spec + Swagger UI.";
            default:                  return "Core admin endpoints (gated on dashboard.access).";
        }
    }

    /**
     * Each suffix includes its slash. So "/api/hub/info" is read-only, while
     * "/api/world/seed-info" does not end in "/info" and is not caught here.
     */
    private static boolean isReadOnlyByName(String path) {
        // Heuristic — endpoints whose name ends with /info, /state, /list etc.
        // are documented as GET only.
        return path.endsWith("/info") || path.endsWith("/state") || path.endsWith("/status")
            || path.endsWith("/audit") || path.endsWith("/events") || path.endsWith("/list")
            || path.endsWith("/preview") || path.endsWith("/stats");
    }

    /**
     * The same whole-segment suffix rule applies here. For example, "/api/anticheat/whitelist"
     * ends in "/whitelist" and is documented as POST only, while "/api/whitelist/list" matches the
     * read-only list instead.
     */
    private static boolean isWriteOnlyByName(String path) {
        // Endpoints whose name strongly suggests state-changing: /save /create /delete /restart /install.
        return path.endsWith("/save") || path.endsWith("/create") || path.endsWith("/delete")
            || path.endsWith("/restart") || path.endsWith("/reload") || path.endsWith("/cancel")
            || path.endsWith("/start") || path.endsWith("/promote") || path.endsWith("/yank")
            || path.endsWith("/send") || path.endsWith("/give") || path.endsWith("/take")
            || path.endsWith("/set") || path.endsWith("/reset") || path.endsWith("/dismiss")
            || path.endsWith("/forget") || path.endsWith("/approve") || path.endsWith("/reject")
            || path.endsWith("/regive") || path.endsWith("/install") || path.endsWith("/factory-reset")
            || path.endsWith("/respawn-dragon") || path.endsWith("/despawn-mobs") || path.endsWith("/despawn-items")
            || path.endsWith("/change-seed") || path.endsWith("/upload-plugin") || path.endsWith("/plugin-toggle")
            || path.endsWith("/plugin-delete") || path.endsWith("/install-recommended")
            || path.endsWith("/force-register") || path.endsWith("/unregister") || path.endsWith("/switch-url")
            || path.endsWith("/restart-local") || path.endsWith("/redetect-public-host") || path.endsWith("/relaunch-via-startscript")
            || path.endsWith("/op-self") || path.endsWith("/lockdown")
            || path.endsWith("/cross-server-toggle") || path.endsWith("/admin-broadcast")
            || path.endsWith("/admin-command") || path.endsWith("/issue-token")
            || path.endsWith("/revoke-token") || path.endsWith("/preauth-listen")
            || path.endsWith("/admin-transcribe") || path.endsWith("/broadcast")
            || path.endsWith("/icon-upload") || path.endsWith("/teleport")
            || path.endsWith("/kick") || path.endsWith("/spectate")
            || path.endsWith("/unspectate") || path.endsWith("/tp-to-player")
            || path.endsWith("/give-item") || path.endsWith("/player-set-item")
            || path.endsWith("/player-inventory-copy") || path.endsWith("/remove-by-uuid")
            || path.endsWith("/seed-info") || path.endsWith("/pardon-active")
            || path.endsWith("/anticheat-clear") || path.endsWith("/offsite-backup")
            || path.endsWith("/test") || path.endsWith("/copy")
            || path.endsWith("/exec") || path.endsWith("/clear")
            || path.endsWith("/forget-all") || path.endsWith("/reset-all")
            || path.endsWith("/bulk-clear-old") || path.endsWith("/whitelist")
            || path.endsWith("/swap-tunnel") || path.endsWith("/purge-orphans")
            || path.endsWith("/verify") || path.endsWith("/shop-delete")
            || path.endsWith("/shop-edit") || path.endsWith("/kit-create")
            || path.endsWith("/kit-delete") || path.endsWith("/streak-admin")
            || path.endsWith("/resync-all") || path.endsWith("/assign")
            || path.endsWith("/unlock-fast");
    }

    /**
     * The permission key is appended as plain text, not escaped here. operation and metaPath
     * escape the whole description when they write it.
     */
    private static String describeEndpoint(String path, String permKey) {
        String curated = ENDPOINT_NOTES.get(path);
        // Two spaces separate the curated note from the appended sentence. For example,
        // "/api/economy/give" yields its ledger note followed by "  Required permission: `<key>`."
        if (curated != null) return curated + "  Required permission: `" + permKey + "`.";
        return "Endpoint at `" + path + "` — required permission `" + permKey + "`. See dashboard for interactive use.";
    }

    /**
     * The summary is the last path segment, title-cased. For example, "/api/admin/give-item" gives
     * the segment "give-item", then "give item", then "Give Item".
     */
    private static String summaryFor(String path) {
        // Last path segment, humanized.
        String name = path;
        // A slash that is not the final character means a non-empty last segment exists, so it is
        // taken directly.
        int slash = name.lastIndexOf('/');
        if (slash >= 0 && slash < name.length() - 1) {
            name = name.substring(slash + 1);
        } else if (name.endsWith("/")) {
            // Path ends with "/" — use the segment BEFORE the trailing slash.
            String head = path.substring(0, path.length() - 1);
            // For "/api/foo/" the head is "/api/foo", its last slash is at index 4, and the
            // segment becomes "foo". A slash2 of -1 would make substring start at 0.
            int slash2 = head.lastIndexOf('/');
            name = head.substring(slash2 + 1);
        }
        // The bare path "/" reaches this point with an empty segment, so the summary becomes "/"
        // itself.
        if (name.isEmpty()) name = path; // last-resort fallback
        // foo-bar → Foo Bar
        name = name.replace('-', ' ');
        StringBuilder sb = new StringBuilder();
        boolean cap = true;
        // A letter is capitalized at the start and after each whitespace character. Every other
        // character is copied unchanged, so existing capitals are kept.
        for (char c : name.toCharArray()) {
            if (Character.isWhitespace(c)) { sb.append(c); cap = true; }
            else if (cap)  { sb.append(Character.toUpperCase(c)); cap = false; }
            else           { sb.append(c); }
        }
        return sb.toString();
    }

    /**
     * Null, empty and non-/api/ keys are dropped, and the rest are returned sorted. A fresh list
     * is built on every call, and build calls this twice.
     */
    private static List<String> sortedPaths(Map<String, String> routePermissions) {
        List<String> paths = new ArrayList<>();
        for (String path : routePermissions.keySet()) {
            // An empty or null key would give a meaningless entry in the paths object, so it is
            // dropped before the prefix check.
            if (path == null || path.isEmpty()) continue;
            // Only /api/ routes are documented.
            if (!path.startsWith("/api/")) continue;
            paths.add(path);
        }
        // This is natural String order, by char code. "/api/a-b" sorts before "/api/a/b" because
        // '-' (45) is below '/' (47), and uppercase letters sort before lowercase.
        Collections.sort(paths);
        return paths;
    }
}
