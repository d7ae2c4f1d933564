// Stand-in for the Minecraft server internals (net.minecraft), written from the plug-in's calls; not the real code.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet {
}
