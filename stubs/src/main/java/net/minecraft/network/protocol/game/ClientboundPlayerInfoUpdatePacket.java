// Stand-in for the Minecraft server internals (net.minecraft), written from the plug-in's calls; not the real code.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ClientboundPlayerInfoUpdatePacket implements Packet {
    /**
     * The game's enum has more actions, ADD_PLAYER among them.
     */
    public enum Action { INITIALIZE_CHAT, UPDATE_LATENCY }

    private final EnumSet<Action> actions;
    private final List<ServerPlayer> entries;

    private ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.actions = actions;
        this.entries = List.copyOf(players);
    }

    /** Tab-list entries for players a client has not seen yet, with every action. */
    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(EnumSet.allOf(Action.class), players);
    }
}
