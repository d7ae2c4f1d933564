// Stand-in for the Paper server API (io.papermc.paper), written from the plug-in's calls; not the real API.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /**
     * Literal text; Paper's renderer is translatable.
     */
    static ChatRenderer defaultRenderer() { return viewerUnaware((s, name, msg) -> Component.text("<").append(name).append(Component.text("> ")).append(msg)); }

    static ChatRenderer viewerUnaware(ViewerUnaware renderer) { return (s, name, msg, viewer) -> renderer.render(s, name, msg); }

    @FunctionalInterface
    interface ViewerUnaware {
        Component render(Player source, Component sourceDisplayName, Component message);
    }
}
