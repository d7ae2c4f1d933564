package com.cyririo.sync;

import com.cyririo.sync.nms.fakehuman.FakeHumanGhostManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;

/**
 * Armor-dupe safety net. Ghosts of players on other nodes wear copies of those players'
 * armor and held items (FakeHumanGhostManager.applyEquipment, or the "[Nova] name's" armor
 * stands of the fallback adapter). Those copies must never become real items here: a dying
 * ghost drops nothing, and a ghost stand cannot be stripped.
 */
public final class ArmorDupeFix implements Listener {

    private final NovaSyncPlugin plugin;

    public ArmorDupeFix(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST runs after the lower priorities, so drops that other handlers added are cleared as
     * well.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onGhostDeath(PlayerDeathEvent event) {
        FakeHumanGhostManager ghosts = plugin.getFakeHumanGhostManager();
        if (ghosts == null || !ghosts.isGhost(event.getEntity().getUniqueId())) return;
        event.getDrops().clear();
        event.setDroppedExp(0);
    }

    /**
     * LOWEST cancels before other handlers see the event, and already-cancelled events are
     * skipped. Both the invulnerable flag and the name must match, so an ordinary stand named
     * "[Nova]" stays usable.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onGhostStandManipulate(PlayerArmorStandManipulateEvent event) {
        // The fallback spawns its stands invulnerable and names them "[Nova] <owner>'s".
        String name = event.getRightClicked().getCustomName();
        if (event.getRightClicked().isInvulnerable() && name != null && name.contains("[Nova]")) {
            event.setCancelled(true);
        }
    }
}
