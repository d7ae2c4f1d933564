package com.cyririo.sync.nms.fakehuman;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side body of a remote player's ghost. It is built here but added to the world by
 * FakeHumanGhostManager, which also sends observers their spawn packets itself.
 */
public final class FakeHumanEntity extends ServerPlayer {

    // A stealth proxy is never shown to observers; only its server-side body exists.
    private volatile boolean stealth;

    /**
     * Private, so instances come only from spawn.
     */
    private FakeHumanEntity(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(server, level, profile);
    }

    /** The caller positions the entity and adds it to the level. */
    public static FakeHumanEntity spawn(MinecraftServer server, ServerLevel level, UUID uuid,
                                        String name, GameProfile profile) {
        // With no profile given, a bare one is built from uuid and name. It carries no properties.
        return new FakeHumanEntity(server, level, profile != null ? profile : new GameProfile(uuid, name));
    }

    /**
     * Volatile, so a change made on one thread is seen by readers on others.
     */
    public void setStealth(boolean stealth) {
        this.stealth = stealth;
    }
}
