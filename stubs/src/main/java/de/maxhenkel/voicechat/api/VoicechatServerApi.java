// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat.api), written from the plug-in's calls; not the real API.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    /** The player's voice connection, or null when the player has no voice client connected. */
    VoicechatConnection getConnectionOf(UUID playerUuid);

    /** Audio sent on it is heard from the position by the voice clients in range on the level. */
    LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position position);

    /** Audio sent on it is heard without a position by its targets only. */
    StaticAudioChannel createStaticAudioChannel(UUID channelId);
}
