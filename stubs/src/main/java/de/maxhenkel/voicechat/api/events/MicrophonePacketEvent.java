// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat.api), written from the plug-in's calls; not the real API.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

/** Fired for each audio frame a player's voice client sends. */
public interface MicrophonePacketEvent extends ServerEvent {
    VoicechatConnection getSenderConnection();

    MicrophonePacket getPacket();

    /** Stops the voice chat plug-in from delivering this frame itself; true when cancelled. */
    boolean cancel();
}
