// Stand-in for the Minecraft server internals (net.minecraft), written from the plug-in's calls; not the real code.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();

    /**
     * Ignores all three arguments, unlike the server's player, which keeps the profile and level
     * it is given.
     */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
    }
}
