// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat.api), written from the plug-in's calls; not the real API.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

/** Opus audio heard from a position in the receiver's world, on the given channel. */
public record LocationalSoundPacket(UUID channelId, double x, double y, double z, byte[] opusEncodedData) {
}
