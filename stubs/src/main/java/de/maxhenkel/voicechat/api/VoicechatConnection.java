// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat.api), written from the plug-in's calls; not the real API.
package de.maxhenkel.voicechat.api;

import org.bukkit.entity.Player;

public interface VoicechatConnection {
    Player getPlayer();
}
