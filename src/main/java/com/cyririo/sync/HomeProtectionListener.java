/*
 * Cancels block breaking, block placing, right-clicks on access-sensitive blocks, and bucket
 * emptying or filling inside another player's protected home radius when the actor is not
 * permitted. Every handler runs at HIGH priority and skips events already cancelled, then lets
 * server operators through. It next asks HomeProtectionManager for a protecting home at the
 * affected block, a search that skips homes the actor owns. canActorPerform then decides the
 * matching action. Only a denial cancels the event and calls notifyBlocked for the action-bar
 * message.
 */
package com.cyririo.sync;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Blocks world events (build, break, interact, bucket) inside every
 * protected home radius unless the actor has permission.
 *
 * Five event handlers:
 *
 *   BlockBreakEvent          -> BREAK action
 *   BlockPlaceEvent          -> BUILD action
 *   PlayerInteractEvent      -> INTERACT (container/door/button/etc)
 *   PlayerBucketEmptyEvent   -> BUCKET
 *   PlayerBucketFillEvent    -> BUCKET
 *
 * The "interact" category only fires for block-targeted right clicks.
 * Item use, entity interaction, and dropped-item pickup are not checked here.
 */
public class HomeProtectionListener implements Listener {

    private final NovaSyncPlugin plugin;
    private final HomeProtectionManager pm;

    public HomeProtectionListener(NovaSyncPlugin plugin, HomeProtectionManager pm) {
        this.plugin = plugin;
        this.pm = pm;
    }

    // ---- BREAK ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player p = event.getPlayer();
        // Operators return before any home lookup, so they never trigger a cache refresh or a
        // database scan.
        if (p.isOp()) return;
        PlayerHomeManager.Home home = pm.findProtectingHome(event.getBlock().getLocation(), p.getUniqueId());
        // Null means no protected home of another player covers this block.
        if (home == null) return;
        if (pm.canActorPerform(p, home, HomeProtectionManager.Action.BREAK)) return;
        // The event is cancelled before notifying; notifyBlocked may skip its message if one was
        // shown recently, but the cancel still applies.
        event.setCancelled(true);
        pm.notifyBlocked(p, home, HomeProtectionManager.Action.BREAK);
    }

    // ---- BUILD ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player p = event.getPlayer();
        if (p.isOp()) return;
        // For placement this is the position of the new block, not the block it was placed
        // against.
        PlayerHomeManager.Home home = pm.findProtectingHome(event.getBlock().getLocation(), p.getUniqueId());
        if (home == null) return;
        if (pm.canActorPerform(p, home, HomeProtectionManager.Action.BUILD)) return;
        event.setCancelled(true);
        pm.notifyBlocked(p, home, HomeProtectionManager.Action.BUILD);
    }

    // ---- INTERACT (containers, doors, buttons, levers, etc.) ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only a block-targeted right-click continues; clicks in the air, left clicks and physical
        // triggers return here.
        if (event.getClickedBlock() == null) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        // The material filter runs before the operator check and the home lookup, so right-clicks
        // on ordinary blocks cost no protection lookup.
        if (!isAccessSensitive(block.getType())) return;

        Player p = event.getPlayer();
        if (p.isOp()) return;
        PlayerHomeManager.Home home = pm.findProtectingHome(block.getLocation(), p.getUniqueId());
        if (home == null) return;
        if (pm.canActorPerform(p, home, HomeProtectionManager.Action.INTERACT)) return;
        event.setCancelled(true);
        pm.notifyBlocked(p, home, HomeProtectionManager.Action.INTERACT);
    }

    // ---- BUCKET ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        Player p = event.getPlayer();
        if (p.isOp()) return;
        // Bucket events fire at the clicked block — check the home at that spot.
        PlayerHomeManager.Home home = pm.findProtectingHome(event.getBlockClicked().getLocation(), p.getUniqueId());
        if (home == null) return;
        if (pm.canActorPerform(p, home, HomeProtectionManager.Action.BUCKET)) return;
        event.setCancelled(true);
        pm.notifyBlocked(p, home, HomeProtectionManager.Action.BUCKET);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        Player p = event.getPlayer();
        if (p.isOp()) return;
        // Filling uses the clicked block and the same BUCKET action as emptying, so one permission
        // flag governs both directions.
        PlayerHomeManager.Home home = pm.findProtectingHome(event.getBlockClicked().getLocation(), p.getUniqueId());
        if (home == null) return;
        if (pm.canActorPerform(p, home, HomeProtectionManager.Action.BUCKET)) return;
        event.setCancelled(true);
        pm.notifyBlocked(p, home, HomeProtectionManager.Action.BUCKET);
    }

    /** Block types whose right-click counts as an INTERACT action:
     *  storage containers, workstations, doors, buttons and similar. */
    private static boolean isAccessSensitive(Material m) {
        // The name string feeds the suffix tests below, which cover whole families of materials at
        // once.
        if (m == null) return false;
        String n = m.name();
        // The suffix tests match every variant: "_DOOR" covers OAK_DOOR and IRON_DOOR,
        // "SHULKER_BOX" covers the plain and all colored boxes, and "ANVIL" covers ANVIL,
        // CHIPPED_ANVIL and DAMAGED_ANVIL. Trapdoors need their own test because OAK_TRAPDOOR does
        // not end in "_DOOR".
        return m == Material.CHEST
            || m == Material.TRAPPED_CHEST
            || m == Material.BARREL
            || m == Material.HOPPER
            || m == Material.DROPPER
            || m == Material.DISPENSER
            || m == Material.BREWING_STAND
            || m == Material.FURNACE
            || m == Material.BLAST_FURNACE
            || m == Material.SMOKER
            || m == Material.BEACON
            || m == Material.ENCHANTING_TABLE
            || m == Material.GRINDSTONE
            || m == Material.STONECUTTER
            || m == Material.LECTERN
            || m == Material.LOOM
            || m == Material.CARTOGRAPHY_TABLE
            || m == Material.SMITHING_TABLE
            || n.endsWith("SHULKER_BOX")
            || n.endsWith("_DOOR")
            || n.endsWith("_TRAPDOOR")
            || n.endsWith("_FENCE_GATE")
            || n.endsWith("_BUTTON")
            || m == Material.LEVER
            || n.endsWith("_PRESSURE_PLATE")
            || n.endsWith("_BED")
            || n.endsWith("ANVIL")
            || m == Material.NOTE_BLOCK
            || m == Material.JUKEBOX
            || m == Material.BELL
            || m == Material.CAKE;
    }
}
