// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat.api), written from the plug-in's calls; not the real API.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

/** Opus audio heard without a position, on the given channel. */
public record StaticSoundPacket(UUID channelId, byte[] opusEncodedData) {
}
