// Stand-in for the Minecraft server internals (net.minecraft), written from the plug-in's calls; not the real code.
package net.minecraft.network.protocol;

/** A packet for a client: here only a value holder, nothing is sent over a network. */
public interface Packet {
}
