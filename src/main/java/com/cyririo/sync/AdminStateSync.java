package com.cyririo.sync;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Keeps the whitelist and the operator list the same on every node, and applies the kit
 * saves/deletes that {@link KitManager} publishes.
 *
 * <p>{@link #checkAndPublishDiff()} (main thread, every 10 s) compares the whitelist and the ops
 * with the last snapshot and publishes each addition or removal as an admin-state event
 * ({@code kind} "whitelist"/"op", {@code action} "add"/"remove"). Its first run only takes the
 * snapshot. {@link #onNetworkAdminState} applies events from peers and updates the snapshot
 * first, so an applied change is not published back.</p>
 */
public final class AdminStateSync {

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;
    /**
     * Last seen whitelist as UUID to name. It stays null until the first checkAndPublishDiff run,
     * which is what makes that run snapshot-only.
     */
    private Map<UUID, String> whitelist;
    private Map<UUID, String> ops;

    public AdminStateSync(NovaSyncPlugin plugin, NetworkManager network) {
        this.plugin = plugin;
        this.network = network;
    }

    public void checkAndPublishDiff() {
        Map<UUID, String> wl = snapshot(Bukkit.getWhitelistedPlayers());
        Map<UUID, String> op = snapshot(Bukkit.getOperators());
        // On the first run there is nothing to compare against. The current lists become the
        // baseline and nothing is published.
        if (whitelist != null) {
            publishDiff("whitelist", whitelist, wl);
            publishDiff("op", ops, op);
        }
        whitelist = wl;
        ops = op;
    }

    /**
     * Entries only in now are published as adds, and entries only in before as removes. A name
     * change on the same UUID is neither.
     */
    private void publishDiff(String kind, Map<UUID, String> before, Map<UUID, String> now) {
        for (Map.Entry<UUID, String> e : now.entrySet()) {
            if (!before.containsKey(e.getKey())) { network.publishAdminState(kind, "add", e.getKey(), e.getValue()); notifyChange(kind, true, e.getValue()); }
        }
        for (Map.Entry<UUID, String> e : before.entrySet()) {
            if (!now.containsKey(e.getKey())) { network.publishAdminState(kind, "remove", e.getKey(), e.getValue()); notifyChange(kind, false, e.getValue()); }
        }
    }

    /** Hands a local whitelist or op change to the notifier (WhatsApp, Discord, e-mail, per-admin targets). */
    private void notifyChange(String kind, boolean add, String name) {
        WhatsAppNotifier wa = plugin.getWhatsApp();
        if (wa == null) return;
        if ("op".equals(kind)) wa.onOpChange(name, add);
        else if (add) wa.onWhitelistAdded(name);
        else wa.onWhitelistRemoved(name);
    }

    private static Map<UUID, String> snapshot(Set<OfflinePlayer> players) {
        Map<UUID, String> m = new HashMap<>();
        for (OfflinePlayer p : players) {
            // Entries without a UUID are dropped. A missing name is stored as "" so the maps never
            // hold null.
            if (p == null || p.getUniqueId() == null) continue;
            m.put(p.getUniqueId(), p.getName() != null ? p.getName() : "");
        }
        return m;
    }

    public void onNetworkAdminState(NetworkManager.AdminStateMessage msg) {
        if (msg == null || msg.kind() == null) return;
        // Ignores this node's own events coming back from the network.
        if (msg.fromNode() != null && msg.fromNode().equals(network.getNodeId())) return;
        // Anything but "remove" (any case) counts as an add, including a null action.
        boolean add = !"remove".equalsIgnoreCase(msg.action());
        switch (msg.kind()) {
            case "whitelist", "op" -> {
                if (msg.uuid() == null) return;
                boolean isWhitelist = "whitelist".equals(msg.kind());
                Map<UUID, String> snap = isWhitelist ? whitelist : ops;
                // The snapshot is updated before the change is applied, so the next diff does not
                // republish it. Before the first snapshot there is nothing to update, and that
                // run's baseline already contains the change.
                if (snap != null) {
                    if (add) snap.put(msg.uuid(), msg.name() == null ? "" : msg.name());
                    else snap.remove(msg.uuid());
                }
                OfflinePlayer target = Bukkit.getOfflinePlayer(msg.uuid());
                if (isWhitelist) target.setWhitelisted(add);
                else target.setOp(add);
                plugin.getLogger().info("[AdminStateSync] Applied " + msg.kind() + " " + (add ? "add" : "remove")
                    + " for " + msg.name() + " from " + msg.fromNode());
            }
            case "kit_save" -> {
                KitManager km = plugin.getKitManager();
                if (km != null && msg.name() != null && !msg.name().isEmpty()) km.applyRemoteKitSave(msg.name(), msg.value());
            }
            case "kit_delete" -> {
                KitManager km = plugin.getKitManager();
                if (km != null && msg.name() != null && !msg.name().isEmpty()) km.applyRemoteKitDelete(msg.name());
            }
            default -> { }
        }
    }
}
