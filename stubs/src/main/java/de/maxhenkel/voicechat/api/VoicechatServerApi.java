// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat.api), written from the plug-in's calls; not the real API.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;
import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    /** The player's voice connection, or null when the player has no voice client connected. */
    VoicechatConnection getConnectionOf(UUID playerUuid);

    void sendStaticSoundPacketTo(VoicechatConnection receiver, StaticSoundPacket packet);

    void sendLocationalSoundPacketTo(VoicechatConnection receiver, LocationalSoundPacket packet);
}
