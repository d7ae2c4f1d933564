// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private final Map<String, List<PluginMessageListener>> incoming = new ConcurrentHashMap<>();
    /**
     * No channel check or duplicate rejection here, unlike Bukkit.
     */
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(listener);
    }
    // A client's plugin message on a channel: handed to the listeners registered for it.
    public void dispatchIncomingMessage(Player player, String channel, byte[] message) {
        for (PluginMessageListener l : incoming.getOrDefault(channel, List.of())) l.onPluginMessageReceived(channel, player, message);
    }
}
