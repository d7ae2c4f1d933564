// Stand-in for the Minecraft server internals (net.minecraft), written from the plug-in's calls; not the real code.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

/** A player's connection; the stand-in has no client, so a sent packet goes nowhere. */
public class ServerGamePacketListenerImpl {
    public void send(Packet packet) {
    }
}
