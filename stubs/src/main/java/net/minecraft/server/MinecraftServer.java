// Stand-in for the Minecraft server internals (net.minecraft), written from the plug-in's calls; not the real code.
package net.minecraft.server;

public class MinecraftServer {
}
