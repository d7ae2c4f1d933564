package com.cyririo.sync;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;

/**
 * Chest-inventory menus: each item is a real inventory slot so the player
 * just clicks what they want. Every clickable slot maps to an action string.
 */
public final class TeleportMenuGUI implements Listener, CommandExecutor {

    private final NovaSyncPlugin plugin;

    private enum Screen {
        MAIN,
        WARPS,
        HOMES,
        HOMES_CONFIRM_DELETE,
        TPA,
        TRADE,
        HOWTO,
        PLAYER_SHOPS,
        SHOPS_BY_OWNER_LIST,    // search by owner, results
        SHOPS_BY_ITEM_LIST,     // search by item, results
        SHOPS_ANVIL_SEARCH,     // anvil with a shop search query
        GROUPS_MAIN,            // group main screen
        GROUPS_INVITES,         // pending invites
        GROUPS_BROWSE,          // find an existing group
        GROUPS_INVITE_PICKER,   // pick a player to invite
        GROUPS_MEMBER_ACTIONS,  // view of a single member
        GROUPS_CONFIRM_DISBAND, // confirmation screen for disband
        GROUPS_CONFIRM_LEAVE,   // confirmation screen for leave
        GROUPS_CONFIRM_KICK,    // confirmation screen for kick
        GROUPS_ANVIL_CREATE,    // anvil with name input
        TPA_PENDING,
        ECONOMY,
        PAY_PICKER
    }

    /** What the shop-search anvil filters by. */
    private enum AnvilMode {
        OWNER,
        ITEM
    }

    /** Per-player state — current screen, page, and slot → action key mapping. */
    private static final class Holder implements InventoryHolder {
        Inventory inv;
        Screen screen;
        int page;
        ShopSort shopSort = ShopSort.CHEAPEST;
        String shopOwnerFilter;  // for SHOPS_BY_OWNER_LIST
        String shopItemFilter;   // for SHOPS_BY_ITEM_LIST
        AnvilMode anvilMode = AnvilMode.OWNER; // for SHOPS_ANVIL_SEARCH
        // Last shop-list state — the anvil search reopens the list with it.
        ShopSort returnSort = ShopSort.CHEAPEST;
        String returnOwnerFilter;
        String returnItemFilter;
        /** Maps slot → action string. */
        final Map<Integer, String> slotActions = new HashMap<>();
        /** Maps slot → shop payload for shop screens. */
        final Map<Integer, Map<String, Object>> slotShopData = new HashMap<>();
        /** The last slot the player clicked. */
        int lastClickedSlot = -1;
        /** Was the click a shift-click? */
        boolean shiftClick;
        /** Pending home name for HOMES_CONFIRM_DELETE. */
        String pendingDeleteHomeName;
        // Groups GUI state. For families, ctx="family" and the labels
        // flip accordingly.
        String groupContext = "group";
        String pendingMemberName;
        String pendingMemberUuid;
        String pendingGroupName;
        @Override public Inventory getInventory() { return inv; }
    }

    private final Map<UUID, Holder> openByViewer = new HashMap<>();

    private void handleAnvilSearchClick(Player viewer, InventoryClickEvent ev) {
        // The anvil result slot is raw slot 2; the typed text is read from
        // the anvil view server-side.
        if (ev.getRawSlot() == 1) {
            // Clicking the right input slot back-navigates.
            openMain(viewer);
            return;
        }
        // Only raw slot 2, the anvil result, applies the search; raw slot 0 and any clicks in the
        // player's own inventory fall through and do nothing here.
        if (ev.getRawSlot() != 2) return;
        Holder h = openByViewer.get(viewer.getUniqueId());
        // The click is acted on only while the holder still reports the search anvil, so a stale
        // view that the holder has already moved past cannot apply a filter.
        if (h == null || h.screen != Screen.SHOPS_ANVIL_SEARCH) return;
        String typed = null;
        if (ev.getView() instanceof AnvilView av) {
            typed = av.getRenameText();
        }
        // The placeholder names are rejected along with blank text, so clicking the result without
        // typing never turns a placeholder into a filter.
        if (typed == null || typed.isBlank() || typed.equals("player_name")
                || typed.equals("item_name")) {
            // The default rename text — player didn't actually type.
            viewer.sendMessage(
                    ChatColor.RED + "Type a query in the anvil's rename box first.");
            return;
        }
        // Set the new filter and re-open the results screen.
        String q = typed.trim();
        // Start from the filters the list last showed and replace only the one for the current
        // mode. For example, owner "bob" plus item "diamond", searched again in ITEM mode for
        // "iron", gives owner "bob" with item "iron".
        String newOwnerFilter = h.returnOwnerFilter;
        String newItemFilter  = h.returnItemFilter;
        if (h.anvilMode == AnvilMode.OWNER) newOwnerFilter = q;
        else newItemFilter = q;
        // Fresh results always start at page 0, because an older page number could lie past the
        // end of the new result set.
        openPlayerShops(viewer, 0, h.returnSort, newOwnerFilter, newItemFilter);
    }

    // Live result preview for the menu anvils. As the player types in the
    // rename box, paint the result slot so they know what clicking it will do.
    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent ev) {
        // Anvils that this GUI did not open are left untouched, since their holder is not a
        // Holder.
        if (!(ev.getInventory().getHolder() instanceof Holder h)) return;
        if (h.screen == Screen.SHOPS_ANVIL_SEARCH) {
            String typed = ev.getView().getRenameText();
            String modeLabel = h.anvilMode == AnvilMode.ITEM ? "item" : "owner";
            ItemStack result = new ItemStack(Material.PAPER);
            ItemMeta meta = result.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.GREEN + "Search " + modeLabel + ": "
                        + ChatColor.WHITE + (typed == null || typed.isBlank() ? "(empty)" : typed));
                meta.setLore(List.of(
                        ChatColor.GRAY + "Click to apply this filter."));
                result.setItemMeta(meta);
            }
            // The result item only previews the click. The search is applied by
            // handleAnvilSearchClick, which reads the rename text itself and ignores this item.
            ev.setResult(result);
            // A repair cost of 0 keeps the anvil from asking for experience levels, so the result
            // slot can always be clicked.
            ev.getView().setRepairCost(0);
            return;
        }
        if (h.screen == Screen.GROUPS_ANVIL_CREATE) {
            String typed = ev.getView().getRenameText();
            // The normalized name is kept on the holder at every keystroke, so the create click
            // can use the last previewed value. A null here means the name is invalid.
            String normalized = GroupManager.normalizeName(typed);
            h.pendingGroupName = normalized;
            // Any context other than "family", including null, is labelled as a group.
            String label = (h.groupContext != null && h.groupContext.equals("family")) ? "family" : "group";
            ItemStack result;
            if (normalized == null) {
                result = new ItemStack(Material.RED_STAINED_GLASS_PANE);
                ItemMeta meta = result.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.RED + "Invalid name");
                    meta.setLore(List.of(ChatColor.GRAY + "Use 3–24 chars: "
                            + ChatColor.WHITE + "a-z, 0-9, _, -",
                            ChatColor.DARK_GRAY + "(no spaces, no caps, no emoji)"));
                    result.setItemMeta(meta);
                }
            } else {
                result = new ItemStack(Material.LIME_CONCRETE);
                ItemMeta meta = result.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.GREEN + "Create " + label + ": "
                            + ChatColor.WHITE + normalized);
                    meta.setLore(List.of(ChatColor.GRAY + "Click to confirm. You become",
                            ChatColor.GRAY + "the leader. Invite friends after."));
                    result.setItemMeta(meta);
                }
            }
            ev.setResult(result);
            ev.getView().setRepairCost(0);
        }
    }

    // ── Groups GUI ──────────────────────────────────────────────────────

    /**
     * Context-aware noun helpers. Families reuse the group system; the GUI
     * flips its labels based on the context.
     */
    private static String groupNoun(String ctx) {
        // Only the exact string "family" switches the label. Every other context, null included,
        // reads as "Group".
        return "family".equals(ctx) ? "Family" : "Group";
    }
    private static String groupNounLower(String ctx) {
        return "family".equals(ctx) ? "family" : "group";
    }

    public void openGroupsMain(Player viewer, String context) {
        GroupManager gm = plugin.getGroupManager();
        if (gm == null || !gm.isEnabled()) {
            viewer.sendMessage(ChatColor.YELLOW + "Groups & families are disabled on this server.");
            openMain(viewer);
            return;
        }
        // An existing holder is reused, so the anvil and search fields from earlier screens stay
        // set. Only screen, page, context and the slot map are reset here.
        Holder h = openByViewer.computeIfAbsent(viewer.getUniqueId(), k -> new Holder());
        h.screen = Screen.GROUPS_MAIN;
        h.page = 0;
        // A null context falls back to "group", so every later lookup of groupContext gets a value
        // that is never null.
        h.groupContext = (context == null) ? "group" : context;
        // The slot map is cleared before it is refilled, so actions from the previous screen
        // cannot fire on slots that now show filler.
        h.slotActions.clear();
        // The inventory is created with a new Holder as its owner. That lets onPrepareAnvil and
        // other handlers recognise menu inventories by their holder type.
        h.inv = Bukkit.createInventory(h, 54,
                ChatColor.DARK_AQUA + groupNoun(h.groupContext) + "s");
        // The whole inventory is filled with filler first. Slots that get no button later never
        // show an empty gap, and they have no action either.
        for (int s = 0; s < 54; s++) h.inv.setItem(s, filler(Material.GRAY_STAINED_GLASS_PANE, " "));

        GroupManager.Group myGroup = gm.getPlayerGroup(viewer.getUniqueId().toString());
        int pendingInvites = gm.listInvitesFor(viewer.getUniqueId().toString()).size();
        // Leadership is judged by the group's leaderUuid. The member list's role field is used
        // only for the "[leader]" label and for leaderNameOf.
        boolean isLeader = myGroup != null
                && viewer.getUniqueId().toString().equals(myGroup.leaderUuid());
        String contextNoun = groupNounLower(h.groupContext);
        String contextNounCap = groupNoun(h.groupContext);

        // Top banner. State-aware: differentiates first-time
        // (no group) from in-group, shows leader-ness explicitly.
        if (myGroup == null) {
            h.inv.setItem(4, info(Material.OAK_SIGN,
                    ChatColor.AQUA + contextNounCap + "s — get started",
                    ChatColor.GRAY + "Form a small circle of trusted",
                    ChatColor.GRAY + "friends. Members can build in",
                    ChatColor.GRAY + "each other's protected homes.",
                    " ",
                    ChatColor.DARK_GRAY + "No typing required. Click below."));
        } else {
            // The leader sees the group name in gold, while other members see it in aqua.
            String titleColor = isLeader ? ChatColor.GOLD.toString() : ChatColor.AQUA.toString();
            h.inv.setItem(4, info(Material.OAK_SIGN,
                    titleColor + myGroup.name()
                            + ChatColor.GRAY + " (" + myGroup.memberCount() + " "
                            + (myGroup.memberCount() == 1 ? "member" : "members") + ")",
                    ChatColor.GRAY + (myGroup.description() != null && !myGroup.description().isEmpty()
                            ? myGroup.description() : "No description set."),
                    " ",
                    isLeader
                            ? ChatColor.YELLOW + "You are the leader."
                            : ChatColor.GRAY + "Leader: " + ChatColor.WHITE
                                    + leaderNameOf(gm, myGroup),
                    ChatColor.DARK_GRAY + "Click any member head for actions."));
        }

        // Member heads row (slots 10-16). Up to 7 visible. Each head maps
        // to a "member:<uuid>:<name>" action.
        if (myGroup != null) {
            List<GroupManager.Member> members = gm.listMembers(myGroup.id());
            // Only slots 10 through 16 hold heads, so at most 7 members are shown. Anyone past the
            // seventh in list order is not displayed.
            int slot = 10;
            for (GroupManager.Member m : members) {
                if (slot > 16) break;
                Player onlineP = null;
                // A stored UUID that cannot be parsed is treated the same as an offline player, so
                // the menu still opens.
                try { onlineP = Bukkit.getPlayer(UUID.fromString(m.playerUuid())); }
                catch (IllegalArgumentException ignored) {}
                boolean online = onlineP != null && onlineP.isOnline();
                String roleLabel = "leader".equalsIgnoreCase(m.role())
                        ? ChatColor.GOLD + "[leader] " : "" + ChatColor.GRAY;
                String onlineDot = online
                        ? ChatColor.GREEN + "● online"
                        : ChatColor.DARK_GRAY + "● offline";
                ItemStack head;
                if (online) {
                    head = skull(onlineP,
                            roleLabel + ChatColor.WHITE + m.playerName(),
                            onlineDot,
                            " ",
                            isLeader && !m.playerUuid().equals(viewer.getUniqueId().toString())
                                    ? ChatColor.YELLOW + "Click for actions"
                                    : ChatColor.DARK_GRAY + "Click for info");
                } else {
                    head = button(Material.SKELETON_SKULL,
                            roleLabel + ChatColor.WHITE + m.playerName(),
                            onlineDot,
                            " ",
                            isLeader && !m.playerUuid().equals(viewer.getUniqueId().toString())
                                    ? ChatColor.YELLOW + "Click for actions"
                                    : ChatColor.DARK_GRAY + "Click for info");
                }
                h.inv.setItem(slot, head);
                // The action key embeds the UUID first. A standard UUID string contains no colon,
                // so handleGroupsMainClick can split at the first colon even when the name
                // contains one.
                h.slotActions.put(slot, "member:" + m.playerUuid() + ":" + m.playerName());
                slot++;
            }
            // Members row indicator
            h.inv.setItem(1, info(Material.LIME_STAINED_GLASS_PANE,
                    ChatColor.GREEN + "══ Members ══",
                    ChatColor.GRAY + "Click any head:",
                    ChatColor.GRAY + (isLeader ? "Leaders kick / view" : "View member info")));
        }

        // Action row, state-aware. Always-on entries: Invites,
        // Browse, (Create / Leave / Disband depending on state).
        if (myGroup != null) {
            // Leader: invite + invites + disband (destructive → confirm)
            // Member: leave (destructive → confirm)
            // Both: invites + browse
            if (isLeader) {
                h.inv.setItem(19, button(Material.PAPER,
                        ChatColor.YELLOW + "Invite a player",
                        ChatColor.GRAY + "Pick someone online,",
                        ChatColor.GRAY + "they get a join prompt."));
                h.slotActions.put(19, "invite");
            } else {
                h.inv.setItem(19, info(Material.GRAY_STAINED_GLASS_PANE,
                        ChatColor.DARK_GRAY + "(invite — leader only)"));
            }
            String inviteLore = pendingInvites > 0
                    ? ChatColor.GREEN + "" + pendingInvites + " pending"
                    : ChatColor.GRAY + "No pending invites";
            h.inv.setItem(20, button(Material.WRITTEN_BOOK,
                    ChatColor.YELLOW + "Your invites", inviteLore,
                    ChatColor.DARK_GRAY + "From other " + contextNoun + "s."));
            h.slotActions.put(20, "invites");
            h.inv.setItem(22, button(Material.COMPASS,
                    ChatColor.YELLOW + "Browse all " + contextNoun + "s",
                    ChatColor.GRAY + "See every " + contextNoun + " on the",
                    ChatColor.GRAY + "server."));
            h.slotActions.put(22, "browse");
            // Share-build state, shown to the leader only. The setting is
            // server-wide config, so the slot has no click action.
            boolean shareBuildOn = plugin.getConfig().getBoolean("groups.share-build", true);
            if (isLeader) {
                // This slot is display only. No entry for slot 24 is added to slotActions, so
                // clicking it does nothing.
                h.inv.setItem(24, button(shareBuildOn ? Material.SHIELD : Material.GRAY_DYE,
                        ChatColor.YELLOW + "Share-build: " + (shareBuildOn ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"),
                        shareBuildOn
                                ? ChatColor.GRAY + "Members can build in each"
                                : ChatColor.GRAY + "Members can NOT build in each",
                        shareBuildOn
                                ? ChatColor.GRAY + "other's protected homes."
                                : ChatColor.GRAY + "other's protected homes.",
                        " ",
                        ChatColor.DARK_GRAY + "Set server-wide by admin."));
            }
            // Disband — leader-only, danger slot, confirm screen-driven.
            if (isLeader) {
                // Slot 31 holds disband for a leader and leave for everyone else. Both only open a
                // confirm screen and change nothing directly.
                h.inv.setItem(31, button(Material.TNT,
                        ChatColor.RED + "Disband " + contextNoun,
                        ChatColor.GRAY + "Permanently delete the " + contextNoun + ".",
                        ChatColor.GRAY + "Members are notified.",
                        " ",
                        ChatColor.DARK_GRAY + "Click → confirm screen."));
                h.slotActions.put(31, "disband");
            } else {
                // Non-leader: leave is the only group-exit path. Always
                // confirm-driven.
                h.inv.setItem(31, button(Material.OAK_DOOR,
                        ChatColor.RED + "Leave " + contextNoun,
                        ChatColor.GRAY + "Stop being a member.",
                        " ",
                        ChatColor.DARK_GRAY + "Click → confirm screen."));
                h.slotActions.put(31, "leave");
            }
        } else {
            // Not in a group — Create / Browse / Invites entry CTAs.
            String inviteLore = pendingInvites > 0
                    ? ChatColor.GREEN + "" + pendingInvites + " pending"
                    : ChatColor.GRAY + "No pending invites";
            // Slots 10, 13 and 16 take the place of the member row when the player has no group,
            // which is why their actions never clash with member keys.
            h.inv.setItem(10, button(Material.WRITTEN_BOOK,
                    ChatColor.YELLOW + "Recent invites", inviteLore,
                    ChatColor.DARK_GRAY + "Click to view + accept/decline."));
            h.slotActions.put(10, "invites");
            h.inv.setItem(13, button(Material.ANVIL,
                    ChatColor.GREEN + "Create new " + contextNoun,
                    ChatColor.GRAY + "Type a name in the anvil,",
                    ChatColor.GRAY + "then click the result slot.",
                    " ",
                    ChatColor.DARK_GRAY + "3-24 chars: a-z, 0-9, _, -"));
            h.slotActions.put(13, "create");
            h.inv.setItem(16, button(Material.COMPASS,
                    ChatColor.YELLOW + "Browse " + contextNoun + "s",
                    ChatColor.GRAY + "See every " + contextNoun + " on the",
                    ChatColor.GRAY + "server. Ask the leader for an invite."));
            h.slotActions.put(16, "browse");
            // Always-visible explainer card — answers the "what's this for"
            // question inline.
            h.inv.setItem(22, info(Material.PAPER,
                    ChatColor.AQUA + "What's a " + contextNoun + " for?",
                    ChatColor.GRAY + "When the leader toggles share-build,",
                    ChatColor.GRAY + "members can place + break blocks in",
                    ChatColor.GRAY + "each other's protected homes.",
                    ChatColor.GRAY + "Useful for co-op builds + farms.",
                    " ",
                    ChatColor.DARK_GRAY + "Toggle off any time — protection",
                    ChatColor.DARK_GRAY + "snaps back to per-player."));
        }

        // Bottom action row
        for (int s = 45; s < 54; s++) h.inv.setItem(s, filler(Material.BLACK_STAINED_GLASS_PANE, " "));
        h.inv.setItem(45, button(Material.OAK_DOOR,
                ChatColor.YELLOW + "← Back",
                ChatColor.GRAY + "Return to the main menu"));
        h.slotActions.put(45, "back");
        h.inv.setItem(49, button(Material.BARRIER, ChatColor.RED + "Close"));
        h.slotActions.put(49, "close");

        // The holder is put back in the map even though computeIfAbsent already stored it. This
        // keeps the map entry pointing at the holder of the inventory about to open.
        openByViewer.put(viewer.getUniqueId(), h);
        viewer.openInventory(h.inv);
    }

    private static String leaderNameOf(GroupManager gm, GroupManager.Group g) {
        // "?" stands in for both a missing group and a group whose member list has no leader role.
        if (g == null) return "?";
        for (GroupManager.Member m : gm.listMembers(g.id())) {
            if ("leader".equalsIgnoreCase(m.role())) return m.playerName();
        }
        return "?";
    }

    private void handleGroupsMainClick(Player viewer, Holder h, String action) {
        switch (action) {
            case "back" -> openMain(viewer);
            case "close" -> viewer.closeInventory();
            case "invites" -> openGroupsInvites(viewer, h.groupContext);
            case "create" -> openGroupsAnvilCreate(viewer, h.groupContext);
            case "browse" -> openGroupsBrowse(viewer, 0, h.groupContext);
            case "invite" -> openGroupsInvitePicker(viewer, 0, h.groupContext);
            case "disband" -> openGroupsConfirmDisband(viewer, h.groupContext);
            case "leave" -> openGroupsConfirmLeave(viewer, h.groupContext);
            default -> {
                // Any unknown action that lacks the member prefix is ignored.
                if (action.startsWith("member:")) {
                    // action format: member:<uuid>:<name>. The UUID has no
                    // colons, so split at the first one.
                    String rest = action.substring("member:".length());
                    int colon = rest.indexOf(':');
                    // Requiring colon > 0 skips a key with an empty UUID. An empty name after the
                    // colon is still passed on.
                    if (colon > 0) {
                        String memberUuid = rest.substring(0, colon);
                        String memberName = rest.substring(colon + 1);
                        openGroupsMemberActions(viewer, h.groupContext, memberUuid, memberName);
                    }
                }
            }
        }
    }

}
