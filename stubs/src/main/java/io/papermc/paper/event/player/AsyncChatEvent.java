// Stand-in for the Paper server API (io.papermc.paper), written from the plug-in's calls; not the real API.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;
import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Set<Audience> viewers;
    private ChatRenderer renderer;
    private Component message;
    private boolean cancelled;
    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer, Component message) {
        super(player, async); this.viewers = viewers; this.renderer = renderer; this.message = message;
    }
    public Set<Audience> viewers() { return viewers; }
    public ChatRenderer renderer() { return renderer; }
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }
    /**
     * No setter here; Paper lets listeners replace the message.
     */
    public Component message() { return message; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean c) { cancelled = c; }
}
