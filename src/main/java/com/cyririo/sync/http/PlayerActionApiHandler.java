/*
 * Serves the dashboard's POST endpoint that applies one moderation or management action to one
 * named player. The handler authenticates the caller, reads action and target from the JSON body,
 * checks the action against a fixed set and a per-action minimum role, and writes an audit entry.
 * It then hands the work to the server main thread through the Bukkit scheduler. The scheduled
 * task completes a CompletableFuture with a JSON string, which the HTTP thread waits up to 10
 * seconds for and sends back with status 200. The two inventory helpers give reset_player and
 * unreset_player a shared Base64 format for snapshots stored through the database manager.
 */
package com.cyririo.sync.http;

import com.cyririo.sync.DashboardAdmins;
import com.cyririo.sync.DashboardHandler;
import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.RoleManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Handles player management actions from the dashboard.
 */
public class PlayerActionApiHandler extends BaseApiHandler {

    /**
     * Supplies the appeal text used when kicking and banning, and relays transfers for players who
     * are not on this node.
     */
    private final DashboardHandler dh;

    public PlayerActionApiHandler(NovaSyncPlugin plugin, DatabaseManager db,
                                   HttpSharedState state, DashboardHandler dh) {
        // The base class keeps plugin, db and the shared HTTP state. db is used here for the audit
        // log, frozen players and snapshots, while the ban and unban paths fetch the manager again
        // from the plugin.
        super(plugin, db, state);
        this.dh = dh;
    }

    @Override
    public void registerEndpoints(HttpServer server) {
        // One context path serves every action, and the action name in the body selects the
        // branch.
        gctx(server, "/api/player-action", this::handlePlayerAction);
    }

    // ============================================================
    // POST /api/player-action
    // ============================================================

    private void handlePlayerAction(HttpExchange exchange) throws IOException {
        // Authorization is checked before the method, so an unauthorized GET gets the unauthorized
        // reply rather than 405.
        if (!isAdminAuthorized(exchange)) { sendUnauthorized(exchange); return; }
        // A length of -1 in sendResponseHeaders means no response body, so non-POST requests get a
        // bare 405.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        // The whole body is kept as a string because several branches read more fields from it
        // later, such as reason, durationSeconds, adminNote and targetRegion.
        String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String action = extractJsonString(body, "action");
        String target = extractJsonString(body, "target");

        // A null from extractJsonString and an empty string are treated alike: either field
        // missing gets 400 before any role check.
        if (action == null || target == null || action.isEmpty() || target.isEmpty()) {
            safeSendJson(exchange, 400, "{\"error\":\"Missing action or target\"}");
            return;
        }

        // Validate action
        Set<String> allowed = new HashSet<>(Arrays.asList(
            "kick", "ban", "mute", "freeze", "unfreeze",
            "whitelist", "unban", "op", "deop",
            "rollback_blocks", "restore_blocks", "reset_player", "unreset_player",
            "unmute", "unwhitelist", "transfer", "swarm", "swarm-clear"
        ));
        // The check is case-insensitive, so "KICK" passes and is handled as "kick", because every
        // later comparison uses the lowercased form. Unknown names stop here with 400 before any
        // role check or audit entry.
        if (!allowed.contains(action.toLowerCase())) {
            safeSendJson(exchange, 400, "{\"error\":\"Invalid action\"}");
            return;
        }

        // OP,DEOP, rollback_blocks, restore_blocks, reset_player, unreset_player, transfer admin only
        Set<String> adminOnlyActions = new HashSet<>(Arrays.asList(
            "op", "deop", "rollback_blocks", "restore_blocks",
            "reset_player", "unreset_player", "transfer"
        ));
        // Seven actions need ADMIN and the other eleven allowed actions need MODERATOR; for
        // example "transfer" needs ADMIN and "mute" needs MODERATOR.
        DashboardAdmins.Role minRole = adminOnlyActions.contains(action.toLowerCase())
            ? DashboardAdmins.Role.ADMIN : DashboardAdmins.Role.MODERATOR;
        // When requireRole returns false the handler returns at once and sends nothing further
        // itself.
        if (!requireRole(exchange, minRole)) return;

        // The audit entry is written before the action runs, so it records attempts, including
        // ones that later fail or time out. The recorded action is prefixed, e.g. "player_ban".
        db.logAudit(auditActor(exchange), "player_" + action.toLowerCase(), target, null, clientIpFor(exchange));

        try {
            // The future carries the JSON reply from the main-thread task back to this HTTP
            // thread; each branch completes it and then returns.
            CompletableFuture<String> future = new CompletableFuture<>();
            String act = action.toLowerCase();
            // Bukkit world and player state may only be changed from the main server thread, so
            // every action runs inside this scheduled task while the HTTP thread blocks on the
            // future.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                try {
                    // Freezing an online player applies three effects and records the UUID both in
                    // the plugin's in-memory frozen set and in the database, together with the
                    // acting admin.
                    if ("freeze".equals(act)) {
                        Player p = Bukkit.getPlayerExact(target);
                        if (p != null && p.isOnline()) {
                            // Each effect lasts 72000 ticks, one hour at the standard 20 ticks per
                            // second, with amplifier 255 for slowness and mining fatigue and 5 for
                            // blindness. The two false flags make the effects non-ambient and hide
                            // their particles.
                            p.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.SLOWNESS, 72000, 255, false, false));
                            p.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.MINING_FATIGUE, 72000, 255, false, false));
                            p.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.BLINDNESS, 72000, 5, false, false));
                            plugin.getFrozenPlayers().add(p.getUniqueId());
                            // auditActor reads from the same exchange the HTTP thread still holds
                            // open while it waits on the future.
                            db.addFrozenPlayer(p.getUniqueId().toString(), auditActor(exchange));
                            future.complete("{\"success\":true,\"action\":\"freeze\",\"target\":\"" + jsonEscape(target) + "\"}");
                            return;
                        }
                        // Player not online queue for when they join
                        OfflinePlayer off = Bukkit.getOfflinePlayer(target);
                        if (off.hasPlayedBefore()) {
                            plugin.getFrozenPlayers().add(off.getUniqueId());
                            db.addFrozenPlayer(off.getUniqueId().toString(), auditActor(exchange));
                            future.complete("{\"success\":true,\"action\":\"freeze\",\"target\":\"" + jsonEscape(target) + "\",\"note\":\"Player offline — freeze will apply on next join\"}");
                            return;
                        }
                        future.complete("{\"success\":false,\"error\":\"Player not found\"}");
                        return;
                    }
                    // Mirror of freeze: removes the three effect types, then clears the UUID from
                    // the in-memory set and the database. The online lookup here uses getPlayer
                    // rather than getPlayerExact.
                    if ("unfreeze".equals(act)) {
                        Player p = Bukkit.getPlayer(target);
                        if (p != null && p.isOnline()) {
                            p.removePotionEffect(org.bukkit.potion.PotionEffectType.SLOWNESS);
                            p.removePotionEffect(org.bukkit.potion.PotionEffectType.MINING_FATIGUE);
                            p.removePotionEffect(org.bukkit.potion.PotionEffectType.BLINDNESS);
                            plugin.getFrozenPlayers().remove(p.getUniqueId());
                            db.removeFrozenPlayer(p.getUniqueId().toString());
                            future.complete("{\"success\":true,\"action\":\"unfreeze\",\"target\":\"" + jsonEscape(target) + "\"}");
                            return;
                        }
                        // Player not online: remove from the frozen set and DB if known
                        OfflinePlayer off = Bukkit.getOfflinePlayer(target);
                        if (off.hasPlayedBefore()) {
                            plugin.getFrozenPlayers().remove(off.getUniqueId());
                            db.removeFrozenPlayer(off.getUniqueId().toString());
                            future.complete("{\"success\":true,\"action\":\"unfreeze\",\"target\":\"" + jsonEscape(target) + "\"}");
                            return;
                        }
                        future.complete("{\"success\":false,\"error\":\"Player not found\"}");
                        return;
                    }
                    // Both block actions run the co console command over a fixed 30-day window for
                    // the named user. The name is checked first because it is spliced into the
                    // command text, and the command is refused when getCoreProtectAPI returns
                    // null.
                    if ("rollback_blocks".equals(act)) {
                        if (!isValidPlayerName(target)) {
                            future.complete("{\"success\":false,\"error\":\"invalid target name\"}");
                            return;
                        }
                        if (plugin.getCoreProtectAPI() == null) {
                            future.complete("{\"success\":false,\"error\":\"CoreProtect not installed\"}");
                            return;
                        }
                        // The command is only dispatched; its progress goes to the console, and
                        // the reply reports that it started, not that it finished.
                        org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(), "co rollback u:" + target + " t:30d");
                        future.complete("{\"success\":true,\"action\":\"rollback_blocks\",\"target\":\"" + jsonEscape(target) + "\",\"message\":\"Rollback started for " + jsonEscape(target) + " (30 days). Check console for progress.\"}");
                        return;
                    }
                    if ("restore_blocks".equals(act)) {
                        if (!isValidPlayerName(target)) {
                            future.complete("{\"success\":false,\"error\":\"invalid target name\"}");
                            return;
                        }
                        if (plugin.getCoreProtectAPI() == null) {
                            future.complete("{\"success\":false,\"error\":\"CoreProtect not installed\"}");
                            return;
                        }
                        org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(), "co restore u:" + target + " t:30d");
                        future.complete("{\"success\":true,\"action\":\"restore_blocks\",\"target\":\"" + jsonEscape(target) + "\",\"message\":\"Restore started for " + jsonEscape(target) + " (30 days). Check console for progress.\"}");
                        return;
                    }
                    // Order matters: the snapshot is saved before anything is cleared, so
                    // unreset_player can put back inventory, ender chest, XP, game mode, health,
                    // food, saturation and the previous role.
                    if ("reset_player".equals(act)) {
                        if (!isValidPlayerName(target)) {
                            future.complete("{\"success\":false,\"error\":\"invalid target name\"}");
                            return;
                        }
                        Player p = Bukkit.getPlayerExact(target);
                        StringBuilder details = new StringBuilder();
                        if (p != null && p.isOnline()) {
                            // Save full snapshot for unreset
                            String roleName = "";
                            RoleManager rm2 = plugin.getRoleManager();
                            if (rm2 != null) {
                                RoleManager.Role currentRole = rm2.getPlayerRole(p.getUniqueId());
                                if (currentRole != null) roleName = currentRole.name();
                            }
                            // serializeInventory returns an empty string on failure, so a snapshot
                            // can hold an empty inventory field; unreset skips empty fields rather
                            // than clearing that inventory.
                            db.savePlayerSnapshot(p.getUniqueId().toString(), p.getName(),
                                    serializeInventory(p.getInventory()),
                                    serializeInventory(p.getEnderChest()),
                                    p.getLevel(), p.getExp(), p.getGameMode().name(),
                                    p.getHealth(), p.getFoodLevel(), p.getSaturation(), roleName);

                            p.getInventory().clear();
                            p.getEnderChest().clear();
                            p.setExp(0);
                            p.setLevel(0);
                            p.setGameMode(org.bukkit.GameMode.SURVIVAL);
                            p.setAllowFlight(false);
                            // Every active effect is removed by type, including any applied by
                            // freeze.
                            for (org.bukkit.potion.PotionEffect effect : p.getActivePotionEffects()) {
                                p.removePotionEffect(effect.getType());
                            }
                            // getMaxHealth reads the player's current maximum, so a changed
                            // maximum is honoured; food and saturation go to 20.
                            p.setHealth(p.getMaxHealth());
                            p.setFoodLevel(20);
                            p.setSaturation(20f);
                            details.append("snapshot_saved,inventory,enderchest,xp,gamemode,effects,health,food");
                        } else {
                            // Offline targets get no snapshot; only the role reset and the block
                            // rollback below still apply to them.
                            details.append("offline(role_only)");
                        }
                        // The role reset runs for online and offline targets. An offline UUID
                        // comes from the database by name, and without a match the role step is
                        // skipped and left out of details.
                        RoleManager rm = plugin.getRoleManager();
                        if (rm != null) {
                            RoleManager.Role defaultRole = rm.getDefaultRole();
                            if (defaultRole != null) {
                                String uuid = null;
                                if (p != null) {
                                    uuid = p.getUniqueId().toString();
                                } else {
                                    uuid = db.getPlayerUuidByName(target);
                                }
                                if (uuid != null) {
                                    // UUID.fromString throws on a malformed stored value, which
                                    // ends the task through the outer catch with an error reply
                                    // after the steps above have already run.
                                    rm.setPlayerRole(java.util.UUID.fromString(uuid), target, defaultRole.name(), null);
                                    details.append(",role=" + defaultRole.name());
                                }
                            }
                        }
                        // Block rollback is optional here: without the plugin API the reset still
                        // succeeds and details lack blocks_rolled_back.
                        if (plugin.getCoreProtectAPI() != null) {
                            org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(), "co rollback u:" + target + " t:30d");
                            details.append(",blocks_rolled_back=true");
                        }
                        // details is a comma-separated list; e.g. an online player with a default
                        // role named MEMBER gives
                        // "snapshot_saved,inventory,enderchest,xp,gamemode,effects,health,food,role=MEMBER",
                        // plus ",blocks_rolled_back=true" when the rollback ran.
                        future.complete("{\"success\":true,\"action\":\"reset_player\",\"target\":\"" + jsonEscape(target) + "\",\"message\":\"Player reset (snapshot saved — use Unreset to undo): " + jsonEscape(details.toString()) + "\"}");
                        return;
                    }
                    if ("unreset_player".equals(act)) {
                        if (!isValidPlayerName(target)) {
                            future.complete("{\"success\":false,\"error\":\"invalid target name\"}");
                            return;
                        }
                        // Restore player from saved snapshot — requires player to be online
                        Player p = Bukkit.getPlayer(target);
                        if (p != null && p.isOnline()) {
                            String uuid = p.getUniqueId().toString();
                            // The snapshot is keyed by UUID, not by name. A null map means no
                            // snapshot row, and since a successful unreset deletes the snapshot at
                            // the end, a second unreset of the same player lands here.
                            Map<String, Object> snap = db.getPlayerSnapshot(uuid);
                            if (snap == null) {
                                future.complete("{\"success\":false,\"error\":\"No snapshot found for " + jsonEscape(target) + ". Was this player ever reset?\"}");
                                return;
                            }
                            // Restore inventory
                            String invData = snap.get("inventory") != null ? snap.get("inventory").toString() : "";
                            String ecData = snap.get("ender_chest") != null ? snap.get("ender_chest").toString() : "";
                            // deserializeInventory throws on bad data, and the outer catch then
                            // replies with the error. If the ender chest fails after the main
                            // inventory succeeded, the main inventory stays restored, later fields
                            // are untouched and the snapshot is kept.
                            if (!invData.isEmpty()) deserializeInventory(p.getInventory(), invData);
                            if (!ecData.isEmpty()) deserializeInventory(p.getEnderChest(), ecData);
                            // Restore XP
                            p.setLevel(((Number) snap.getOrDefault("xp_level", 0)).intValue());
                            p.setExp(((Number) snap.getOrDefault("xp_progress", 0f)).floatValue());
                            // Restore GameMode
                            String gm = snap.get("gamemode") != null ? snap.get("gamemode").toString() : "SURVIVAL";
                            // An unknown game mode name leaves the current mode, which after a
                            // reset is SURVIVAL.
                            try { p.setGameMode(org.bukkit.GameMode.valueOf(gm)); } catch (Exception ignored) {}
                            // Restore health/food
                            p.setHealth(Math.min(((Number) snap.getOrDefault("health", 20.0)).doubleValue(), p.getMaxHealth()));
                            p.setFoodLevel(((Number) snap.getOrDefault("food", 20)).intValue());
                            p.setSaturation(((Number) snap.getOrDefault("saturation", 20f)).floatValue());
                            // Restore role
                            String roleName = snap.get("role_name") != null ? snap.get("role_name").toString() : "";
                            if (!roleName.isEmpty()) {
                                RoleManager rm3 = plugin.getRoleManager();
                                if (rm3 != null) rm3.setPlayerRole(p.getUniqueId(), target, roleName, null);
                            }
                            // Restore blocks
                            if (plugin.getCoreProtectAPI() != null) {
                                // Blocks are restored with the same 30-day window the reset used
                                // for its rollback.
                                org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(), "co restore u:" + target + " t:30d");
                            }
                            // Clean up snapshot
                            db.deletePlayerSnapshot(uuid);
                            future.complete("{\"success\":true,\"action\":\"unreset_player\",\"target\":\"" + jsonEscape(target) + "\",\"message\":\"Player fully restored from snapshot: inventory, XP, gamemode, role, blocks\"}");
                            return;
                        }
                        future.complete("{\"success\":false,\"error\":\"Player must be online to unreset\"}");
                        return;
                    }
                    // One branch serves both directions, with enable true for whitelist. Online
                    // players are changed through the player API; offline names are handled by
                    // rewriting whitelist.json and reloading it.
                    if ("unwhitelist".equals(act) || "whitelist".equals(act)) {
                        boolean enable = "whitelist".equals(act);
                        StringBuilder detail = new StringBuilder();
                        boolean ok = false;
                        // Compute targetIsOp before the whitelist edit so we can
                        // gate the unwhitelist action against OPs (an OP bypasses
                        // the whitelist, so unwhitelisting an OP does not lock
                        // them out even if the JSON edit succeeds).
                        boolean targetIsOp = false;
                        try {
                            // Any failure while reading OP status is swallowed and leaves
                            // targetIsOp false, so the OP gate below then does not fire.
                            Player onlineForOp = Bukkit.getPlayerExact(target);
                            if (onlineForOp != null) {
                                targetIsOp = onlineForOp.isOp();
                            } else {
                                org.bukkit.OfflinePlayer offForOp = Bukkit.getOfflinePlayer(target);
                                if (offForOp != null) targetIsOp = offForOp.isOp();
                            }
                        } catch (Throwable ignore) {}
                        try {
                            Player onlineTarget = Bukkit.getPlayerExact(target);
                            if (onlineTarget != null) {
                                // Asking for the state the player already has counts as success
                                // and changes nothing.
                                if (onlineTarget.isWhitelisted() == enable) {
                                    ok = true;
                                    detail.append("already ").append(enable ? "whitelisted" : "not whitelisted").append(" (online)");
                                } else {
                                    onlineTarget.setWhitelisted(enable);
                                    ok = true;
                                    detail.append("via Player.setWhitelisted (online)");
                                }
                            } else {
                                // Offline — direct-edit whitelist.json, then Bukkit.reloadWhitelist().
                                java.io.File wf = new java.io.File("whitelist.json");
                                String text = wf.isFile() ? new String(java.nio.file.Files.readAllBytes(wf.toPath()), java.nio.charset.StandardCharsets.UTF_8) : "[]";
                                com.google.gson.JsonArray arr = com.google.gson.JsonParser.parseString(text).getAsJsonArray();
                                com.google.gson.JsonArray out = new com.google.gson.JsonArray();
                                boolean wasInList = false;
                                // Every entry whose name matches, ignoring case, is dropped, so
                                // duplicate entries collapse; out keeps the other entries in their
                                // original order.
                                for (com.google.gson.JsonElement el : arr) {
                                    if (el.isJsonObject() && el.getAsJsonObject().has("name")
                                        && target.equalsIgnoreCase(el.getAsJsonObject().get("name").getAsString())) {
                                        wasInList = true;
                                        continue; // skip — for removal
                                    }
                                    out.add(el);
                                }
                                // Adding always appends a fresh uuid/name entry, so an offline
                                // name that was already listed ends up with a single entry at the
                                // end of the file.
                                if (enable) {
                                    String uuid = null;
                                    // A leading "." marks a Bedrock-style name. Its UUID is looked
                                    // up by reflection through the Floodgate API with the dot
                                    // stripped, so no compile-time dependency is needed. Any
                                    // failure, including the API class being absent, falls through
                                    // to the offline-player lookup.
                                    if (target.startsWith(".")) {
                                        try {
                                            Class<?> fap = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                                            Object api = fap.getMethod("getInstance").invoke(null);
                                            if (api != null) {
                                                Object fp = api.getClass().getMethod("getPlayer", String.class).invoke(api, target.substring(1));
                                                if (fp != null) {
                                                    Object id = fp.getClass().getMethod("getCorrectUniqueId").invoke(fp);
                                                    if (id != null) uuid = id.toString();
                                                }
                                            }
                                        } catch (Throwable ignore) {}
                                    }
                                    if (uuid == null) {
                                        org.bukkit.OfflinePlayer op = Bukkit.getOfflinePlayer(target);
                                        if (op != null && op.getUniqueId() != null) uuid = op.getUniqueId().toString();
                                    }
                                    if (uuid == null) {
                                        detail.append("could not resolve UUID for offline ").append(target);
                                    } else {
                                        com.google.gson.JsonObject e1 = new com.google.gson.JsonObject();
                                        e1.addProperty("uuid", uuid);
                                        e1.addProperty("name", target);
                                        out.add(e1);
                                        // The file is written before reloadWhitelist so that the
                                        // reload reads the edited list.
                                        java.nio.file.Files.writeString(wf.toPath(),
                                            new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(out),
                                            java.nio.charset.StandardCharsets.UTF_8);
                                        Bukkit.reloadWhitelist();
                                        ok = true;
                                        detail.append("direct-edit add + reloadWhitelist");
                                    }
                                } else {
                                    // Removal writes the file only if an entry was actually
                                    // dropped; otherwise it reports a no-op success.
                                    if (wasInList) {
                                        java.nio.file.Files.writeString(wf.toPath(),
                                            new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(out),
                                            java.nio.charset.StandardCharsets.UTF_8);
                                        Bukkit.reloadWhitelist();
                                        ok = true;
                                        detail.append("direct-edit remove + reloadWhitelist");
                                    } else {
                                        ok = true;
                                        detail.append("already not in whitelist.json (no-op)");
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // A failure in reading, parsing or writing leaves ok false and puts
                            // its message into the method field of the reply.
                            detail.append((enable ? "whitelist add" : "unwhitelist") + " failed: " + t.getMessage());
                        }
                        String errorMsg = "";
                        boolean finalOk = ok;
                        // This gate runs after the edit, so an OP who was listed has still been
                        // removed from the list; only the reported success flips to false, with an
                        // explanation.
                        if (!enable && targetIsOp) {
                            // Force a clear failure: unwhitelisting an OP does not
                            // lock them out. The user needs to deop first if they
                            // actually want to lock them out.
                            finalOk = false;
                            errorMsg = target + " is OP — bypasses whitelist. Deop them first to lock out, then re-click Unwhitelist.";
                            detail.append("; BLOCKED: target is OP");
                        }
                        // The detail text goes out as "method". error and message appear only when
                        // the OP gate fired, and both carry the same text.
                        future.complete("{\"success\":" + finalOk + ",\"action\":\"" + (enable ? "whitelist" : "unwhitelist") + "\",\"target\":\"" + jsonEscape(target) + "\",\"method\":\"" + jsonEscape(detail.toString()) + "\"" + (errorMsg.isEmpty() ? "" : ",\"error\":\"" + jsonEscape(errorMsg) + "\",\"message\":\"" + jsonEscape(errorMsg) + "\"") + "}");
                        return;
                    }
                    if ("mute".equals(act)) {
                        // Mute via ChatModerator; fails if the player is unknown.
                        com.cyririo.sync.ChatModerator cm = plugin.getChatModerator();
                        if (cm == null) {
                            future.complete("{\"success\":false,\"error\":\"ChatModerator not initialized\"}");
                            return;
                        }
                        // The boolean from ChatModerator.mute becomes the success flag, and false
                        // adds a not-found error.
                        boolean ok = cm.mute(target);
                        future.complete("{\"success\":" + ok + ",\"action\":\"mute\",\"target\":\"" + jsonEscape(target) + "\"" + (ok ? "" : ",\"error\":\"player not found (online or in DB)\"") + "}");
                        return;
                    }
                    if ("unmute".equals(act)) {
                        com.cyririo.sync.ChatModerator cm = plugin.getChatModerator();
                        if (cm == null) {
                            future.complete("{\"success\":false,\"error\":\"ChatModerator not initialized\"}");
                            return;
                        }
                        // unmute's result is not checked, so the reply is success whenever the
                        // moderator exists.
                        cm.unmute(target);
                        future.complete("{\"success\":true,\"action\":\"unmute\",\"target\":\"" + jsonEscape(target) + "\"}");
                        return;
                    }
                    if ("unban".equals(act)) {
                        // Two-step: (1) mark the latest open ban in ns_ban_history as pardoned
                        // and record a pardon entry. (2) issue a /pardon to clear Bukkit's
                        // local ban list.
                        String adminNameUnban = "Dashboard";
                        // Ban history records the dashboard username, falling back to "Dashboard"
                        // when no admin is found or the lookup throws.
                        try { var whoUnban = getCurrentAdmin(exchange); if (whoUnban != null) adminNameUnban = whoUnban.username; } catch (Exception ignored) {}
                        // This pattern has no optional "." prefix, so Bedrock-style names are
                        // rejected here before the ban history or the pardon command is touched.
                        if (target == null || !target.matches("^[A-Za-z0-9_]{3,16}$")) {
                            future.complete("{\"success\":false,\"error\":\"invalid target name\"}");
                            return;
                        }
                        // The history update is best effort: any database failure is swallowed,
                        // and the pardon command below still runs.
                        com.cyririo.sync.DatabaseManager dbUnban = plugin.getDatabaseManager();
                        if (dbUnban != null) {
                            try {
                                java.sql.Connection connU = dbUnban.getConnection();
                                // Locking the shared connection object keeps this select and
                                // update together against other code that synchronizes on the same
                                // connection.
                                synchronized (connU) {
                                    int banRowId = -1;
                                    String tUuid = null;
                                    try (java.sql.PreparedStatement ps = connU.prepareStatement(
                                        "SELECT id, target_uuid FROM ns_ban_history WHERE target_name = ? AND action = 'ban' AND (pardoned = 0 OR pardoned IS NULL) ORDER BY issued_at DESC LIMIT 1")) {
                                        ps.setString(1, target);
                                        try (java.sql.ResultSet rs = ps.executeQuery()) {
                                            if (rs.next()) { banRowId = rs.getInt(1); tUuid = rs.getString(2); }
                                        }
                                    }
                                    // With no open ban row, no pardon history is written and no
                                    // notifications go out, but Bukkit's ban list is still cleared
                                    // below.
                                    if (banRowId >= 0) {
                                        try (java.sql.PreparedStatement ps = connU.prepareStatement(
                                            "UPDATE ns_ban_history SET pardoned = 1, pardoned_at = ?, pardoned_by = ? WHERE id = ?")) {
                                            ps.setLong(1, System.currentTimeMillis());
                                            ps.setString(2, adminNameUnban);
                                            ps.setInt(3, banRowId);
                                            ps.executeUpdate();
                                        }
                                        // The configured node id is passed as both region and
                                        // source of the pardon record, and defaults to "local".
                                        String regionU = plugin.getConfig().getString("network.node-id", "local");
                                        dbUnban.recordBanHistory(target, tUuid, "pardon", "Pardoned by " + adminNameUnban, "", adminNameUnban, regionU, regionU, null);
                                        if (plugin.getGlobalBanRegistry() != null) plugin.getGlobalBanRegistry().publishBan(target, tUuid, "pardon", "Pardoned by " + adminNameUnban, "", adminNameUnban, regionU, null);
                                        if (plugin.getWhatsApp() != null) plugin.getWhatsApp().onBanLifted(target, adminNameUnban);
                                    }
                                }
                            } catch (Throwable ignore) {}
                        }
                        // Issue the actual unban.
                        org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(), "pardon " + target);
                        future.complete("{\"success\":true,\"action\":\"unban\",\"target\":\"" + jsonEscape(target) + "\"}");
                        return;
                    }
                    if ("kick".equals(act)) {
                        // Only online players can be kicked.
                        Player p = Bukkit.getPlayerExact(target);
                        if (p != null && p.isOnline()) {
                            // An optional reason from the body replaces the default, and the kick
                            // screen comes from the dashboard handler's appeal component.
                            String reason = extractJsonString(body, "reason");
                            if (reason == null || reason.isEmpty()) reason = "Kicked by admin";
                            p.kick(dh.buildAppealComponent(reason, p.getUniqueId()));
                            future.complete("{\"success\":true,\"action\":\"kick\",\"target\":\"" + jsonEscape(target) + "\"}");
                            return;
                        }
                        future.complete("{\"success\":false,\"error\":\"Player not online\"}");
                        return;
                    }
                    if ("ban".equals(act)) {
                        // Explicitly write to BanList instead of using a console command
                        Player p = Bukkit.getPlayerExact(target);
                        String reason = extractJsonString(body, "reason");
                        if (reason == null || reason.isEmpty()) reason = "Banned by admin";
                        String adminNote = extractJsonString(body, "adminNote");
                        String durationStr = extractJsonString(body, "durationSeconds");
                        long durationSeconds = 0;
                        // A missing, empty, non-numeric, zero or negative duration yields a
                        // permanent ban.
                        try { if (durationStr != null && !durationStr.isEmpty()) durationSeconds = Long.parseLong(durationStr); } catch (NumberFormatException ignored) {}
                        boolean reportToNovaSync = "true".equals(extractJsonString(body, "reportToNovaSync"));

                        if (p != null && p.isOnline()) {
                            dh.sendAppealMessage(p, reason);
                        }

                        java.util.Date expiry = null;
                        String durationLabel = "Permanent";
                        if (durationSeconds > 0) {
                            // Expiry is now plus the seconds in milliseconds; e.g. 86400 gives an
                            // expiry one day ahead and the label "1 day".
                            expiry = new java.util.Date(System.currentTimeMillis() + durationSeconds * 1000);
                            durationLabel = formatDuration(durationSeconds);
                        }

                        String banAdmin = "Dashboard";
                        try { var whoBan = getCurrentAdmin(exchange); if (whoBan != null) banAdmin = whoBan.username; } catch (Exception ignored) {}

                        final String fBanAdmin = banAdmin;
                        // The profile ban list lets the ban carry a UUID as well as the name when
                        // the player is online.
                        org.bukkit.BanList<org.bukkit.profile.PlayerProfile> banList = org.bukkit.Bukkit.getBanList(org.bukkit.BanList.Type.PROFILE);

                        // Add the ban directly to BanList the source of truth.
                        // Use PlayerProfile so name + UUID (when available) are tracked.
                        try {
                            // An offline target gets a name-only profile with a null UUID. If
                            // creating or adding the profile ban throws, the ban goes to the name
                            // ban list instead, and a failure there is swallowed.
                            org.bukkit.profile.PlayerProfile profile = org.bukkit.Bukkit.createPlayerProfile(
                                p != null ? p.getUniqueId() : null, target);
                            banList.addBan(profile, reason, expiry, fBanAdmin);
                        } catch (Exception e2) {
                            try { org.bukkit.Bukkit.getBanList(org.bukkit.BanList.Type.NAME).addBan(target, reason, expiry, fBanAdmin); } catch (Exception e3) {}
                        }
                        // Kick the player if they are online
                        if (p != null && p.isOnline()) {
                                    // The kick comes after addBan, so the player cannot rejoin in
                                    // between.
                                    p.kick(dh.buildAppealComponent(reason, p.getUniqueId()));
                                }

                                // Record to ns_ban_history + optionally mark it as reported to NovaSync
                                com.cyririo.sync.DatabaseManager dbBan = plugin.getDatabaseManager();
                                if (dbBan != null) {
                                    try {
                                        // The UUID is known only when the player is online here.
                                        // Region and node are empty strings when there is no
                                        // network manager.
                                        String targetUuidStr = p != null ? p.getUniqueId().toString() : null;
                                        com.cyririo.sync.NetworkManager nmBan = plugin.getNetworkManager();
                                        String regionTag = nmBan != null ? nmBan.getRegion() : "";
                                        String sourceNode = nmBan != null ? nmBan.getNodeId() : "";
                                        dbBan.recordBanHistory(target, targetUuidStr, "ban", reason, durationLabel, fBanAdmin, regionTag, sourceNode, adminNote);
                                        if (plugin.getGlobalBanRegistry() != null) plugin.getGlobalBanRegistry().publishBan(target, targetUuidStr, "ban", reason, durationLabel, fBanAdmin, regionTag, adminNote);
                                        if (plugin.getWhatsApp() != null) plugin.getWhatsApp().onBanIssued(target, reason, fBanAdmin);
                                        // The reported flag is set on the ban row with the highest
                                        // id for this name; a failure here is swallowed.
                                        if (reportToNovaSync) {
                                            try {
                                                java.sql.Connection connBan = dbBan.getConnection();
                                                synchronized (connBan) {
                                                    try (java.sql.PreparedStatement ps = connBan.prepareStatement("UPDATE ns_ban_history SET reported_to_novasync = 1 WHERE id = (SELECT MAX(id) FROM ns_ban_history WHERE target_name = ? AND action = 'ban')")) {
                                                        ps.setString(1, target); ps.executeUpdate();
                                                    }
                                                }
                                            } catch (Throwable ignore2) {}
                                        }
                                    } catch (Throwable ignore) {}
                                }
                                // NovaSync ban report
                                if (reportToNovaSync) {
                                    // The external report sits outside the history try, so it is
                                    // sent even if writing the history failed.
                                    com.cyririo.sync.BanReporter.reportBan(plugin, target, reason, fBanAdmin, durationLabel);
                                }
                                future.complete("{\"success\":true,\"action\":\"ban\",\"target\":\"" + jsonEscape(target) + "\"}");
                                return;
                            }
                            if ("transfer".equals(act)) {
                                // Cross-region force transfer. Bedrock players are refused;
                                // they have to manually connect to the target region's Geyser
                                // UDP port via their Bedrock server list.
                                Player p = Bukkit.getPlayer(target);
                                if (p != null && p.isOnline()) {
                                    if (com.cyririo.sync.GeoIpRedirect.isBedrockPlayer(p)) {
                                        future.complete("{\"success\":false,\"error\":\"Bedrock players cannot be auto-transferred. " +
                                            p.getName() + " must manually connect to the target region's Geyser UDP endpoint (default port 19132) via their Bedrock server list.\"}");
                                        return;
                                    }
                                    String targetRegion = extractJsonString(body, "targetRegion");
                                    String targetNodeId = extractJsonString(body, "targetNodeId");
                                    com.cyririo.sync.NetworkManager nm = plugin.getNetworkManager();
                                    if (nm == null || !nm.isEnabled()) {
                                        future.complete("{\"success\":false,\"error\":\"Network is disabled on this node\"}");
                                        return;
                                    }
                                    com.cyririo.sync.NetworkManager.Peer targetPeer = null;
                                    // Peers are checked in list order and, per peer, nodeId before
                                    // region. The first peer matching either wins, so an earlier
                                    // region match beats a later nodeId match.
                                    for (com.cyririo.sync.NetworkManager.Peer peer : nm.getPeers()) {
                                        if (targetNodeId != null && targetNodeId.equals(peer.nodeId())) { targetPeer = peer; break; }
                                        if (targetRegion != null && targetRegion.equalsIgnoreCase(peer.region())) { targetPeer = peer; break; }
                                    }
                                    if (targetPeer == null) {
                                        future.complete("{\"success\":false,\"error\":\"Target peer not found (region=" + jsonEscape(String.valueOf(targetRegion)) + ", nodeId=" + jsonEscape(String.valueOf(targetNodeId)) + ")\"}");
                                        return;
                                    }
                                    // Resolve host:port from the peer's address.
                                    String mcAddr = targetPeer.address();
                                    String host = null;
                                    int port = 25565;
                                    // The address is split at the first colon: "nodeA:25570" gives
                                    // host nodeA and port 25570. A non-numeric port keeps 25565,
                                    // and an address without a colon leaves host null.
                                    if (mcAddr != null && mcAddr.contains(":")) {
                                        String[] parts = mcAddr.split(":", 2);
                                        host = parts[0];
                                        try { port = Integer.parseInt(parts[1]); } catch (NumberFormatException ignore) {}
                                    }
                                    if (host == null || host.isEmpty() || "0.0.0.0".equals(host) || "127.0.0.1".equals(host)) {
                                        // Peer has no usable address: fall back to the configured public host.
                                        String pubHost = plugin.getConfig().getString("network.public-host", "");
                                        if (pubHost == null || pubHost.isEmpty()) {
                                            future.complete("{\"success\":false,\"error\":\"Target peer '" + jsonEscape(targetPeer.region()) + "' has no resolvable public host. Admin must set network.public-host on that peer so clients know where to connect.\"}");
                                            return;
                                        }
                                        host = pubHost;
                                    }
                                    // Send Paper's transfer packet if available on this Paper version,
                                    // otherwise fall through to a user-visible instruction kick.
                                    final String fHost = host;
                                    final int fPort = port;
                                    final String fRegion = targetPeer.region();

                                    // Log the transfer parameters before dispatch.
                                    p.sendMessage(Component.text("[Network] Transferring you to " + fRegion + " (" + fHost + ":" + fPort + ")...", NamedTextColor.AQUA));
                                    plugin.getLogger().info("[Network] Transfer dispatch: player=" + target
                                        + " targetRegion=" + fRegion
                                        + " targetHost=" + fHost
                                        + " targetPort=" + fPort
                                        + " playerClass=" + p.getClass().getName());

                                    // Reset voice chat state before the transfer packet goes out.
                                    try {
                                        // Voice state is reset and a pending reconnect is marked
                                        // before the transfer. A failure here only logs a warning
                                        // and does not stop the transfer.
                                        com.cyririo.sync.VoiceChatBridge vcb = plugin.getVoiceChatBridge();
                                        if (vcb != null) vcb.forceVoiceReconnect(p.getUniqueId(), "dashboard-force-transfer-to-" + fRegion);
                                        plugin.markPendingVoiceReconnect(p.getUniqueId());
                                    } catch (Throwable vcbErr) {
                                        plugin.getLogger().warning("[Network] Pre-transfer voice reset failed for " + p.getName() + ": " + vcbErr.getMessage());
                                    }

                                    boolean transferred = false;
                                    String transferMethodSource = "none";
                                    try {
                                        // The transfer method is looked up by reflection so this
                                        // code still runs on server builds that lack it.
                                        java.lang.reflect.Method m = p.getClass().getMethod("transfer", String.class, int.class);
                                        m.invoke(p, fHost, fPort);
                                        transferred = true;
                                        transferMethodSource = "Player.transfer(String,int)";
                                        plugin.getLogger().info("[Network] Transfer packet sent via " + transferMethodSource + " — client will now try to reconnect to " + fHost + ":" + fPort + ". If the client is on a high-latency link to that target, the reconnect may time out — that's the same ping problem multi-region is supposed to avoid. Use ghost players + state sync to STAY on your closest node instead.");
                                    } catch (NoSuchMethodException nsme) {
                                        plugin.getLogger().warning("[Network] Player.transfer(String,int) not found on Paper " + org.bukkit.Bukkit.getServer().getVersion() + " — falling back to kick with reconnect hint");
                                        p.kick(Component.text("Connect to " + fHost + ":" + fPort + " to continue on " + fRegion, NamedTextColor.AQUA));
                                        transferMethodSource = "kick-fallback";
                                    } catch (Throwable t) {
                                        plugin.getLogger().severe("[Network] Transfer failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
                                        future.complete("{\"success\":false,\"error\":\"Transfer threw " + jsonEscape(t.getClass().getSimpleName() + ": " + t.getMessage()) + "\"}");
                                        return;
                                    }
                                    future.complete("{\"success\":true,\"action\":\"transfer\",\"target\":\"" + jsonEscape(target) + "\",\"to\":\"" + jsonEscape(fHost + ":" + fPort) + "\",\"region\":\"" + jsonEscape(fRegion) + "\",\"usedTransferPacket\":" + transferred + ",\"method\":\"" + jsonEscape(transferMethodSource) + "\",\"note\":\"Transfer packet was sent successfully. If your client doesn't actually reconnect, it's a client-side reach issue (ping/routing/firewall) to the target host — the server has done everything it can.\"}");
                                    return;
                                }
                                // Target player is not online on this node: relay the
                                // transfer request through the dashboard handler.
                                String tRegion = extractJsonString(body, "targetRegion");
                                String tNode   = extractJsonString(body, "targetNodeId");
                                // The relay result is sent as the whole reply body without further
                                // wrapping.
                                String relayResult = dh.tryRelayTransfer(target, tRegion, tNode);
                                future.complete(relayResult);
                                return;
                            }
                            // Start a swarm on the target player via SwarmManager.
                            if ("swarm".equals(act)) {
                                // swarm and swarm-clear both fail with an error when the plugin
                                // has no swarm manager.
                                com.cyririo.sync.SwarmManager sm = plugin.getSwarmManager();
                                if (sm == null) {
                                    future.complete("{\"success\":false,\"error\":\"SwarmManager not initialized\"}");
                                    return;
                                }
                                String adminName = resolveAdminUsername(exchange);
                                java.util.UUID adminMcUuid = null;
                                // The admin's linked Minecraft UUID is looked up from the
                                // dashboard admins by username. A missing link or a malformed UUID
                                // leaves it null, and the swarm is still requested.
                                try {
                                    com.cyririo.sync.DashboardAdmins da = plugin.getDashboardAdmins();
                                    if (da != null && adminName != null) {
                                        var opt = da.findByUsername(adminName);
                                        if (opt.isPresent() && opt.get().mcUuid != null) {
                                            adminMcUuid = java.util.UUID.fromString(opt.get().mcUuid);
                                        }
                                    }
                                } catch (Throwable ignore) {}
                                String result = sm.startSwarmFromAdmin(target, adminName, adminMcUuid);
                                // Success is read from the manager's text: only a result starting
                                // with "OK" counts, and the text goes back as message.
                                boolean ok = result != null && result.startsWith("OK");
                                future.complete("{\"success\":" + ok + ",\"action\":\"swarm\",\"target\":\""
                                    + jsonEscape(target) + "\",\"message\":\"" + jsonEscape(result == null ? "" : result) + "\"}");
                                return;
                            }
                            if ("swarm-clear".equals(act)) {
                                com.cyririo.sync.SwarmManager sm = plugin.getSwarmManager();
                                if (sm == null) {
                                    future.complete("{\"success\":false,\"error\":\"SwarmManager not initialized\"}");
                                    return;
                                }
                                String result = sm.clearSwarmFromAdmin(target, resolveAdminUsername(exchange));
                                boolean ok = result != null && result.startsWith("OK");
                                future.complete("{\"success\":" + ok + ",\"action\":\"swarm-clear\",\"target\":\""
                                    + jsonEscape(target) + "\",\"message\":\"" + jsonEscape(result == null ? "" : result) + "\"}");
                                return;
                            }
                            // Safety: only allow safe player name characters (regular players only)
                            if (target == null || !target.matches("^[A-Za-z0-9_]{3,16}$")) {
                                future.complete("{\"success\":false,\"error\":\"invalid target name\"}");
                                return;
                            }
                            String cmd = act + " " + target;
                            org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(), cmd);
                            future.complete("{\"success\":true,\"action\":\"" + jsonEscape(act) + "\",\"target\":\"" + jsonEscape(target) + "\"}");
                } catch (Exception e) {
                    future.complete("{\"success\":false,\"error\":\"" + jsonEscape(e.getMessage()) + "\"}");
                }
            });
            // A wait past 10 seconds, an interrupted wait or any other failure sends 500. The
            // scheduled task is not cancelled and may still run after the reply has gone.
            String result = future.get(10, java.util.concurrent.TimeUnit.SECONDS);
            safeSendJson(exchange, 200, result);
            } catch (Exception e) {
                safeSendJson(exchange, 500, "{\"error\":\"Timeout or server error\"}");
            }
    }

    // ============================================================
    // Private helpers
    // ============================================================
    private static boolean isValidPlayerName(String name) {
        // Java names, optionally with the "." prefix used for Bedrock players.
        return name != null && name.matches("^\\.?[A-Za-z0-9_]{3,16}$");
    }

    /**
     * Each unit is floored by integer division, with months as 30 days and years as 365: 5400
     * gives "1 hours", 90 gives "1 minutes", 59 gives "0 minutes", 45 days gives "1 months" and
     * 400 days gives "1 years".
     */
    private static String formatDuration(long seconds) {
        if (seconds <= 0) return "Permanent";
        if (seconds < 3600) return (seconds / 60) + " minutes";
        if (seconds < 86400) return (seconds / 3600) + " hours";
        long days = seconds / 86400;
        if (days == 1) return "1 day";
        if (days < 30) return days + " days";
        if (days < 365) return (days / 30) + " months";
        return (days / 365) + " years";
    }

    /**
     * Writes the slot count, then a slot index and the item bytes for each occupied slot, then -1,
     * and Base64-encodes the stream. For example, a 27-slot chest with items in slots 0 and 5
     * writes 27, 0, bytes, 5, bytes, -1. Any failure is logged and yields an empty string.
     */
    private String serializeInventory(Inventory inv) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
                oos.writeInt(inv.getSize());
                for (int i = 0; i < inv.getSize(); i++) {
                    ItemStack item = inv.getItem(i);
                    // Null and air slots are skipped, so only occupied slots are stored and a
                    // restore leaves the rest empty.
                    if (item != null && item.getType() != Material.AIR) {
                        oos.writeInt(i);
                        oos.writeObject(item.serializeAsBytes());
                    }
                }
                // -1 ends the list because real slot indexes are never negative, and
                // deserializeInventory reads pairs until it meets it.
                oos.writeInt(-1);
            }
            return java.util.Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception e) {
            plugin.getLogger().warning("[Snapshot] Failed to serialize inventory: " + e.getMessage());
            return "";
        }
    }

    /**
     * Reads the format written by serializeInventory. The stored size is ignored. Slots beyond the
     * current size are dropped. The inventory is cleared and filled only after every item is read;
     * a failure leaves it untouched and is rethrown to the caller.
     */
    private void deserializeInventory(Inventory inv, String data) {
        try {
            byte[] bytes = java.util.Base64.getDecoder().decode(data);
            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                ois.readInt(); // skip size
                ItemStack[] items = new ItemStack[inv.getSize()];
                int slot;
                while ((slot = ois.readInt()) != -1) {
                    byte[] itemBytes = (byte[]) ois.readObject();
                    ItemStack item = ItemStack.deserializeBytes(itemBytes);
                    // For example, a stored slot 30 entry read into a 27-slot inventory is read
                    // past and dropped.
                    if (slot < inv.getSize()) items[slot] = item;
                }
                inv.clear();
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null) inv.setItem(i, items[i]);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[Snapshot] Failed to deserialize inventory: " + e.getMessage());
            // Rethrowing lets unreset_player stop before deleting the snapshot, and the error text
            // reaches the reply through the task's catch.
            throw new IllegalStateException("Failed to restore inventory: " + e.getMessage(), e);
        }
    }
}
