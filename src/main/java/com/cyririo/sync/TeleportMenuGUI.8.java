package com.cyririo.sync;

import java.util.ArrayList;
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
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class TeleportMenuGUI implements Listener, CommandExecutor {

    private final NovaSyncPlugin plugin;


    private enum Screen {
        MAIN, WARPS, HOMES, HOMES_CONFIRM_DELETE, TPA, TRADE, HOWTO,
        PLAYER_SHOPS, SHOPS_BY_OWNER_LIST, SHOPS_BY_ITEM_LIST, SHOPS_ANVIL_SEARCH,
        GROUPS_MAIN, GROUPS_INVITES, GROUPS_BROWSE, GROUPS_INVITE_PICKER,
        GROUPS_MEMBER_ACTIONS, GROUPS_CONFIRM_DISBAND, GROUPS_CONFIRM_LEAVE,
        GROUPS_CONFIRM_KICK, GROUPS_ANVIL_CREATE,
        TPA_PENDING, ECONOMY, PAY_PICKER
    }

    private static final class Holder implements InventoryHolder {
        Inventory inv; Screen screen; int page;
        // ── Shop browser state ──
        ShopSort shopSort = ShopSort.CHEAPEST;
        /** Owner name being browsed, when filter is owner. */
        String shopOwnerFilter;
        /** Item key being browsed, when filter is item. */
        String shopItemFilter;
        AnvilMode anvilMode = AnvilMode.OWNER;
        /** Shop state to return to from the anvil-search screen. */
        ShopSort returnSort = ShopSort.CHEAPEST;
        String returnOwnerFilter;
        String returnItemFilter;
        final Map<Integer, String> slotActions = new HashMap<>();
        final Map<Integer, Map<String, Object>> slotShopData = new HashMap<>();
        int lastClickedSlot = -1;
        boolean shiftClick;

        /** Home name pending delete confirm. */
        String pendingDeleteHomeName;

        // ── Group screen state ──
        /** Which kind of group this menu represents; passed along through
         *  every group screen so back-navigation stays in the same scope. */
        String groupContext = "group";
        /** Member name / UUID staged for member sub-actions. */
        String pendingMemberName;
        String pendingMemberUuid;
        String pendingGroupName;

        @Override public Inventory getInventory() { return inv; }
    }

    private final Map<UUID, Holder> openByViewer = new HashMap<>();

    // ════════════════════════════════════════════════════════════════════
    //  Groups — pending-invites inbox (GROUPS_INVITES)
    // ════════════════════════════════════════════════════════════════════

    /** Inbox of pending group invites. Each tile is one invite to a
     *  group; clicking accepts, the alternate click declines. */
    public void openGroupsInvites(Player viewer, String context) {
        GroupManager gm = plugin.getGroupManager();
        // With no group manager, the viewer is sent to the main menu instead of an empty group
        // screen.
        if (gm == null) { openMain(viewer); return; }

        List<GroupManager.Invite> invites = gm.listInvitesFor(viewer.getUniqueId().toString());
        // One Holder per viewer is reused across screens. Fields not reset here, such as shop
        // filters or pending names, carry over from earlier screens.
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_INVITES;
        h.page = 0;
        // A null context falls back to "group". The context is kept so the Back button and labels
        // stay in the same scope.
        h.groupContext = context == null ? "group" : context;
        h.slotActions.clear();
        // Every open creates a fresh 54-slot inventory and clears slotActions. Slots from the
        // previous screen cannot fire actions here.
        h.inv = Bukkit.createInventory(h, 54, ChatColor.DARK_AQUA + "Pending " + groupNoun(h.groupContext) + " invites");
        for (int s = 0; s < 54; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        h.inv.setItem(4, info(Material.OAK_SIGN, ChatColor.AQUA + "Pending invites",
            ChatColor.GRAY + "Click any tile to accept.",
            ChatColor.GRAY + "Right-click to decline.",
            ChatColor.DARK_GRAY + "(left-click also opens accept)"));

        if (invites.isEmpty()) {
            h.inv.setItem(22, info(Material.PAPER,
                ChatColor.GRAY + "No pending invites",
                ChatColor.DARK_GRAY + "When someone invites you,",
                ChatColor.DARK_GRAY + "the invite shows up here."));
        } else {
            int slot = 10;
            long now = System.currentTimeMillis();
            for (GroupManager.Invite inv : invites) {
                // Slot 35 would be past the third content row, so at most 21 invites are shown (3
                // rows of 7). Any further invites are not listed, and this screen has no paging.
                if (slot >= 35) break;
                // Whole hours remaining, rounded down by integer division; 5,400,000 ms shows as
                // "1h". The max() clamps an invite that is already past expiry to 0 rather than a
                // negative number.
                long hoursLeft = Math.max(0L, (inv.expiresAtMs() - now) / 3_600_000L);
                h.inv.setItem(slot, button(Material.WRITTEN_BOOK,
                    ChatColor.YELLOW + inv.groupName(),
                    ChatColor.GRAY + "From: " + ChatColor.WHITE + inv.invitedByName(),
                    ChatColor.GRAY + "Expires in: " + ChatColor.WHITE + hoursLeft + "h",
                    " ",
                    ChatColor.GREEN + "Click to accept",
                    ChatColor.RED + "Right-click to decline"));
                h.slotActions.put(slot, "invite:" + inv.groupName());
                slot++;
                // After the 8th column (slot % 9 == 8) skip ahead by 2, so tiles stay in columns
                // 1–7 of each row: 10..16, then 19..25, then 28..34. The filler border in columns
                // 0 and 8 stays visible.
                if (slot % 9 == 8) slot += 2;
            }
        }

        // The bottom row (45..53) is repainted black after the content, then controls are placed
        // on it. Slots 46–48 and 50–53 stay plain filler here.
        for (int s = 45; s < 54; s++) h.inv.setItem(s, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
        h.inv.setItem(45, button(Material.OAK_DOOR, ChatColor.YELLOW + "← Back",
            ChatColor.GRAY + "Return to " + groupNoun(h.groupContext) + "s"));
        h.slotActions.put(45, "back");
        h.inv.setItem(49, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(49, "close");

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private void handleGroupsInvitesClick(Player viewer, Holder h, String action) {
        if (action.startsWith("invite:")) {
            String groupName = action.substring("invite:".length());
            GroupManager gm = plugin.getGroupManager();
            // The manager is fetched again at click time, since it may have become unavailable
            // after the screen was built. If it is null, the click is ignored.
            if (gm == null) return;
            // The shiftClick flag selects decline, so a plain click always goes to accept. Both
            // paths rebuild a screen, which refreshes the inbox.
            if (h.shiftClick) {
                boolean removed = gm.decline(viewer, groupName);
                viewer.sendActionBar(Component.text(removed ? "✓ Declined invite to " + groupName : "✗ Invite no longer pending",
                    removed ? NamedTextColor.YELLOW : NamedTextColor.RED));
                openGroupsInvites(viewer, h.groupContext);
            } else {
                GroupManager.AcceptOutcome out = gm.accept(viewer, groupName);
                // Only OK and ALREADY_IN_GROUP leave the inbox. Failures tied to one invite reopen
                // it so the stale tile disappears. DISABLED and DB_ERROR only show a message and
                // keep the current inventory open.
                switch (out) {
                    case OK -> {
                        viewer.sendActionBar(Component.text("✓ Joined " + groupName, NamedTextColor.GREEN));
                        viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.5f);
                        openGroupsMain(viewer, h.groupContext);
                    }
                    case ALREADY_IN_GROUP -> {
                        viewer.sendActionBar(Component.text("✗ You're already in a " + groupNounLower(h.groupContext), NamedTextColor.RED));
                        openGroupsMain(viewer, h.groupContext);
                    }
                    case EXPIRED -> {
                        viewer.sendActionBar(Component.text("✗ That invite expired", NamedTextColor.RED));
                        openGroupsInvites(viewer, h.groupContext);
                    }
                    case GROUP_GONE -> {
                        viewer.sendActionBar(Component.text("✗ That " + groupNounLower(h.groupContext) + " no longer exists", NamedTextColor.RED));
                        openGroupsInvites(viewer, h.groupContext);
                    }
                    case NO_INVITE -> {
                        viewer.sendActionBar(Component.text("✗ No pending invite from " + groupName, NamedTextColor.RED));
                        openGroupsInvites(viewer, h.groupContext);
                    }
                    case DISABLED -> viewer.sendActionBar(Component.text("✗ Disabled on this server", NamedTextColor.RED));
                    case DB_ERROR -> viewer.sendActionBar(Component.text("✗ Database error — see server log", NamedTextColor.RED));
                }
            }
            return;
        }
        switch (action) {
            case "back" -> openGroupsMain(viewer, h.groupContext);
            case "close" -> viewer.closeInventory();
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Groups — browse all (GROUPS_BROWSE)
    // ════════════════════════════════════════════════════════════════════

    /** Read-only list of every existing group, paginated. Joining only
     *  happens through a leader's invite, so this screen is purely
     *  informational. */
    public void openGroupsBrowse(Player viewer, int page, String context) {
        GroupManager gm = plugin.getGroupManager();
        if (gm == null) { openMain(viewer); return; }

        List<GroupManager.Group> all = gm.listAllGroups();
        int contentSlots = 36;
        // Ceiling division, with at least one page even for an empty list. 37 groups at 36 per
        // page gives 2 pages; 0 groups gives 1.
        int totalPages = Math.max(1, (all.size() + contentSlots - 1) / contentSlots);
        // Clamps out-of-range page requests, for example a stale "page:next" after groups were
        // removed. This keeps start inside the list.
        page = Math.max(0, Math.min(page, totalPages - 1));

        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_BROWSE;
        h.page = page;
        h.groupContext = context == null ? "group" : context;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, 54,
            ChatColor.DARK_AQUA + "Browse " + groupNoun(h.groupContext) + "s" + "  " + ChatColor.DARK_GRAY + "(" + (page + 1) + "/" + totalPages + ")");
        for (int s = 0; s < 54; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        h.inv.setItem(4, info(Material.OAK_SIGN, ChatColor.AQUA + "All " + groupNoun(h.groupContext) + "s",
            ChatColor.GRAY + "Read-only list. Ask the leader",
            ChatColor.GRAY + "for an invite — they'll click",
            ChatColor.GRAY + "your head from their menu."));

        if (all.isEmpty()) {
            h.inv.setItem(22, info(Material.PAPER,
                ChatColor.GRAY + "No " + groupNounLower(h.groupContext) + "s yet",
                ChatColor.DARK_GRAY + "Be the first — click",
                ChatColor.DARK_GRAY + "Create on the previous screen."));
        } else {
            int start = page * contentSlots;
            int end = Math.min(start + contentSlots, all.size());
            for (int i = start; i < end; i++) {
                // Content fills slots 9..44 (rows 1–4) in order, so 36 per page matches
                // contentSlots. The break below stops anything from reaching the bottom control
                // row.
                int slot = 9 + (i - start);
                if (slot >= 45) break;
                GroupManager.Group g = all.get(i);
                // Browse tiles get no slotActions entry, so clicking a group does nothing. The
                // screen is read-only by design.
                h.inv.setItem(slot, button(Material.WHITE_BANNER,
                    ChatColor.YELLOW + g.name(),
                    ChatColor.GRAY + "Members: " + ChatColor.WHITE + g.memberCount(),
                    ChatColor.GRAY + "Leader: " + ChatColor.WHITE + leaderNameOf(gm, g),
                    (g.description() != null && !g.description().isEmpty())
                        ? ChatColor.GRAY + g.description()
                        : ChatColor.DARK_GRAY + "(no description)"));
            }
        }

        for (int s = 45; s < 54; s++) h.inv.setItem(s, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
        h.inv.setItem(45, button(Material.OAK_DOOR, ChatColor.YELLOW + "← Back"));
        h.slotActions.put(45, "back");
        // Previous and Next appear only when such a page exists, so the page:prev and page:next
        // handlers never receive an action at the ends.
        if (page > 0) { h.inv.setItem(48, button(Material.ARROW, ChatColor.YELLOW + "← Previous")); h.slotActions.put(48, "page:prev"); }
        h.inv.setItem(49, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(49, "close");
        if (page < totalPages - 1) { h.inv.setItem(50, button(Material.ARROW, ChatColor.YELLOW + "Next →")); h.slotActions.put(50, "page:next"); }

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private void handleGroupsBrowseClick(Player viewer, Holder h, String action) {
        switch (action) {
            case "back" -> openGroupsMain(viewer, h.groupContext);
            case "close" -> viewer.closeInventory();
            case "page:prev" -> openGroupsBrowse(viewer, h.page - 1, h.groupContext);
            case "page:next" -> openGroupsBrowse(viewer, h.page + 1, h.groupContext);
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Groups — invite-picker (GROUPS_INVITE_PICKER, leader-only)
    // ════════════════════════════════════════════════════════════════════

    /** Player-head picker of online players who can be invited. Clicking
     *  a head sends them an invite through the group manager. Only the
     *  group leader gets this screen; anyone else goes back to the groups
     *  main screen. */
    public void openGroupsInvitePicker(Player viewer, int page, String context) {
        GroupManager gm = plugin.getGroupManager();
        if (gm == null) { openMain(viewer); return; }
        GroupManager.Group myGroup = gm.getPlayerGroup(viewer.getUniqueId().toString());
        // The leader check is by UUID string compared with leaderUuid(). Non-leaders and players
        // with no group are sent back to the groups main screen without any message.
        if (myGroup == null || !viewer.getUniqueId().toString().equals(myGroup.leaderUuid())) {
            openGroupsMain(viewer, context);
            return;
        }

        // Players who are: (a) online, (b) not me, (c) not in any group,
        // and (d) not already invited by our group.
        List<Player> candidates = new ArrayList<>();
        // The candidate list is rebuilt from online players on every open. Page contents can
        // therefore shift between clicks as players join, leave, or get invited.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getUniqueId().equals(viewer.getUniqueId())) continue;
            // Skip if they're already in any group.
            String pUuid = p.getUniqueId().toString();
            if (gm.getPlayerGroup(pUuid) != null) continue;
            // Skip if our group already has them invited.
            boolean alreadyInvited = false;
            for (GroupManager.Invite inv : gm.listInvitesFor(pUuid)) {
                // Group ids are compared with ==. This excludes a player only if this group
                // already invited them; invites from other groups do not hide them.
                if (inv.groupId() == myGroup.id()) { alreadyInvited = true; break; }
            }
            if (alreadyInvited) continue;
            candidates.add(p);
        }

        int contentSlots = 36;
        int totalPages = Math.max(1, (candidates.size() + contentSlots - 1) / contentSlots);
        page = Math.max(0, Math.min(page, totalPages - 1));

        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_INVITE_PICKER;
        h.page = page;
        h.groupContext = context == null ? "group" : context;
        h.slotActions.clear();
        h.inv = Bukkit.createInventory(h, 54,
            ChatColor.DARK_AQUA + "Invite to " + myGroup.name() + "  " + ChatColor.DARK_GRAY + "(" + (page + 1) + "/" + totalPages + ")");
        for (int s = 0; s < 54; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        h.inv.setItem(4, info(Material.OAK_SIGN, ChatColor.AQUA + "Pick a player",
            ChatColor.GRAY + "Click their head to send an",
            ChatColor.GRAY + "invite. They'll see it in their",
            ChatColor.GRAY + "Recent invites screen + chat."));

        if (candidates.isEmpty()) {
            h.inv.setItem(22, info(Material.PAPER,
                ChatColor.GRAY + "Nobody available",
                ChatColor.DARK_GRAY + "Players already in a " + groupNounLower(h.groupContext) + " or",
                ChatColor.DARK_GRAY + "with a pending invite from yours",
                ChatColor.DARK_GRAY + "are hidden. Try again later."));
        } else {
            int start = page * contentSlots;
            int end = Math.min(start + contentSlots, candidates.size());
            for (int i = start; i < end; i++) {
                int slot = 9 + (i - start);
                if (slot >= 45) break;
                Player target = candidates.get(i);
                h.inv.setItem(slot, skull(target,
                    ChatColor.AQUA + target.getName(),
                    ChatColor.GRAY + "Click to invite to " + ChatColor.WHITE + myGroup.name()));
                // The action stores the player's name, not their UUID. gm.invite resolves the name
                // again when clicked, so a player who logged off since the screen opened yields
                // TARGET_OFFLINE_OR_UNKNOWN.
                h.slotActions.put(slot, "pick:" + target.getName());
            }
        }

        for (int s = 45; s < 54; s++) h.inv.setItem(s, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
        h.inv.setItem(45, button(Material.OAK_DOOR, ChatColor.YELLOW + "← Back"));
        h.slotActions.put(45, "back");
        if (page > 0) { h.inv.setItem(48, button(Material.ARROW, ChatColor.YELLOW + "← Previous")); h.slotActions.put(48, "page:prev"); }
        h.inv.setItem(49, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(49, "close");
        if (page < totalPages - 1) { h.inv.setItem(50, button(Material.ARROW, ChatColor.YELLOW + "Next →")); h.slotActions.put(50, "page:next"); }

        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private void handleGroupsInvitePickerClick(Player viewer, Holder h, String action) {
        if (action.startsWith("pick:")) {
            String targetName = action.substring("pick:".length());
            GroupManager gm = plugin.getGroupManager();
            if (gm == null) return;
            GroupManager.InviteOutcome out = gm.invite(viewer, targetName);
            switch (out) {
                case OK -> {
                    viewer.sendActionBar(Component.text("✓ Invited " + targetName, NamedTextColor.GREEN));
                    viewer.playSound(viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.5f);
                }
                case TARGET_OFFLINE_OR_UNKNOWN -> viewer.sendActionBar(Component.text("✗ " + targetName + " is offline now", NamedTextColor.RED));
                case TARGET_ALREADY_IN_GROUP -> viewer.sendActionBar(Component.text("✗ " + targetName + " is already in a " + groupNounLower(h.groupContext) + " (or your " + groupNounLower(h.groupContext) + " is full)", NamedTextColor.RED));
                case TARGET_ALREADY_INVITED -> viewer.sendActionBar(Component.text("✗ Already invited", NamedTextColor.RED));
                case NOT_LEADER -> viewer.sendActionBar(Component.text("✗ Only the leader can invite", NamedTextColor.RED));
                case NOT_IN_GROUP -> viewer.sendActionBar(Component.text("✗ You're not in a " + groupNounLower(h.groupContext), NamedTextColor.RED));
                case SELF_INVITE -> viewer.sendActionBar(Component.text("✗ Can't invite yourself", NamedTextColor.RED));
                case DISABLED -> viewer.sendActionBar(Component.text("✗ Disabled on this server", NamedTextColor.RED));
                case DB_ERROR -> viewer.sendActionBar(Component.text("✗ Database error — see server log", NamedTextColor.RED));
            }
            // Reopening on the same page after any outcome drops a just-invited player from the
            // candidates. The page index is clamped again if that page is now past the end.
            openGroupsInvitePicker(viewer, h.page, h.groupContext);
            return;
        }
        switch (action) {
            case "back" -> openGroupsMain(viewer, h.groupContext);
            case "close" -> viewer.closeInventory();
            case "page:prev" -> openGroupsInvitePicker(viewer, h.page - 1, h.groupContext);
            case "page:next" -> openGroupsInvitePicker(viewer, h.page + 1, h.groupContext);
        }
    }

}
