package com.cyririo.sync;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Handles sign-based homes: creating a home from a sign, and removing the home
 * when its sign is destroyed.
 *
 * <p>Besides SignChangeEvent and BlockBreakEvent, these events remove homes:
 *   • EntityExplodeEvent       — TNT, creepers, etc.
 *   • BlockExplodeEvent        — block-source explosions
 *   • BlockBurnEvent           — fire burning a sign-block
 *   • BlockPistonExtendEvent   — piston pushing a sign-block
 *   • BlockPistonRetractEvent  — sticky-piston pulling
 *   • BlockFromToEvent         — fluid flowing into the sign
 *   • Wall-sign orphan check   — when the block a sign is attached to breaks,
 *                                 the attached sign's home is cleaned up.
 *
 * <p>The home's owner is notified if online.
 */
public class SignHomeListener implements Listener {

    private static final Set<String> TRIGGERS = Set.of("[home]", "set home", "nova home");
    private final NovaSyncPlugin plugin;

    public SignHomeListener(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    // ── Sign create handler ──────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        PlayerHomeManager hm = plugin.getPlayerHomeManager();
        if (hm == null || !hm.isEnabled()) return;

        Player player = event.getPlayer();

        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) lines[i] = event.getLine(i);

        boolean triggered = false;
        // A trigger word on any of the four lines counts. Matching ignores case and surrounding
        // spaces, so " [HOME] " also matches.
        for (String line : lines) {
            if (line == null) continue;
            String trimmed = line.trim().toLowerCase(Locale.ROOT);
            if (TRIGGERS.contains(trimmed)) {
                triggered = true;
                break;
            }
        }
        if (!triggered) return;

        if (!player.hasPermission("nova.home.create")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to set a home.");
            return;
        }

        // Line 1 supplies the name even when the trigger sits on line 1 itself. In that case the
        // trigger text turns into the name, e.g. "[home]" becomes "-home-".
        String homeName = "home";
        if (lines[1] != null && !lines[1].trim().isEmpty()) {
            String candidate = lines[1].trim().toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9_\\-]", "-");
            // A name longer than 32 characters does not fail. It falls back silently to "home".
            if (!candidate.isEmpty() && candidate.length() <= 32) {
                homeName = candidate;
            }
        }

        Block signBlock = event.getBlock();
        Location signLoc = signBlock.getLocation();
        // The teleport target is where the player stands while editing the sign, not the sign
        // block itself. It is cloned so later movement of the player does not change the saved
        // location.
        Location tpDest = player.getLocation().clone();

        // Only the sign's block X/Y/Z are passed here. Lookups later add the world name from the
        // block.
        PlayerHomeManager.CreateOutcome result = hm.createHome(
            player, homeName, tpDest,
            signLoc.getBlockX(), signLoc.getBlockY(), signLoc.getBlockZ()
        );

        switch (result) {
            case OK -> {
                player.sendMessage(ChatColor.GREEN + "Home set: "
                    + ChatColor.YELLOW + homeName
                    + ChatColor.GREEN + " at "
                    + ChatColor.GRAY + formatCoords(tpDest));
                // The sign text is rewritten only on success, so a failed attempt leaves the
                // player's typed lines unchanged.
                event.setLine(0, ChatColor.DARK_BLUE + "[Home]");
                event.setLine(1, ChatColor.DARK_GREEN + homeName);
                event.setLine(2, ChatColor.GRAY + player.getName());
                event.setLine(3, "");
                if (hm.isNotifyNearby()) {
                    for (Player nearby : player.getWorld().getPlayers()) {
                        if (nearby == player) continue;
                        // 2500 is a squared distance, so players within 50 blocks of the sign are
                        // notified.
                        if (nearby.getLocation().distanceSquared(signLoc) < 2500) {
                            nearby.sendMessage(ChatColor.GRAY + player.getName() + " set a home "
                                + "nearby: " + ChatColor.YELLOW + homeName);
                        }
                    }
                }
            }
            case ALREADY_EXISTS -> player.sendMessage(ChatColor.RED
                + "You already have a home named '" + homeName + "'. "
                + "Break the old sign or use a different name.");
            case LIMIT_REACHED -> {
                int max = hm.getMaxPerPlayer();
                player.sendMessage(ChatColor.RED + "You already have "
                    + max + " home" + (max == 1 ? "" : "s")
                    + ". Break an old home sign or ask an admin to remove one.");
            }
            case INVALID_NAME -> player.sendMessage(ChatColor.RED
                + "Invalid home name. Use letters, numbers, dashes, underscores (max 32 chars).");
            case DISABLED -> player.sendMessage(ChatColor.RED
                + "The home system is currently disabled.");
            case DB_ERROR -> player.sendMessage(ChatColor.RED
                + "Database error — couldn't save home. Contact an admin.");
        }
    }

    // ── Break the sign block itself, or its support block ────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        PlayerHomeManager hm = plugin.getPlayerHomeManager();
        if (hm == null || !hm.isEnabled()) return;

        Block block = event.getBlock();
        Logger log = plugin.getLogger();
        // This is the one branch that writes a debug log line for every sign break, whether or not
        // a home is found there.
        if (block.getState() instanceof Sign) {
            // Direct sign-block branch, with debug logging of the lookup.
            PlayerHomeManager.Home home = hm.getHomeBySign(
                block.getX(), block.getY(), block.getZ(), block.getWorld().getName());
            log.info("[Homes-debug] Sign-block break check: world=" + block.getWorld().getName()
                + " coords=" + block.getX() + "," + block.getY() + "," + block.getZ()
                + " material=" + block.getType()
                + " getStateType=" + block.getState().getClass().getSimpleName()
                + " homeFound=" + (home != null));
            if (home == null) return;
            removeHomeForBreak(hm, home, event);
        } else {
            // Support block broke → attached sign drops too.
            checkOrphanedWallSigns(hm, block, "support-block-break");
        }
    }

    private void removeHomeForBreak(
        PlayerHomeManager hm, PlayerHomeManager.Home home, BlockBreakEvent event
    ) {
        Player breaker = event.getPlayer();
        // Home owners are stored as UUID strings, so the breaker's UUID is compared in string
        // form.
        boolean isOwner = breaker.getUniqueId().toString().equals(home.playerUuid());
        boolean isAdmin = breaker.hasPermission("nova.home.admin") || breaker.isOp();

        // The break is blocked only when all three hold: the breaker is not the owner, is not an
        // admin, and sign protection is on. With protection off, anyone's break deletes the home.
        if (!isOwner && !isAdmin && hm.isSignUnbreakable()) {
            // Cancel so the sign stays intact.
            event.setCancelled(true);
            String ownerName = plugin.getServer().getOfflinePlayer(
                UUID.fromString(home.playerUuid())).getName();
            if (ownerName == null) ownerName = "Unknown";
            breaker.sendMessage(ChatColor.RED + "That's "
                + ChatColor.YELLOW + ownerName
                + ChatColor.RED + "'s home sign — only they can break it.");
            return;
        }

        // The breaker's name is passed as the cause, so the owner notice and the log both say who
        // broke the sign.
        removeHomeAndNotify(hm, home, breaker.getName(), "player-break");
        breaker.sendMessage(ChatColor.YELLOW + "Home '" + home.homeName()
            + "' has been removed.");

        // Reaching here without being the owner means either an admin broke the sign or protection
        // is off. The message to the owner says "by an admin" in both cases.
        if (!isOwner) {
            // Notify the owner if they're online so they know what happened
            Player owner = plugin.getServer().getPlayer(UUID.fromString(home.playerUuid()));
            if (owner != null && owner.isOnline()) {
                owner.sendMessage(ChatColor.RED + "Your home '" + home.homeName()
                    + "' was removed by an admin.");
            }
        }
    }

    // ── EntityExplodeEvent — TNT / creeper etc. ──────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        PlayerHomeManager hm = plugin.getPlayerHomeManager();
        if (hm == null || !hm.isEnabled()) return;
        String cause = "explosion (entity=" + event.getEntityType() + ")";
        for (Block block : event.blockList()) {
            checkAndRemoveHomeSign(hm, block, cause);
        }
    }

    // ── BlockExplodeEvent — block-source explosions ──────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        PlayerHomeManager hm = plugin.getPlayerHomeManager();
        if (hm == null || !hm.isEnabled()) return;
        String cause = "block-explosion (source=" + event.getBlock().getType() + ")";
        for (Block block : event.blockList()) {
            checkAndRemoveHomeSign(hm, block, cause);
        }
    }

    // ── BlockBurnEvent — fire eats a sign-block ──────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent event) {
        PlayerHomeManager hm = plugin.getPlayerHomeManager();
        if (hm == null || !hm.isEnabled()) return;
        checkAndRemoveHomeSign(hm, event.getBlock(), "fire");
        checkOrphanedWallSigns(hm, event.getBlock(), "fire");
    }

    // ── BlockPistonExtendEvent — push moves a sign-block ─────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        PlayerHomeManager hm = plugin.getPlayerHomeManager();
        if (hm == null || !hm.isEnabled()) return;
        // If our sign is among the moved blocks, drop the home.
        for (Block block : event.getBlocks()) {
            checkAndRemoveHomeSign(hm, block, "piston-extend");
        }
    }

    // ── BlockPistonRetractEvent — sticky-piston pull moves a sign-block ──────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        PlayerHomeManager hm = plugin.getPlayerHomeManager();
        if (hm == null || !hm.isEnabled()) return;
        for (Block block : event.getBlocks()) {
            checkAndRemoveHomeSign(hm, block, "piston-retract");
        }
    }

    // ── BlockFromToEvent — fluid flow eats a sign-block ──────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockFromTo(BlockFromToEvent event) {
        PlayerHomeManager hm = plugin.getPlayerHomeManager();
        if (hm == null || !hm.isEnabled()) return;
        // Fluid flow — fires per-block as the fluid spreads.
        checkAndRemoveHomeSign(hm, event.getToBlock(), "fluid-flow");
    }

    // ── Generic sign-at-coords check + cleanup ───────────────────────────────

    /**
     * If there is a home sign at this block, delete the home and notify.
     */
    private void checkAndRemoveHomeSign(PlayerHomeManager hm, Block block, String cause) {
        // The block is tested in its current state, before the event takes effect. Blocks that are
        // not signs are never looked up in the home store.
        if (!(block.getState() instanceof Sign)) return;
        PlayerHomeManager.Home home = hm.getHomeBySign(
            block.getX(), block.getY(), block.getZ(), block.getWorld().getName());
        if (home == null) return;
        removeHomeAndNotify(hm, home, cause, cause);
    }

    // ── Wall-sign orphan handler ─────────────────────────────────────────────

    /**
     * When a block that a sign is attached to breaks, the sign drops with it.
     *
     * Checks the 4 horizontal neighbors of the broken block for wall-signs
     * anchored to it, and the block above for a standing sign. Any home on
     * such a sign is cleaned up.
     */
    private void checkOrphanedWallSigns(PlayerHomeManager hm, Block brokenBlock, String cause) {
        // 4 horizontal neighbors — wall-signs anchor to horizontal blocks only
        BlockFace[] horizontalFaces = {
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
        };
        for (BlockFace face : horizontalFaces) {
            Block neighbor = brokenBlock.getRelative(face);
            if (!(neighbor.getState() instanceof Sign)) continue;
            // Skips standing signs that merely sit next to the broken block, since they rest on
            // the block below them and not on this one.
            if (!(neighbor.getBlockData() instanceof WallSign ws)) continue;
            // Wall-sign's "attached-to" face is opposite of where it's facing
            BlockFace attachedTo = ws.getFacing().getOppositeFace();
            Block attachment = neighbor.getRelative(attachedTo);
            // The sign's block data names the direction it faces, so its support lies on the
            // opposite face. Signs on other sides of the broken block are left alone because their
            // support is elsewhere.
            if (attachment.equals(brokenBlock)) {
                PlayerHomeManager.Home home = hm.getHomeBySign(
                    neighbor.getX(), neighbor.getY(), neighbor.getZ(),
                    neighbor.getWorld().getName());
                if (home != null) {
                    removeHomeAndNotify(hm, home, "support-loss", cause);
                }
            }
        }
        // Standing-sign: anchored to the block BELOW it. If the sign-block is
        // directly above the broken block, it just dropped.
        Block above = brokenBlock.getRelative(BlockFace.UP);
        // A sign directly above the broken block counts only when it is not a wall sign or a
        // hanging sign. Such a sign at that spot hangs on some other block and does not drop.
        if (above.getState() instanceof Sign
            && !(above.getBlockData() instanceof WallSign)
            && !above.getType().name().endsWith("_HANGING_SIGN")) {
            PlayerHomeManager.Home home = hm.getHomeBySign(
                above.getX(), above.getY(), above.getZ(), above.getWorld().getName());
            if (home != null) {
                removeHomeAndNotify(hm, home, "support-loss", cause);
            }
        }
    }

    // ── Shared "sign is gone, kill the home" helper ──────────────────────────

    private void removeHomeAndNotify(
        PlayerHomeManager hm, PlayerHomeManager.Home home, String destroyCause, String logCause
    ) {
        String ownerName = plugin.getServer().getOfflinePlayer(
            UUID.fromString(home.playerUuid())).getName();
        // When the server has no stored name for the owner, the log falls back to the raw UUID
        // string.
        if (ownerName == null) ownerName = home.playerUuid();
        // The log line and the owner notice are sent only when deleteHome reports a deletion. A
        // home already gone produces no message.
        boolean deleted = hm.deleteHome(home.playerUuid(), home.homeName());
        if (deleted) {
            plugin.getLogger().info("[Homes] Sign destroyed by " + destroyCause
                + " — removed home '" + home.homeName() + "' for player " + ownerName
                + " at " + home.signX() + "," + home.signY() + "," + home.signZ()
                + " in " + home.world());
            // Notify owner if online
            try {
                Player owner = plugin.getServer().getPlayer(UUID.fromString(home.playerUuid()));
                if (owner != null && owner.isOnline()) {
                    owner.sendMessage(ChatColor.RED + "Your home sign '" + home.homeName()
                        + "' was destroyed (" + destroyCause + "). Use "
                        + ChatColor.YELLOW + "/sethome " + home.homeName()
                        + ChatColor.RED + " to set it again.");
                }
            } catch (Exception ignored) {}
        }
    }

    private static String formatCoords(Location loc) {
        return String.format("%d, %d, %d",
            loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }
}
