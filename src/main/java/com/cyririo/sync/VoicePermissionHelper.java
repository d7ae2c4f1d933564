/*
 * Reads and changes LuckPerms permission nodes and returns each result as a hand-built JSON
 * string. The four read methods share one path: take the group or user from LuckPerms' loaded
 * cache, otherwise load it with a five-second wait, then ask its cached permission data for each
 * name in a fixed list. That list is either the voicechat list or the nova list, each paired index
 * by index with a short JSON key array, so the two arrays in a pair must keep the same length and
 * order. setPermission replaces one node and saves, and ensureDefaultGroupCanHearAndSpeak adds
 * listen and speak to the "default" group where missing. Every method except the last reports
 * failures as an {"error":...} object rather than throwing.
 */
package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.util.Set;

import net.luckperms.api.LuckPermsProvider;

/**
 * Helpers for LuckPerms group/user permission queries and mutations. Each JSON
 * response field for a permission is "true" / "false" / "null" (no explicit
 * node) to mirror LP's Tristate semantics.
 */
public final class VoicePermissionHelper {
    /** Permissions that control whether a player is allowed to use Simple Voice Chat. */
    static final String[] VOICE_PERMS = {
        "voicechat.listen", "voicechat.speak", "voicechat.groups",
        "voicechat.admin", "voicechat.connect", "voicechat.mute_players"
    };
    /** JSON keys returned by the voice endpoints, in the same order as VOICE_PERMS. */
    private static final String[] PERM_KEYS = {
        "listen", "speak", "groups", "admin", "connect", "mute_players"
    };

    /**
     * All nova.* permissions reported by the nova permission queries.
     * Order matches {@link #NOVA_ALL_KEYS} so JSON keys line up 1:1.
     */
    static final String[] NOVA_ALL_PERMS = new String[]{
        "nova.use",
        "nova.voice",
        "nova.mine",
        "nova.build",
        "nova.attack",
        "nova.spawn-self",
        "nova.tp-self",
        "nova.tp-others",
        "nova.skin-change",
        "nova.size-change",
        "nova.eat",
        "nova.sleep",
        "nova.crafting",
        "nova.admin.serverinfo",
        "nova.admin.kick",
        "nova.admin.ban",
        "nova.admin.despawn-mobs",
        "nova.admin.despawn-items",
        "nova.admin.cheatalerts",
        "nova.admin.weather",
        "nova.admin.time",
        "nova.bedrock-modify",
        "nova.gpt-design",
    };
    /** Short JSON keys matching NOVA_ALL_PERMS. */
    static final String[] NOVA_ALL_KEYS = new String[]{
        "use", "voice", "mine", "build", "attack",
        "spawn_self", "tp_self", "tp_others",
        "skin_change", "size_change",
        "eat", "sleep", "crafting",
        "serverinfo", "kick", "ban", "despawn_mobs", "despawn_items",
        "cheatalerts", "weather", "time",
        "bedrock_modify", "gpt_design",
    };

    /** Whitelist of allowed permission strings. */
    static final Set<String> ALLOWED_PERMS = Set.of(
        "voicechat.listen", "voicechat.speak", "voicechat.groups",
        "voicechat.admin", "voicechat.connect", "voicechat.mute_players",
        "nova.use", "nova.voice", "nova.mine", "nova.build",
        "nova.attack", "nova.combat", "nova.spawn-self",
        "nova.tp-self", "nova.tp-others",
        "nova.skin-change", "nova.size-change",
        "nova.eat", "nova.sleep", "nova.crafting",
        "nova.admin.serverinfo", "nova.admin.kick", "nova.admin.ban",
        "nova.admin.despawn-mobs", "nova.admin.despawn-items",
        "nova.admin.cheatalerts", "nova.admin.weather", "nova.admin.time",
        "nova.bedrock-modify", "nova.gpt-design",
        "nova.admin.despawn", "nova.anticheat.alerts"
    );

    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private VoicePermissionHelper() {}

    /** Read voice-related permissions for a group (Tristate). */
    static String getGroupPerms(String groupName) {
        try {
            // LuckPermsProvider.get throws IllegalStateException when the LuckPerms API is not
            // loaded; the outer Throwable catch turns that into a JSON error.
            net.luckperms.api.LuckPerms lp = LuckPermsProvider.get();
            // getGroup only sees groups already in memory, so a null here does not yet mean the
            // group is absent from storage.
            net.luckperms.api.model.group.Group group = lp.getGroupManager().getGroup(groupName);
            if (group == null) {
                try {
                    java.util.concurrent.CompletableFuture<java.util.Optional<net.luckperms.api.model.group.Group>> f =
                        lp.getGroupManager().loadGroup(groupName);
                    // A timeout, interruption or failed load lands in the empty catch and leaves
                    // group null, which the next line reports as "not found".
                    group = f.get(5, java.util.concurrent.TimeUnit.SECONDS).orElse(null);
                } catch (Exception ignored) {}
            }
            if (group == null) return "{\"error\":\"Group '" + StringEscape.json(groupName) + "' not found\"}";
            // checkPermission on cached data resolves the group's own nodes plus what it inherits,
            // so a value can appear without a node on this group.
            net.luckperms.api.cacheddata.CachedPermissionData permData = group.getCachedData().getPermissionData();
            StringBuilder sb = new StringBuilder(256);
            sb.append("{\"name\":\"").append(StringEscape.json(groupName)).append("\"");
            // Writes one field per VOICE_PERMS entry under the PERM_KEYS name at the same index,
            // e.g. a resolved FALSE for voicechat.speak yields ,"speak":false.
            for (int i = 0; i < VOICE_PERMS.length; i++) {
                net.luckperms.api.util.Tristate tri = permData.checkPermission(VOICE_PERMS[i]);
                sb.append(",\"").append(PERM_KEYS[i]).append("\":").append(triToJson(tri));
            }
            sb.append("}");
            return sb.toString();
        } catch (Throwable t) {
            // String.valueOf turns a null exception message into the text "null", so the escape
            // call never receives null.
            return "{\"error\":\"LuckPerms error: " + StringEscape.json(String.valueOf(t.getMessage())) + "\"}";
        }
    }

    /** Read voice-related permissions for a user (Tristate). */
    static String getUserPerms(String uuidStr) {
        try {
            net.luckperms.api.LuckPerms lp = LuckPermsProvider.get();
            // A malformed string makes UUID.fromString throw IllegalArgumentException, which is
            // reported below as "Invalid UUID format".
            java.util.UUID uuid = java.util.UUID.fromString(uuidStr);
            net.luckperms.api.model.user.User user = lp.getUserManager().getUser(uuid);
            if (user == null) {
                try {
                    java.util.concurrent.CompletableFuture<net.luckperms.api.model.user.User> f =
                        lp.getUserManager().loadUser(uuid);
                    // loadUser yields the User directly, with no Optional, so null here only comes
                    // from the caught failure paths.
                    user = f.get(5, java.util.concurrent.TimeUnit.SECONDS);
                } catch (Exception ignored) {}
            }
            if (user == null) return "{\"error\":\"User not found\"}";
            String name = user.getUsername();
            // A user with no stored name is labelled by the UUID text that was passed in.
            if (name == null) name = uuidStr;
            net.luckperms.api.cacheddata.CachedPermissionData permData = user.getCachedData().getPermissionData();
            StringBuilder sb = new StringBuilder(256);
            sb.append("{\"name\":\"").append(StringEscape.json(name)).append("\"")
              .append(",\"uuid\":\"").append(uuidStr).append("\"");
            // Same Tristate-to-JSON loop as the group read, over the six voicechat names.
            for (int i = 0; i < VOICE_PERMS.length; i++) {
                net.luckperms.api.util.Tristate tri = permData.checkPermission(VOICE_PERMS[i]);
                sb.append(",\"").append(PERM_KEYS[i]).append("\":").append(triToJson(tri));
            }
            sb.append("}");
            return sb.toString();
        } catch (IllegalArgumentException e) {
            return "{\"error\":\"Invalid UUID format\"}";
        } catch (Throwable t) {
            return "{\"error\":\"LuckPerms error: " + StringEscape.json(String.valueOf(t.getMessage())) + "\"}";
        }
    }

    /** Read all nova.* permissions for a group (Tristate). */
    static String getGroupNovaPerms(String groupName) {
        try {
            net.luckperms.api.LuckPerms lp = LuckPermsProvider.get();
            net.luckperms.api.model.group.Group group = lp.getGroupManager().getGroup(groupName);
            if (group == null) {
                try {
                    java.util.concurrent.CompletableFuture<java.util.Optional<net.luckperms.api.model.group.Group>> f =
                        lp.getGroupManager().loadGroup(groupName);
                    group = f.get(5, java.util.concurrent.TimeUnit.SECONDS).orElse(null);
                } catch (Exception ignored) {}
            }
            if (group == null) return "{\"error\":\"Group '" + StringEscape.json(groupName) + "' not found\"}";
            net.luckperms.api.cacheddata.CachedPermissionData permData = group.getCachedData().getPermissionData();
            // The larger capacity only hints at the longer output from the nova list;
            // StringBuilder still grows if needed.
            StringBuilder sb = new StringBuilder(512);
            sb.append("{\"name\":\"").append(StringEscape.json(groupName)).append("\"");
            // Pairs NOVA_ALL_PERMS[i] with NOVA_ALL_KEYS[i], e.g. index 5 writes "nova.spawn-self"
            // under "spawn_self".
            for (int i = 0; i < NOVA_ALL_PERMS.length; i++) {
                net.luckperms.api.util.Tristate tri = permData.checkPermission(NOVA_ALL_PERMS[i]);
                sb.append(",\"").append(NOVA_ALL_KEYS[i]).append("\":").append(triToJson(tri));
            }
            sb.append("}");
            return sb.toString();
        } catch (Throwable t) {
            return "{\"error\":\"LuckPerms error: " + StringEscape.json(String.valueOf(t.getMessage())) + "\"}";
        }
    }

    /** Read all nova.* permissions for a user (Tristate). */
    static String getUserNovaPerms(String uuidStr) {
        try {
            net.luckperms.api.LuckPerms lp = LuckPermsProvider.get();
            java.util.UUID uuid = java.util.UUID.fromString(uuidStr);
            net.luckperms.api.model.user.User user = lp.getUserManager().getUser(uuid);
            if (user == null) {
                try {
                    java.util.concurrent.CompletableFuture<net.luckperms.api.model.user.User> f =
                        lp.getUserManager().loadUser(uuid);
                    user = f.get(5, java.util.concurrent.TimeUnit.SECONDS);
                } catch (Exception ignored) {}
            }
            if (user == null) return "{\"error\":\"User not found\"}";
            String name = user.getUsername();
            if (name == null) name = uuidStr;
            net.luckperms.api.cacheddata.CachedPermissionData permData = user.getCachedData().getPermissionData();
            // Same as the group nova read, plus "name" and "uuid" fields before the permission
            // fields.
            StringBuilder sb = new StringBuilder(1024);
            sb.append("{\"name\":\"").append(StringEscape.json(name)).append("\"")
              .append(",\"uuid\":\"").append(uuidStr).append("\"");
            for (int i = 0; i < NOVA_ALL_PERMS.length; i++) {
                net.luckperms.api.util.Tristate tri = permData.checkPermission(NOVA_ALL_PERMS[i]);
                sb.append(",\"").append(NOVA_ALL_KEYS[i]).append("\":").append(triToJson(tri));
            }
            sb.append("}");
            return sb.toString();
        } catch (IllegalArgumentException e) {
            return "{\"error\":\"Invalid UUID format\"}";
        } catch (Throwable t) {
            return "{\"error\":\"LuckPerms error: " + StringEscape.json(String.valueOf(t.getMessage())) + "\"}";
        }
    }

    /** Set a single permission for a user or group (mutation). */
    static String setPermission(String type, String target, String permission, Boolean value) {
        try {
            net.luckperms.api.LuckPerms lp = LuckPermsProvider.get();
            // The type match ignores case, so "GROUP" and "Group" take this branch.
            if ("group".equalsIgnoreCase(type)) {
                net.luckperms.api.model.group.Group group = lp.getGroupManager().getGroup(target);
                if (group == null) {
                    try {
                        java.util.concurrent.CompletableFuture<java.util.Optional<net.luckperms.api.model.group.Group>> f =
                            lp.getGroupManager().loadGroup(target);
                        group = f.get(5, java.util.concurrent.TimeUnit.SECONDS).orElse(null);
                    } catch (Exception ignored) {}
                }
                if (group == null) return "{\"error\":\"Group not found\"}";
                // Clear any existing node for this permission, then add the new one
                final String perm = permission;
                // Removes every node whose key equals the permission exactly, in any context or
                // value, so at most the one node added below remains for it.
                group.data().clear(node -> node.getKey().equals(perm));
                // A null value leaves the permission with no node at all, which later reads report
                // as null unless it is inherited.
                if (value != null) {
                    group.data().add(net.luckperms.api.node.Node.builder(permission).value(value).build());
                }
                // Waits up to five seconds for the save; a timeout or failure reaches the
                // Throwable catch and is returned as a LuckPerms error.
                lp.getGroupManager().saveGroup(group).get(5, java.util.concurrent.TimeUnit.SECONDS);
                // A Boolean concatenates as true, false or null, which are all valid JSON
                // literals, e.g. value FALSE gives "value":false.
                return "{\"ok\":true,\"type\":\"group\",\"target\":\"" + StringEscape.json(target)
                    + "\",\"permission\":\"" + StringEscape.json(permission) + "\",\"value\":" + value + "}";
            } else if ("user".equalsIgnoreCase(type)) {
                java.util.UUID uuid = java.util.UUID.fromString(target);
                // Unlike the group branch, this loads the user straight away instead of checking
                // the in-memory cache first.
                net.luckperms.api.model.user.User user = lp.getUserManager().loadUser(uuid)
                    .get(5, java.util.concurrent.TimeUnit.SECONDS);
                if (user == null) return "{\"error\":\"User not found\"}";
                final String perm = permission;
                // Same clear-then-add replacement as the group branch, applied to the user's own
                // nodes.
                user.data().clear(node -> node.getKey().equals(perm));
                if (value != null) {
                    user.data().add(net.luckperms.api.node.Node.builder(permission).value(value).build());
                }
                lp.getUserManager().saveUser(user).get(5, java.util.concurrent.TimeUnit.SECONDS);
                return "{\"ok\":true,\"type\":\"user\",\"target\":\"" + target
                    + "\",\"permission\":\"" + StringEscape.json(permission) + "\",\"value\":" + value + "}";
            } else {
                // Any type other than user or group, in any case, returns this error before
                // LuckPerms is touched.
                return "{\"error\":\"type must be 'user' or 'group'\"}";
            }
        } catch (IllegalArgumentException e) {
            return "{\"error\":\"Invalid UUID format\"}";
        } catch (Throwable t) {
            return "{\"error\":\"LuckPerms error: " + StringEscape.json(String.valueOf(t.getMessage())) + "\"}";
        }
    }

    /**
     * Returns how many of voicechat.listen and voicechat.speak were added to the "default" group,
     * from 0 to 2. Unlike the read methods, a save failure is thrown as RuntimeException and an
     * unavailable LuckPerms API is not caught.
     */
    public static int ensureDefaultGroupCanHearAndSpeak() {
        net.luckperms.api.LuckPerms lp = LuckPermsProvider.get();
        net.luckperms.api.model.group.Group defaultGroup = lp.getGroupManager().getGroup("default");
        if (defaultGroup == null) {
            try {
                defaultGroup = lp.getGroupManager().loadGroup("default")
                    .get(5, java.util.concurrent.TimeUnit.SECONDS)
                    .orElse(null);
            } catch (Exception ignored) {}
        }
        // A missing or unloadable default group is reported as zero grants, the same as when
        // nothing needed adding.
        if (defaultGroup == null) return 0;
        // Only grant listen and speak, and only where no node for them exists yet.
        final String[] required = { "voicechat.listen", "voicechat.speak" };
        int granted = 0;
        for (String perm : required) {
            // Any node with the same key, compared without case and whatever its value, counts as
            // set, so an explicit false node is left alone rather than overwritten.
            boolean alreadySet = defaultGroup.data().toCollection().stream()
                .anyMatch(n -> n.getKey().equalsIgnoreCase(perm));
            if (!alreadySet) {
                defaultGroup.data().add(
                    net.luckperms.api.node.Node.builder(perm).value(true).build());
                // Example: default already holds voicechat.listen but not voicechat.speak, so one
                // node is added and 1 is returned.
                granted++;
            }
        }
        // Saving is skipped when nothing changed, so repeated calls on a group that already has
        // both nodes write nothing.
        if (granted > 0) {
            try {
                lp.getGroupManager().saveGroup(defaultGroup)
                    .get(5, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new RuntimeException("LuckPerms saveGroup failed: " + e.getMessage(), e);
            }
        }
        return granted;
    }

    /** Convert a LuckPerms Tristate to a JSON literal: "true", "false", or "null". */
    private static String triToJson(net.luckperms.api.util.Tristate tri) {
        // Any Tristate other than TRUE or FALSE, which in LuckPerms is UNDEFINED, becomes the JSON
        // literal null.
        return tri == net.luckperms.api.util.Tristate.TRUE ? "true"
             : tri == net.luckperms.api.util.Tristate.FALSE ? "false"
             : "null";
    }
}
