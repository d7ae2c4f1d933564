package com.cyririo.sync.http;

import com.cyririo.sync.DashboardAdmins;
import com.cyririo.sync.DashboardHandler;
import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.OffsiteBackupManager;
import com.cyririo.sync.ServerControlManager;
import com.cyririo.sync.UpdateManager;
import com.cyririo.sync.db.PendingInventoryDao;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /api/admin/*}: plug-in update and update channel, restart, spectating a player, the
 * off-site backup push, and reading/editing a player's inventory or ender chest (edits go through
 * the pending-inventory queue and are applied at once when the player is online). Beside restart:
 * the curated server.properties keys and the JVM heap ({@code /api/settings/server-properties},
 * {@code /api/settings/jvm}); both apply at the next start.
 */
public class AdminApiHandler extends BaseApiHandler {

    public AdminApiHandler(NovaSyncPlugin plugin, DatabaseManager db, HttpSharedState state) {
        super(plugin, db, state);
    }

    @Override
    public void registerEndpoints(HttpServer s) {
        route(s, "/api/admin/update", null, "owner.update.install", (ex, b) -> {
            UpdateManager um = need(plugin.getUpdateManager());
            if (b != null) {
                String cancel = extractJsonString(b, "cancel");
                if (cancel != null) { ok(ex, obj("cancelled", um.cancel(UUID.fromString(cancel)))); return; }
                if (um.startUpdate(req(b, "version"), req(b, "url"), extractJsonLong(b, "sizeBytes", 0),
                        extractJsonString(b, "sha256"), extractJsonInt(b, "graceSeconds", 30)) == null) {
                    safeSendJson(ex, 409, "{\"error\":\"an update is already running\"}");
                    return;
                }
            }
            ok(ex, um.toStatusJson());
        });
        route(s, "/api/admin/update-channel/status", null, NO, (ex, b) -> {
            if ("1".equals(query(ex).get("refresh"))) plugin.checkLatestPublishedVersionSync();
            ok(ex, channelJson());
        });
        route(s, "/api/admin/update-channel/set", NO, "owner.update.install", (ex, b) -> {
            String ch = req(b, "channel").toLowerCase(Locale.ROOT);
            if (!ch.equals("stable") && !ch.equals("fast")) throw new IllegalArgumentException("channel must be stable|fast");
            plugin.getConfig().set("update.channel", ch);
            plugin.saveConfig();
            ok(ex, channelJson());
        });
        route(s, "/api/admin/restart", null, "config.reload", (ex, b) -> {
            ServerControlManager scm = need(plugin.getServerControlManager());
            if (b != null) {
                int delay = extractJsonInt(b, "delaySeconds", plugin.getRestartWarningSeconds());
                sync(() -> { scm.scheduleRestart(delay); return null; });
            }
            ok(ex, obj("scheduled", b != null, "mode", scm.getMode(), "description", scm.getModeDescription(),
                "restartRequired", scm.isRestartRequired(), "supervised", scm.isLaunchedBySupervisor(),
                "startScript", scm.hasStartScript(), "willAutoRelaunch", scm.willAutoRelaunch()));
        });
        route(s, "/api/settings/server-properties", "config.view", "config.edit", (ex, b) -> {
            ServerControlManager scm = need(plugin.getServerControlManager());
            if (b != null) {
                String props = extractJsonString(b, "properties");
                JsonElement el = props == null ? null : JsonParser.parseString(props);
                if (el == null || !el.isJsonObject()) throw new IllegalArgumentException("properties must be an object");
                Map<String, String> updates = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                    if (!ServerControlManager.CURATED_KEYS.contains(e.getKey())) throw new IllegalArgumentException("not a curated key: " + e.getKey());
                    updates.put(e.getKey(), e.getValue().getAsString());
                }
                List<String> changes = scm.writeServerProperties(updates);
                if (!changes.isEmpty()) scm.markRestartRequired("server.properties: " + String.join(", ", updates.keySet()));
                ok(ex, obj("changes", changes));
                return;
            }
            ok(ex, obj("keys", ServerControlManager.CURATED_KEYS, "properties", scm.readCuratedProperties(), "restartRequired", scm.isRestartRequired()));
        });
        route(s, "/api/settings/jvm", "config.view", "config.edit", (ex, b) -> {
            ServerControlManager scm = need(plugin.getServerControlManager());
            if (b != null) {
                Integer xms = extractJsonIntegerOrNull(b, "xmsMb"), xmx = extractJsonIntegerOrNull(b, "xmxMb");
                if (xms == null || xmx == null) throw new IllegalArgumentException("xmsMb and xmxMb are required");
                scm.writeJvmInfo(xms, xmx);
                ok(ex, obj("ok", true, "jvm", scm.readJvmInfo(), "restartRequired", true));
                return;
            }
            ok(ex, obj("jvm", scm.readJvmInfo(), "restartRequired", scm.isRestartRequired(), "mode", scm.getMode()));
        });
        route(s, "/api/admin/spectate", NO, null, (ex, b) -> spectate(ex, req(b, "target")));
        route(s, "/api/admin/unspectate", NO, null, (ex, b) -> spectate(ex, null));
        route(s, "/api/admin/offsite-backup", "backups.view", "backups.create", (ex, b) -> {
            OffsiteBackupManager obm = need(plugin.getOffsiteBackupManager());
            if (b != null) {
                if (!obm.isEnabled()) throw new IllegalArgumentException("offsite backup is disabled (backup.offsite.enabled: false)");
                if (!obm.isConnected()) throw new IllegalArgumentException("offsite backup not connected: " + obm.getLastError());
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                    obm.triggerUpload(r -> plugin.getLogger().info("[OffsiteBackup] " + r)));
            }
            ok(ex, obj("started", b != null, "enabled", obm.isEnabled(), "connected", obm.isConnected(), "uploading", obm.isUploading(),
                "lastError", obm.getLastError(), "lastUploadKey", obm.getLastUploadKey(), "provider", obm.getProvider()));
        });
        route(s, "/api/admin/player-inventory", "players.inspect-inventory", "players.inventory-edit", (ex, b) -> inventory(ex, b, false));
        route(s, "/api/admin/player-ender-chest", "players.inspect-inventory", "players.inventory-edit", (ex, b) -> inventory(ex, b, true));
    }

    // ── Routes ──

    private String channelJson() {
        return obj("channel", plugin.getConfig().getString("update.channel", "stable"), "effective", plugin.getEffectiveUpdateChannel(),
            "fastUnlocked", plugin.getConfig().getBoolean("update.fast-unlocked", false), "current", plugin.getDescription().getVersion(),
            "latest", plugin.getLatestPublishedVersion(), "checkedMs", plugin.getLatestVersionCheckedMs(),
            "error", plugin.getLatestVersionError(), "marker", plugin.getLatestVersionMarkerUsed());
    }

    /** The session admin's linked, online player spectates {@code target}; null restores the saved state. */
    private void spectate(HttpExchange ex, String target) throws Exception {
        DashboardAdmins.Admin me = requireAdminSession(ex);
        if (me == null) return;
        String err = sync(() -> {
            Player v = me.mcUuid != null ? Bukkit.getPlayer(UUID.fromString(me.mcUuid)) : me.mcName != null ? Bukkit.getPlayerExact(me.mcName) : null;
            if (v == null) return "your linked Minecraft account is not online";
            if (target != null) {
                Player t = Bukkit.getPlayerExact(target);
                if (t == null) return target + " is not online";
                // Spectating again keeps the state saved before the first spectate.
                NovaSyncPlugin.SpectatorPrevState prev = new NovaSyncPlugin.SpectatorPrevState(v.getGameMode(), v.getLocation().clone());
                if (v.getGameMode() == GameMode.SPECTATOR) plugin.getSpectatorPrevState().putIfAbsent(v.getUniqueId(), prev);
                else plugin.getSpectatorPrevState().put(v.getUniqueId(), prev);
                v.setGameMode(GameMode.SPECTATOR);
                v.teleport(t.getLocation());
                try { v.setSpectatorTarget(t); } catch (Throwable ignored) {}
                return null;
            }
            NovaSyncPlugin.SpectatorPrevState prev = plugin.getSpectatorPrevState().remove(v.getUniqueId());
            if (prev == null) return "you were not placed in spectator mode by the dashboard";
            try { v.setSpectatorTarget(null); } catch (Throwable ignored) {}
            v.setGameMode(prev.gameMode);
            if (prev.location != null) v.teleport(prev.location);
            return null;
        });
        safeSendJson(ex, err == null ? 200 : 409, err == null ? "{\"ok\":true}" : obj("error", err));
    }

    /**
     * GET ?player=|uuid= → the contents (online) or the queued edit count (offline). POST
     * {player|uuid, container, slot, item} or {player|uuid, changes:[{container, slot, item}]}: queued,
     * then applied at once if the player is online. Items: null, {material, amount} or {b64}.
     */
    private void inventory(HttpExchange ex, String b, boolean ender) throws Exception {
        Map<String, String> q = query(ex);
        String name = b == null ? q.get("player") : extractJsonString(b, "player");
        String id = b == null ? q.get("uuid") : extractJsonString(b, "uuid");
        Player online = id != null ? Bukkit.getPlayer(UUID.fromString(id)) : name != null ? Bukkit.getPlayerExact(name) : null;
        UUID uuid = online != null ? online.getUniqueId() : id != null ? UUID.fromString(id) : null;
        if (uuid == null && name != null && db != null) {
            String found = db.findPlayerUuidByName(name);
            if (found != null) uuid = UUID.fromString(found);
        }
        if (uuid == null) throw new IllegalArgumentException("unknown player");
        if (b == null) {
            if (online == null) { ok(ex, obj("online", false, "pending", PendingInventoryDao.countPendingInventoryChanges(need(db), uuid))); return; }
            Player p = online;
            ok(ex, GSON.toJson(sync(() -> ender ? map("online", true, "enderchest", items(p.getEnderChest(), 27))
                : map("online", true, "inventory", items(p.getInventory(), 36), "armor", items(p.getInventory().getArmorContents()),
                    "offhand", item(p.getInventory().getItemInOffHand())))));
            return;
        }
        List<String> changes = extractJsonStringArray(b, "changes");
        if (changes.isEmpty()) changes = List.of(b);
        List<String[]> queue = new ArrayList<>();
        for (String c : changes) {
            String container = ender ? "enderchest" : String.valueOf(extractJsonString(c, "container"));
            int slot = extractJsonInt(c, "slot", -1);
            int max = switch (container) { case "inventory" -> 36; case "armor" -> 4; case "offhand" -> 1; case "enderchest" -> 27; default -> 0; };
            if (max == 0) throw new IllegalArgumentException("container must be inventory|armor|offhand");
            if (slot < 0 || slot >= max) throw new IllegalArgumentException("slot out of range for " + container);
            String it = extractJsonString(c, "item");
            if (it == null || "null".equals(it)) it = null;
            else {
                String mat = extractJsonString(it, "material"), b64 = extractJsonString(it, "b64");
                Material m = mat == null ? null : Material.matchMaterial(mat);
                try {
                    if (b64 != null) ItemStack.deserializeBytes(Base64.getDecoder().decode(b64));
                } catch (RuntimeException e) { throw new IllegalArgumentException("b64 is not a serialized item"); }
                if (b64 == null && m == null) throw new IllegalArgumentException("item needs a known material or b64");
                if ((m == null || highValue(m)) && !requirePermission(ex, "players.inventory-edit-high-value")) return;
            }
            queue.add(new String[] { container, Integer.toString(slot), it });
        }
        String actor = auditActor(ex);
        for (String[] c : queue) {
            PendingInventoryDao.enqueuePendingInventoryChange(need(db), uuid, name, c[0], Integer.parseInt(c[1]), c[2], actor);
        }
        DashboardHandler dh = plugin.getDashboardHandler();
        UUID target = uuid;
        boolean applied = online != null && dh != null && sync(() -> {
            Player p = Bukkit.getPlayer(target);
            if (p == null) return false;
            dh.applyPendingInventoryChangesForPlayer(p);
            return true;
        });
        ok(ex, obj("ok", true, "queued", queue.size(), "applied", applied));
    }

    /** Netherite, elytra, totems, beacons and heads need the OWNER-only high-value permission. */
    private static boolean highValue(Material m) {
        String n = m.name();
        return n.startsWith("NETHERITE_") || n.equals("ELYTRA") || n.equals("TOTEM_OF_UNDYING") || n.equals("BEACON")
            || n.endsWith("_HEAD") || n.endsWith("_SKULL");
    }

    private static List<Object> items(Inventory inv, int n) {
        ItemStack[] a = new ItemStack[n];
        for (int i = 0; i < n; i++) a[i] = inv.getItem(i);
        return items(a);
    }

    private static List<Object> items(ItemStack[] a) {
        List<Object> out = new ArrayList<>();
        for (ItemStack it : a) out.add(item(it));
        return out;
    }

    private static Object item(ItemStack it) {
        if (it == null || it.getType() == Material.AIR) return null;
        return map("material", it.getType().name(), "amount", it.getAmount(), "b64", Base64.getEncoder().encodeToString(it.serializeAsBytes()));
    }
}
