package com.cyririo.sync;

import com.cyririo.sync.nms.fakehuman.FakeHumanGhostManager;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Intercepts /tp and /teleport commands whose target is a ghost of a player from another server.
 * If a fake-human ghost or a packet-based ghost with a known position is found, the command is
 * cancelled and the sender (or the named local player) is teleported to the ghost's location on this server.
 * Otherwise the command is left to vanilla.
 *
 * Commands handled:
 *   /tp <player>              — teleport self to <player>
 *   /tp <player1> <player2>   — teleport the local <player1> to <player2>
 *   /teleport <player>        — same as /tp
 */
public final class CrossServerTeleportListener implements Listener {

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;

    public CrossServerTeleportListener(NovaSyncPlugin plugin, NetworkManager network) {
        this.plugin = plugin;
        this.network = network;
    }

    /**
     * LOW priority runs this before NORMAL-priority handlers, and cancelling here stops the
     * command from being dispatched. Because of ignoreCancelled, a command already cancelled by an
     * earlier handler is never looked at.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Only active when cross-server features and the network are enabled
        if (!plugin.isCrossServerEnabled()) return;
        if (network == null || !network.isEnabled()) return;
        String raw = event.getMessage();
        if (raw == null || raw.isEmpty()) return;

        // Strip leading slash
        String cmd = raw.startsWith("/") ? raw.substring(1) : raw;
        // Trimming first avoids an empty leading element. A bare "/tp" yields one part and is
        // ignored.
        String[] parts = cmd.trim().split("\\s+");
        if (parts.length < 2) return;

        String head = parts[0].toLowerCase(Locale.ROOT);
        // Support both /tp and /teleport, also /minecraft:tp
        int colon = head.indexOf(':');
        // Any namespace prefix is dropped, not only "minecraft:".
        if (colon >= 0) head = head.substring(colon + 1);
        if (!head.equals("tp") && !head.equals("teleport")) return;

        plugin.getLogger().info("[CrossTp/debug] /" + head + " intercepted from " + event.getPlayer().getName() + ": parts=" + parts.length + " raw='" + raw + "'");

        // /tp <target>  OR  /tp <player1> <target>
        String targetName;
        if (parts.length == 2) {
            targetName = parts[1];
        } else if (parts.length == 3) {
            // /tp <player1> <target> — the local <player1> goes to <target>; an unknown <player1> is left to vanilla
            if (Bukkit.getPlayerExact(parts[1]) == null) return;
            targetName = parts[2];
        } else {
            plugin.getLogger().info("[CrossTp/debug] Skipping \u2014 parts.length " + parts.length + " not 2 or 3");
            return;
        }

        // Skip relative/local coordinates (~, ^) and entity selectors (@)
        if (targetName.isEmpty() || targetName.charAt(0) == '~' || targetName.charAt(0) == '^' || targetName.charAt(0) == '@') {
            return;
        }
        // Skip if the argument is numeric (coordinate)
        if (isNumericCoord(targetName)) {
            return;
        }

        // A real local player is left to vanilla; only a fake ghost with that name is handled here.
        Player localTarget = Bukkit.getPlayerExact(targetName);
        boolean isFakeGhost = false;
        if (localTarget != null) {
            // Check if this local player is actually a fake ghost
            try {
                FakeHumanGhostManager ghostMgr = plugin.getFakeHumanGhostManager();
                if (ghostMgr != null && ghostMgr.isGhost(localTarget.getUniqueId())) {
                    isFakeGhost = true;
                }
            } catch (Throwable ignored) {}

            plugin.getLogger().info("[CrossTp/debug] Local match for '" + targetName + "' uuid=" + localTarget.getUniqueId() + " isGhost=" + isFakeGhost);
            if (!isFakeGhost) return; // real local player — vanilla handles it
        }

        // Position of a packet-based ghost, if one is found
        Location fallbackLoc = null;

        // Scan the entities of all worlds for a fake human ghost whose name matches case-insensitively
        if (localTarget == null) {
            // This runs only when no player was found by exact name. The first case-insensitive
            // match in world order wins.
            try {
                FakeHumanGhostManager ghostMgr = plugin.getFakeHumanGhostManager();
                if (ghostMgr != null) {
                    for (World w : Bukkit.getWorlds()) {
                        for (Entity e : w.getEntities()) {
                            if (e instanceof Player p && ghostMgr.isGhost(p.getUniqueId()) && targetName.equalsIgnoreCase(p.getName())) {
                                localTarget = p;
                                isFakeGhost = true;
                                plugin.getLogger().info("[CrossTp/debug] Found ghost by world-scan: " + p.getName() + " uuid=" + p.getUniqueId());
                                break;
                            }
                        }
                        // Leaves the outer world loop as soon as the inner loop has found a match.
                        if (localTarget != null) break;
                    }
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("[CrossTp/debug] Ghost scan failed: " + t.getMessage());
            }
        }

        // Resolve position: fake-human ghost > packet-based ghost
        // If GhostPlayerManager has a position for this name, teleport there.
        if (!isFakeGhost || localTarget == null) {
            // Reached only when no fake-human ghost was resolved, so a fake ghost always takes
            // precedence.
            try {
                GhostPlayerManager gpm = plugin.getGhostPlayerManager();
                if (gpm != null) {
                    fallbackLoc = gpm.findGhostLocationByName(targetName);
                    if (fallbackLoc != null) {
                        plugin.getLogger().info("[CrossTp/debug] Found packet-ghost for '" + targetName + "' at " + fallbackLoc.getBlockX() + "," + fallbackLoc.getBlockY() + "," + fallbackLoc.getBlockZ());
                    }
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("[CrossTp/debug] Packet-ghost lookup failed: " + t.getMessage());
            }
        }

        // The && binds tighter than ||, so this reads (fake ghost found) or (packet-ghost position
        // found).
        if (isFakeGhost && localTarget != null || fallbackLoc != null) {
            // Without teleport permission the command is left to vanilla, which denies it
            if (!event.getPlayer().hasPermission("minecraft.command.teleport")) return;
            // Cancelled before teleporting, so a failed teleport below still keeps vanilla from
            // running the command.
            event.setCancelled(true);
            Player sender = parts.length == 3 ? Bukkit.getPlayerExact(parts[1]) : event.getPlayer();
            // A fake ghost's position is read live from its entity at command time. A packet ghost
            // uses the position stored in GhostPlayerManager.
            Location ghostLoc = (isFakeGhost && localTarget != null) ? localTarget.getLocation() : fallbackLoc;
            try {
                sender.teleport(ghostLoc);
                // The (int) cast truncates toward zero, so x = -0.5 shows as 0 here while
                // getBlockX() in the log gives -1.
                sender.sendMessage(Component.text("[Network] Teleported to " + targetName + "'s location (" + (int)ghostLoc.getX() + "," + (int)ghostLoc.getY() + "," + (int)ghostLoc.getZ() + ")", NamedTextColor.AQUA));
                plugin.getLogger().info("[CrossTp] " + sender.getName() + " teleported to ghost of " + targetName + " at " + ghostLoc.getBlockX() + "," + ghostLoc.getBlockY() + "," + ghostLoc.getBlockZ() + " (path=" + (isFakeGhost ? "fakeHuman" : "packet-ghost") + ")");
            } catch (Throwable t) {
                plugin.getLogger().warning("[CrossTp] Local-ghost teleport failed: " + t.getMessage());
                sender.sendMessage(Component.text("Teleport failed: " + t.getClass().getSimpleName(), NamedTextColor.RED));
            }
            return;
        }

        plugin.getLogger().info("[CrossTp/debug] No ghost found for '" + targetName + "' \u2014 vanilla handles it");
    }

    /**
     * Anything Double.parseDouble accepts counts as a coordinate, e.g. "12.5" or "-3".
     */
    private boolean isNumericCoord(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
