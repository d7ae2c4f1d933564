package com.cyririo.sync.boot;

import com.cyririo.sync.DashboardHandler;
import com.cyririo.sync.GhostInteractInterceptor;
import com.cyririo.sync.KeepAliveExtender;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.RoleManager;
import com.cyririo.sync.WarpManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Static dispatcher for the player-join event of NovaSyncPlugin.
 *
 * <p>Runs the join phases in sequence: WhatsApp join hooks, pending warp
 * drain, GhostInteract / KeepAlive interceptors, admin-command tracker,
 * bedrock name collision detection, ghost observer tracking, DB session
 * start, pending inventory edits, welcome book give / re-give, role
 * application + cross-server rebroadcast, pending cross-server deposits,
 * cross-server warp arrival, waiting voice sessions, and freeze re-apply.
 */
public final class PlayerJoinHandler {

    private PlayerJoinHandler() {}

    /**
     * Each phase checks its own subsystem for null, so a feature that failed to start is skipped
     * without affecting the others.
     */
    public static void onPlayerJoin(NovaSyncPlugin plugin, PlayerJoinEvent event) {
        final Player joiner = event.getPlayer();

        // WhatsApp first-time-join + join hooks: hasPlayedBefore() separates
        // first-ever joins from returning players.
        if (plugin.getWhatsApp() != null) {
            // A WhatsApp hook failure is swallowed so it cannot stop the later join phases.
            try {
                if (!joiner.hasPlayedBefore()) {
                    plugin.getWhatsApp().onFirstTimeJoin(joiner.getName());
                } else {
                    plugin.getWhatsApp().onPlayerJoin(joiner.getName());
                }
            } catch (Throwable ignored) {}
        }

        // Pending warp handoff — teleport after a short delay so the
        // player has finished arriving.
        if (plugin.getWarpManager() != null) {
            String pendingWarp = plugin.getWarpManager().drainPendingWarp(joiner.getUniqueId());
            if (pendingWarp != null) {
                // The 10-tick delay (half a second at 20 TPS) lets the join finish before
                // teleporting; the online check covers a quick disconnect.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (!joiner.isOnline()) return;
                    WarpManager.TeleportOutcome out =
                            plugin.getWarpManager().teleportTo(joiner, pendingWarp);
                    if (out == WarpManager.TeleportOutcome.OK) {
                        joiner.sendMessage("§7Arrived at warp §e" + pendingWarp + "§7.");
                    } else {
                        joiner.sendMessage("§cCouldn't teleport to warp '" + pendingWarp + "': " + out.name());
                    }
                }, 10L);
            }
        }

        // Install the GhostInteract and KeepAlive interceptors one tick
        // after join; failures are logged per interceptor.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            try {
                if (joiner.isOnline()) {
                    // Each interceptor has its own try block, so a GhostInteract failure does not
                    // stop the KeepAlive install.
                    GhostInteractInterceptor.install(plugin, joiner);
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("[GhostInteract] install failed for "
                        + joiner.getName() + ": " + t.getMessage());
            }
            try {
                if (joiner.isOnline()) {
                    KeepAliveExtender.install(plugin, joiner);
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("[KeepAlive] install failed for "
                        + joiner.getName() + ": " + t.getMessage());
            }
        }, 1L);

        // Feed the admin command tracker.
        if (plugin.getAdminCommands() != null) {
            plugin.getAdminCommands().recordJoin(joiner);
        }

        // Bedrock name collision detection (async).
        if (plugin.getConfig().getBoolean(
                "anticheat.bedrock-collision-detection.enabled", true)) {
            // This runs off the main thread, so the detection must not call main-thread-only
            // Bukkit API.
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    plugin.detectBedrockNameCollision(joiner);
                } catch (Throwable t) {
                    plugin.getLogger().warning("[CollisionDetect] failed for "
                            + joiner.getName() + ": " + t.getMessage());
                }
            });
        }

        // Track the joiner as a ghost observer.
        if (plugin.getGhostPlayerManager() != null) {
            plugin.getGhostPlayerManager().recordObserverJoin(joiner.getUniqueId());
        }

        // Player data — start session
        if (plugin.getDatabaseManager() != null) {
            String uuid = joiner.getUniqueId().toString();
            String name = joiner.getName();
            // The address can be null, so the IP is passed as null rather than dereferenced.
            String ip = joiner.getAddress() != null ? joiner.getAddress().getAddress().getHostAddress() : null;
            // The values are captured on the main thread first; only the DB write runs async.
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () ->
                plugin.getDatabaseManager().startPlayerSessionWithIp(uuid, name, ip));
        }

        // Apply pending offline inventory edits on the main thread, 2 ticks
        // after join.
        DashboardHandler dh = plugin.getDashboardHandler();
        if (plugin.getDatabaseManager() != null && dh != null) {
            // The 2-tick delay keeps this after the join tick; the edits run on the main thread
            // because they touch the inventory.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!joiner.isOnline()) return; // they left in the 2-tick window
                try {
                    dh.applyPendingInventoryChangesForPlayer(joiner);
                } catch (Throwable t) {
                    plugin.getLogger().warning("[InvEditor] join-drain failed for "
                            + joiner.getName() + ": " + t.getMessage());
                }
            }, 2L);
        }

        // Welcome book auto-give, version-aware: players holding an older
        // book version get the current one again.
        if (plugin.getWelcomeBookManager() != null && plugin.getDatabaseManager() != null
                && plugin.getConfig().getBoolean("welcome-book.enabled", true)) {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    int playerVersion = plugin.getDatabaseManager()
                            .getWelcomeBookVersionFor(joiner.getUniqueId());
                    // A stored version of 0 means no book received yet; any positive value is the
                    // version last given.
                    boolean hasReceived = playerVersion > 0;
                    boolean autoRegiveEnabled =
                            plugin.getConfig().getBoolean("welcome-book.auto-regive-on-update", true);

                    // Older version received — queue a re-give of the current book (v3).
                    if (hasReceived && playerVersion < 3
                            && autoRegiveEnabled) {
                        // The book is given after 40 ticks (about 2 seconds) on the main thread,
                        // and marked received only if giveBook succeeds.
                        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                            if (!joiner.isOnline()) return;
                            if (plugin.getWelcomeBookManager().giveBook(joiner)) {
                                plugin.getDatabaseManager().markReceivedWelcomeBook(joiner.getUniqueId());
                                plugin.getLogger().info("[WelcomeBook] Re-gave updated book (v"
                                        + playerVersion + " → v3) to "
                                        + joiner.getName());
                            }
                        }, 40L);
                        // Returning here keeps the re-give path from also running the first-time
                        // path below.
                        return;
                    }
                    // Already up to date — skip.
                    if (hasReceived) return;

                    // First-time receipt — apply first-join gate logic.
                    boolean isFirstJoin = !joiner.hasPlayedBefore();
                    boolean retroEnabled = plugin.getConfig().getBoolean(
                            "welcome-book.give-to-existing-on-next-join", false);
                    // Marking without giving means enabling the retro flag later will not reach
                    // this player.
                    if (!isFirstJoin && !retroEnabled) {
                        // Existing player + retro off → mark so we don't resurrect on a future flag-flip.
                        plugin.getDatabaseManager().markReceivedWelcomeBook(joiner.getUniqueId());
                        return;
                    }
                    // A failed give leaves the player unmarked, so the next join tries again.
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        if (!joiner.isOnline()) return;
                        if (plugin.getWelcomeBookManager().giveBook(joiner)) {
                            plugin.getDatabaseManager().markReceivedWelcomeBook(joiner.getUniqueId());
                        }
                    }, 40L);
                } catch (Throwable t) {
                    plugin.getLogger().warning("[WelcomeBook] join hook failed for "
                            + joiner.getName() + ": " + t.getMessage());
                }
            });
        }

        // Role system — apply the player's role after a short delay and
        // rebroadcast the role definition + assignment to the network.
        if (plugin.getRoleManager() != null) {
            // The 5-tick delay runs role application after the join settles; a null role means
            // nothing is applied or broadcast.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                RoleManager.Role role = plugin.getRoleManager().getPlayerRole(joiner.getUniqueId());
                if (role != null) {
                    plugin.getRoleManager().applyRoleToOnlinePlayer(joiner, role);
                    // Only roles with a positive weight or a prefix are rebroadcast, and only when
                    // cross-server sync is enabled.
                    if (plugin.getNetworkManager() != null
                            && plugin.getNetworkManager().isEnabled()
                            && plugin.isCrossServerEnabled()
                            && (role.weight() > 0 || !role.prefix().isEmpty())) {
                        try {
                            plugin.getNetworkManager().publishRoleDefinition(RoleManager.roleToJson(role), "upsert");
                            plugin.getNetworkManager().publishRoleAssignment(
                                joiner.getUniqueId(), joiner.getName(), role.name(), "CONSOLE");
                        } catch (Throwable t) {
                            plugin.getLogger().warning("[Roles] rejoin rebroadcast failed: " + t.getMessage());
                        }
                    }
                }
            }, 5L);
        }

        // Cross-backend deposit bridging: read pending deposits async,
        // then deposit them on the main thread.
        if (plugin.getEconomyManager() != null && plugin.getDatabaseManager() != null) {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                String uuidStr = joiner.getUniqueId().toString();
                List<String> fromNames = new ArrayList<>();
                // The call fills fromNames as a side effect; amounts holds one array per deposit,
                // and a[0] is the amount summed.
                List<double[]> amounts = plugin.getDatabaseManager()
                        .consumePendingDepositsAmounts(uuidStr, fromNames);
                // No pending deposits means nothing to credit, record or announce.
                if (amounts.isEmpty()) return;

                // Example: deposits of 10.0 and 2.5 give a single deposit of 12.5.
                double total = 0;
                for (double[] a : amounts) total += a[0];
                final double fTotal = total;
                final String fromList = String.join(", ", fromNames);

                // Mark as recently consumed locally.
                plugin.recordRecentConsume(uuidStr, fTotal);

                // Deposit via local economy (back on main thread)
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // The pending rows are already consumed, so the deposit is made even if the
                    // player left before this runs; only the message needs them online.
                    plugin.getEconomyManager().deposit(joiner.getUniqueId(), joiner.getName(), fTotal);
                    if (!joiner.isOnline()) return;
                    joiner.sendMessage("§aReceived §e" + plugin.getEconomyManager().formatAmount(fTotal)
                            + " §afrom " + fromList + " §7(cross-server pending deposit)");
                });

                // Announce the consumed deposits to the network.
                if (plugin.getNetworkManager() != null) {
                    // This is sent from the async task and can go out before the main-thread
                    // deposit above has run.
                    plugin.getNetworkManager().publishDepositsConsumed(uuidStr);
                }
            });
        }

        // Cross-server warp arrival — deliver the player to a pending warp
        // after a 5-tick delay.
        if (plugin.getWarpManager() != null) {
            // This uses a 5-tick delay and its own messages, separate from the warp handoff above.
            String pendingWarp = plugin.getWarpManager().drainPendingWarp(joiner.getUniqueId());
            if (pendingWarp != null) {
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (!joiner.isOnline()) return;
                    WarpManager.TeleportOutcome out =
                            plugin.getWarpManager().teleportTo(joiner, pendingWarp);
                    if (out == WarpManager.TeleportOutcome.OK) {
                        joiner.sendMessage("§7Arrived! Warping to §e" + pendingWarp + "§7…");
                    } else {
                        joiner.sendMessage("§cCross-server warp '" + pendingWarp + "' failed: " + out.name());
                    }
                }, 5L);
            }
        }

        // Activate any browser-first voice sessions waiting on this player.
        if (plugin.getVoiceRelay() != null) {
            try {
                String activated = plugin.getVoiceRelay().activateWaitingSessions(joiner);
                // The activation log is written only in debug mode and only when activate returns
                // non-null.
                if (activated != null && plugin.isDebug()) {
                    plugin.getLogger().info("[Voice/preauth] Activated waiting browser(s) for " + joiner.getName());
                }
            } catch (Throwable ignored) {}
        }

        // If the player is in the frozen list, re-apply freeze effects
        if (plugin.getFrozenPlayers().contains(joiner.getUniqueId())) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!joiner.isOnline()) return;
                // 72000 ticks is one hour at 20 TPS; amplifier 255 stops movement and mining; both
                // false flags hide particles and icon.
                joiner.addPotionEffect(new PotionEffect(
                        PotionEffectType.SLOWNESS, 72000, 255, false, false));
                joiner.addPotionEffect(new PotionEffect(
                        PotionEffectType.MINING_FATIGUE, 72000, 255, false, false));
                joiner.addPotionEffect(new PotionEffect(
                        PotionEffectType.BLINDNESS, 72000, 5, false, false));
                plugin.getLogger().info("[Freeze] Re-applied freeze to " + joiner.getName() + " on rejoin");
            }, 5L);
        }
    }
}
