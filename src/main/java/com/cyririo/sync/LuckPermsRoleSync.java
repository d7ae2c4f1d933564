package com.cyririo.sync;

import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.types.InheritanceNode;

/**
 * Optional LuckPerms integration — maps NovaSync roles to LuckPerms
 * groups named {@code nova_<role>} (lowercased, with characters outside
 * {@code [a-z0-9_-]} replaced by '_').
 *
 * <p>A player holds at most one {@code nova_} group at a time; syncing a
 * player replaces any existing {@code nova_} group with the new one.
 * {@link #ensureGroup(String)} creates the group if it doesn't exist.</p>
 */
public final class LuckPermsRoleSync {

    private final NovaSyncPlugin plugin;
    private final LuckPerms luckPerms;

    /**
     * Private; instances come only from create(), which checks that LuckPerms is present.
     */
    private LuckPermsRoleSync(NovaSyncPlugin plugin, LuckPerms luckPerms) {
        this.plugin = plugin;
        this.luckPerms = luckPerms;
    }

    /** Factory: returns a live integration if LuckPerms is loaded, else null. */
    public static LuckPermsRoleSync create(NovaSyncPlugin plugin) {
        // Throwable is caught because a missing LuckPerms shows up as a class-loading error or an
        // unloaded provider, and either one means null.
        try {
            LuckPerms api = LuckPermsProvider.get();
            plugin.getLogger().info("[Roles] LuckPerms detected — role groups will be synced");
            return new LuckPermsRoleSync(plugin, api);
        } catch (Throwable t) {
            plugin.getLogger().warning("[Roles] LuckPerms provider lookup failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * Creates or loads the nova_ group for a role without blocking. "Mod Team" becomes
     * nova_mod_team. A null roleName is logged, not thrown.
     */
    public void ensureGroup(String roleName) {
        try {
            // The name is lowercased before it is filtered, so uppercase letters survive as
            // lowercase instead of turning into '_'.
            String groupName = "nova_" + roleName.toLowerCase().replaceAll("[^a-z0-9_-]", "_");
            luckPerms.getGroupManager().createAndLoadGroup(groupName)
                    .thenAccept(group -> plugin.getLogger().fine("[Roles] LuckPerms group ensured: " + groupName));
        } catch (Throwable t) {
            plugin.getLogger().warning("[Roles] Failed to ensure LP group for " + roleName + ": " + t.getMessage());
        }
    }

    /**
     * Runs asynchronously; a failure inside the callback is not caught by this try block.
     */
    public void syncPlayer(UUID uuid, String roleName) {
        try {
            String groupName = "nova_" + roleName.toLowerCase().replaceAll("[^a-z0-9_-]", "_");
            luckPerms.getUserManager().loadUser(uuid).thenAccept(user -> {
                // Clear any existing NOVA groups (a player has one active role)
                user.data().clear(node ->
                    node instanceof InheritanceNode inh &&
                    inh.getGroupName().startsWith("nova_")
                );
                // Add the new role
                user.data().add(InheritanceNode.builder(groupName).build());
                // Both the removal and the add take effect only once the user is saved.
                luckPerms.getUserManager().saveUser(user);
            });
        } catch (Throwable t) {
            plugin.getLogger().warning("[Roles] Failed to sync LP for " + uuid + ": " + t.getMessage());
        }
    }
}
