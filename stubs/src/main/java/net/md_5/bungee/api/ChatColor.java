// Stand-in for the BungeeCord chat API bundled with Paper (net.md_5.bungee), written from the plug-in's calls; not the real API.
package net.md_5.bungee.api;

public final class ChatColor {
    public static final ChatColor RED = new ChatColor('c');
    private final char code;
    private ChatColor(char code) { this.code = code; }
    @Override public String toString() { return "\u00A7" + code; }
}
