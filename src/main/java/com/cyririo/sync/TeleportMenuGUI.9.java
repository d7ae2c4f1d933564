package com.cyririo.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One chest-style menu per viewer: each open* method rebuilds that viewer's Holder and inventory,
 * and click handlers dispatch on the action string stored for the clicked slot.
 */
public final class TeleportMenuGUI implements Listener, CommandExecutor {

    private final NovaSyncPlugin plugin;

    private enum Screen {
        MAIN, WARPS, HOMES, HOMES_CONFIRM_DELETE, TPA, TRADE, HOWTO,
        PLAYER_SHOPS, SHOPS_BY_OWNER_LIST, SHOPS_BY_ITEM_LIST, SHOPS_ANVIL_SEARCH,
        GROUPS_MAIN, GROUPS_INVITES, GROUPS_BROWSE, GROUPS_INVITE_PICKER,
        GROUPS_MEMBER_ACTIONS, GROUPS_CONFIRM_DISBAND, GROUPS_CONFIRM_LEAVE,
        GROUPS_CONFIRM_KICK, GROUPS_ANVIL_CREATE,
        TPA_PENDING,
        ECONOMY,
        PAY_PICKER
    }

    /**
     * Per-viewer menu state, reused across screens. It is also the inventory's holder, so a click
     * can be traced back to the screen and slot actions that built it.
     */
    private static final class Holder implements InventoryHolder {
        Inventory inv;
        Screen screen;
        int page;
        ShopSort shopSort = ShopSort.CHEAPEST;
        String shopOwnerFilter;
        String shopItemFilter;
        AnvilMode anvilMode = AnvilMode.OWNER;
        ShopSort returnSort = ShopSort.CHEAPEST;
        String returnOwnerFilter;
        String returnItemFilter;
        /**
         * Slot index to action key. It is cleared on every screen build, so a slot without an
         * entry does nothing on the current screen.
         */
        final Map<Integer, String> slotActions = new HashMap<>();
        final Map<Integer, Map<String, Object>> slotShopData = new HashMap<>();
        int lastClickedSlot = -1;
        boolean shiftClick;
        String pendingDeleteHomeName;
        // Groups state (used when screen starts with GROUPS_)
        String groupContext = "group";     // UI label for the group noun
        String pendingMemberName;          // for MEMBER_ACTIONS / KICK screens
        String pendingMemberUuid;          // for MEMBER_ACTIONS / KICK screens
        String pendingGroupName;           // for ANVIL_CREATE result
        @Override public Inventory getInventory() { return inv; }
    }

    /**
     * Keyed by viewer UUID, so each player keeps at most one Holder and every screen overwrites
     * the fields it uses.
     */
    private final Map<UUID, Holder> openByViewer = new HashMap<>();

    // ════════════════════════════════════════════════════════════════
    //  MEMBER ACTIONS
    // ════════════════════════════════════════════════════════════════

    public void openGroupsMemberActions(Player viewer, String context, String memberUuid, String memberName) {
        var gm = plugin.getGroupManager();
        if (gm == null) { openMain(viewer); return; }
        var myGroup = gm.getPlayerGroup(viewer.getUniqueId().toString());
        if (myGroup == null) { openGroupsMain(viewer, context); return; }
        boolean isLeader = viewer.getUniqueId().toString().equals(myGroup.leaderUuid());
        boolean targetIsSelf = viewer.getUniqueId().toString().equals(memberUuid);

        // The existing Holder is reused, so fields this screen doesn't reset (shop filters,
        // pendingGroupName) carry over from earlier screens.
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_MEMBER_ACTIONS;
        h.page = 0;
        // A null context falls back to "group", so labels built from groupContext always have a
        // noun.
        h.groupContext = context == null ? "group" : context;
        h.pendingMemberName = memberName;
        h.pendingMemberUuid = memberUuid;
        h.slotActions.clear();

        // 27-slot screen for one specific member. Kick → confirm screen.
        h.inv = Bukkit.createInventory(h, 27, ChatColor.DARK_AQUA + "Member: " + memberName);
        for (int s = 0; s < 27; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        // Slot 13 → member head (player skull if online, skeleton skull otherwise).
        Player onlineP = null;
        // A malformed UUID string is treated like an offline member and shows the skeleton skull
        // instead of throwing.
        try { onlineP = Bukkit.getPlayer(UUID.fromString(memberUuid)); } catch (IllegalArgumentException ignored) {}
        ItemStack head;
        if (onlineP != null && onlineP.isOnline()) {
            head = skull(onlineP,
                ChatColor.AQUA + memberName,
                ChatColor.GREEN + "● online",
                ChatColor.GRAY + "Group: " + ChatColor.WHITE + myGroup.name());
        } else {
            head = button(Material.SKELETON_SKULL, ChatColor.AQUA + memberName,
                ChatColor.DARK_GRAY + "● offline",
                ChatColor.GRAY + "Group: " + ChatColor.WHITE + myGroup.name());
        }
        h.inv.setItem(13, head);

        // The hint text follows the same leader-and-not-self test that decides whether the kick
        // button appears.
        h.inv.setItem(4, info(Material.OAK_SIGN, ChatColor.AQUA + "Member actions",
            isLeader && !targetIsSelf
                ? ChatColor.GRAY + "Leader actions — click below."
                : ChatColor.GRAY + "Read-only — leaders see kick + transfer."));

        // Only the leader, looking at someone other than themselves, gets a kick action. Everyone
        // else sees a read-only screen with just Back and Close.
        if (isLeader && !targetIsSelf) {
            // Slot 11: Kick (destructive, goes through a confirm screen)
            h.inv.setItem(11, button(Material.RED_CONCRETE,
                ChatColor.RED + "Kick from " + groupNoun(h.groupContext),
                ChatColor.GRAY + "Remove " + ChatColor.WHITE + memberName,
                ChatColor.GRAY + "from your " + groupNounLower(h.groupContext) + ".",
                " ",
                ChatColor.DARK_GRAY + "Click → confirm screen."));
            h.slotActions.put(11, "kick");
        }

        h.inv.setItem(22, button(Material.OAK_DOOR, ChatColor.YELLOW + "← Back"));
        h.slotActions.put(22, "back");
        h.inv.setItem(26, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(26, "close");

        // This put is a no-op for the map, since computeIfAbsent already stored h, but it keeps
        // the mapping explicit before opening.
        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private void handleGroupsMemberActionsClick(Player viewer, Holder h, String action) {
        switch (action) {
            case "back" -> openGroupsMain(viewer, h.groupContext);
            case "close" -> viewer.closeInventory();
            // Kick never runs from here. It only opens the confirm screen and passes along the
            // stored member UUID and name.
            case "kick" -> openGroupsConfirmKick(viewer, h.groupContext, h.pendingMemberUuid, h.pendingMemberName);
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  CONFIRM DISBAND (leader only, dangerous)
    // ════════════════════════════════════════════════════════════════

    private void openGroupsConfirmDisband(Player viewer, String context) {
        var gm = plugin.getGroupManager();
        if (gm == null) { openMain(viewer); return; }
        var myGroup = gm.getPlayerGroup(viewer.getUniqueId().toString());
        // Non-leaders are sent back to the main groups screen, so the disband confirm is only ever
        // built for the current leader.
        if (myGroup == null || !viewer.getUniqueId().toString().equals(myGroup.leaderUuid())) {
            openGroupsMain(viewer, context); return;
        }
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_CONFIRM_DISBAND;
        h.page = 0;
        h.groupContext = context == null ? "group" : context;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, 27, ChatColor.DARK_RED + "Disband '" + myGroup.name() + "'?");
        for (int s = 0; s < 27; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        // The member count is read when the screen opens and may be out of date by the time
        // Confirm is clicked.
        h.inv.setItem(13, button(Material.TNT, ChatColor.RED + myGroup.name(),
            ChatColor.GRAY + "This permanently deletes the",
            ChatColor.GRAY + groupNounLower(h.groupContext) + " and notifies all " + myGroup.memberCount() + " members.",
            ChatColor.DARK_RED + "This cannot be undone."));

        h.inv.setItem(11, button(Material.LIME_CONCRETE, ChatColor.GREEN + "✓ Confirm",
            ChatColor.GRAY + "Delete '" + ChatColor.WHITE + myGroup.name() + ChatColor.GRAY + "'."));
        h.slotActions.put(11, "confirm");
        h.inv.setItem(15, button(Material.RED_CONCRETE, ChatColor.RED + "✗ Cancel",
            ChatColor.GRAY + "Go back."));
        h.slotActions.put(15, "cancel");

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private void handleGroupsConfirmDisbandClick(Player viewer, Holder h, String action) {
        if ("confirm".equals(action)) {
            var gm = plugin.getGroupManager();
            if (gm == null) { openMain(viewer); return; }
            // The group is fetched before disband() so its name and id are still available for the
            // message and member notifications afterwards.
            var g = gm.getPlayerGroup(viewer.getUniqueId().toString());
            // Leadership is not re-checked here. The outcome returned by disband() decides success
            // or failure.
            var out = gm.disband(viewer);
            if (out == GroupManager.DisbandOutcome.OK) {
                viewer.sendActionBar(Component.text("✓ Disbanded " + (g == null ? "" : g.name()), NamedTextColor.GREEN));
                viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.5f);
                // Notify all other members
                if (g != null) {
                    // The member list is read after a successful disband, so these notifications
                    // depend on listMembers still returning the old rows for g.id().
                    for (var m : gm.listMembers(g.id())) {
                        // The leader who disbanded gets the action bar instead of a chat message.
                        if (m.playerUuid().equals(viewer.getUniqueId().toString())) continue;
                        try {
                            Player o = Bukkit.getPlayer(UUID.fromString(m.playerUuid()));
                            if (o != null && o.isOnline()) {
                                o.sendMessage(ChatColor.RED + "[Groups] Your " + groupNounLower(h.groupContext)
                                    + " " + ChatColor.WHITE + g.name()
                                    + ChatColor.RED + " was disbanded by the leader.");
                            }
                        } catch (IllegalArgumentException ignored) {}
                    }
                }
                openGroupsMain(viewer, h.groupContext);
            } else {
                // On failure the raw enum name is shown, for example "NOT_LEADER".
                viewer.sendActionBar(Component.text("✗ Disband failed: " + out.name(), NamedTextColor.RED));
                openGroupsMain(viewer, h.groupContext);
            }
        } else if ("cancel".equals(action)) {
            openGroupsMain(viewer, h.groupContext);
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  CONFIRM LEAVE
    // ════════════════════════════════════════════════════════════════

    private void openGroupsConfirmLeave(Player viewer, String context) {
        var gm = plugin.getGroupManager();
        if (gm == null) { openMain(viewer); return; }
        var myGroup = gm.getPlayerGroup(viewer.getUniqueId().toString());
        if (myGroup == null) { openGroupsMain(viewer, context); return; }
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_CONFIRM_LEAVE;
        h.page = 0;
        h.groupContext = context == null ? "group" : context;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, 27, ChatColor.DARK_RED + "Leave '" + myGroup.name() + "'?");
        for (int s = 0; s < 27; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        h.inv.setItem(13, button(Material.OAK_DOOR, ChatColor.YELLOW + myGroup.name(),
            ChatColor.GRAY + "You'll stop being a member.",
            ChatColor.GRAY + "You can be re-invited any time."));

        h.inv.setItem(11, button(Material.LIME_CONCRETE, ChatColor.GREEN + "✓ Confirm",
            ChatColor.GRAY + "Leave '" + ChatColor.WHITE + myGroup.name() + ChatColor.GRAY + "'."));
        h.slotActions.put(11, "confirm");
        h.inv.setItem(15, button(Material.RED_CONCRETE, ChatColor.RED + "✗ Cancel",
            ChatColor.GRAY + "Go back."));
        h.slotActions.put(15, "cancel");

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private void handleGroupsConfirmLeaveClick(Player viewer, Holder h, String action) {
        if ("confirm".equals(action)) {
            var gm = plugin.getGroupManager();
            if (gm == null) { openMain(viewer); return; }
            var out = gm.leave(viewer);
            if (out == GroupManager.LeaveOutcome.OK) {
                viewer.sendActionBar(Component.text("✓ Left the " + groupNounLower(h.groupContext), NamedTextColor.YELLOW));
                openGroupsMain(viewer, h.groupContext);
            } else {
                // The outcome name is made readable for display, for example NOT_IN_GROUP becomes
                // "not in group".
                viewer.sendActionBar(Component.text("✗ Couldn't leave: " + out.name().toLowerCase().replace('_', ' '), NamedTextColor.RED));
                openGroupsMain(viewer, h.groupContext);
            }
        } else if ("cancel".equals(action)) {
            openGroupsMain(viewer, h.groupContext);
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  CONFIRM KICK
    // ════════════════════════════════════════════════════════════════

    private void openGroupsConfirmKick(Player viewer, String context, String memberUuid, String memberName) {
        // Unlike the other confirm screens, this one does no group-manager or leader check when it
        // opens. Permission is decided only by the kick() outcome.
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_CONFIRM_KICK;
        h.page = 0;
        h.groupContext = context == null ? "group" : context;
        h.pendingMemberUuid = memberUuid;
        h.pendingMemberName = memberName;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, 27, ChatColor.DARK_RED + "Kick " + memberName + "?");
        for (int s = 0; s < 27; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        h.inv.setItem(13, button(Material.RED_CONCRETE, ChatColor.RED + memberName,
            ChatColor.GRAY + "Remove " + ChatColor.WHITE + memberName + ChatColor.GRAY + " from the " + groupNounLower(h.groupContext) + ".",
            ChatColor.GRAY + "They get a chat notification."));

        h.inv.setItem(11, button(Material.LIME_CONCRETE, ChatColor.GREEN + "✓ Confirm",
            ChatColor.GRAY + "Kick " + ChatColor.WHITE + memberName + ChatColor.GRAY + "."));
        h.slotActions.put(11, "confirm");
        h.inv.setItem(15, button(Material.RED_CONCRETE, ChatColor.RED + "✗ Cancel",
            ChatColor.GRAY + "Go back."));
        h.slotActions.put(15, "cancel");

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private void handleGroupsConfirmKickClick(Player viewer, Holder h, String action) {
        if ("confirm".equals(action)) {
            var gm = plugin.getGroupManager();
            if (gm == null) { openMain(viewer); return; }
            String name = h.pendingMemberName;
            // Without a stored member name there is nothing to kick, so the player is sent back to
            // the main groups screen.
            if (name == null) { openGroupsMain(viewer, h.groupContext); return; }
            // The kick goes by member name, not UUID. The stored UUID is only used to reopen the
            // member screen on cancel.
            var out = gm.kick(viewer, name);
            switch (out) {
                case OK -> {
                    viewer.sendActionBar(Component.text("✓ Kicked " + name, NamedTextColor.YELLOW));
                    viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.7f);
                }
                case TARGET_NOT_IN_GROUP -> viewer.sendActionBar(Component.text("✗ " + name + " isn't in your " + groupNounLower(h.groupContext), NamedTextColor.RED));
                case CANNOT_KICK_SELF -> viewer.sendActionBar(Component.text("✗ Use Disband instead", NamedTextColor.RED));
                case NOT_LEADER -> viewer.sendActionBar(Component.text("✗ Only the leader can kick", NamedTextColor.RED));
                case DB_ERROR -> viewer.sendActionBar(Component.text("✗ Database error", NamedTextColor.RED));
                // Any other outcome gives no feedback, but still falls through to the cleanup
                // below.
                default -> {}
            }
            // Clean up pending state and return to main
            h.pendingMemberName = null;
            h.pendingMemberUuid = null;
            openGroupsMain(viewer, h.groupContext);
        } else if ("cancel".equals(action)) {
            // Re-open the member actions screen
            String memberUuid = h.pendingMemberUuid;
            String memberName = h.pendingMemberName;
            // If either piece of pending member state is missing, the member actions screen can't
            // be rebuilt, so the player goes to the main groups screen.
            if (memberUuid == null || memberName == null) openGroupsMain(viewer, h.groupContext);
            else openGroupsMemberActions(viewer, h.groupContext, memberUuid, memberName);
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  ANVIL — NAME INPUT (create group)
    // ════════════════════════════════════════════════════════════════

    public void openGroupsAnvilCreate(Player viewer, String context) {
        var gm = plugin.getGroupManager();
        if (gm == null) { openMain(viewer); return; }
        // If the player is already in a group, send them back to main.
        if (gm.getPlayerGroup(viewer.getUniqueId().toString()) != null) {
            // This uses the raw context, not the null-defaulted one, because the Holder hasn't
            // been updated yet.
            viewer.sendActionBar(Component.text("✗ You're already in a " + groupNounLower(context), NamedTextColor.RED));
            openGroupsMain(viewer, context);
            return;
        }
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_ANVIL_CREATE;
        h.page = 0;
        h.groupContext = context == null ? "group" : context;
        // Any name left from an earlier create attempt is cleared before the new input screen.
        h.pendingGroupName = null;
        h.slotActions.clear();
        // An anvil inventory is used for free-text input. The player renames the item in slot 0,
        // and the typed text comes back on the result item.
        h.inv = Bukkit.createInventory(h, InventoryType.ANVIL,
            ChatColor.DARK_AQUA + "Name your " + groupNounLower(h.groupContext));

        // Slot 0 = input. Pre-fill a label so the player sees they're editing a name.
        ItemStack input = new ItemStack(Material.NAME_TAG);
        ItemMeta m = input.getItemMeta();
        if (m != null) {
            // This placeholder shows the noun plus "_name", for example "group_name". The player
            // edits it in the anvil's text field.
            m.setDisplayName(groupNounLower(h.groupContext) + "_name");
            m.setLore(List.of(
                ChatColor.GRAY + "Edit the text above, then click",
                ChatColor.GRAY + "the green result slot → to confirm.",
                " ",
                ChatColor.DARK_GRAY + "3-24 chars: a-z, 0-9, _, -",
                ChatColor.DARK_GRAY + "(no spaces, no caps, no emoji)"));
            input.setItemMeta(m);
        }
        h.inv.setItem(0, input);

        // Slot 1 = cancel.
        ItemStack cancel = new ItemStack(Material.BARRIER);
        ItemMeta cm = cancel.getItemMeta();
        if (cm != null) {
            cm.setDisplayName(ChatColor.RED + "← Cancel");
            cm.setLore(List.of(ChatColor.GRAY + "Go back without creating."));
            cancel.setItemMeta(cm);
        }
        // Slot 1 is the anvil's second input slot, used here as a cancel button. It has no
        // slotActions entry, so the cancel is handled outside slotActions.
        h.inv.setItem(1, cancel);

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

}
