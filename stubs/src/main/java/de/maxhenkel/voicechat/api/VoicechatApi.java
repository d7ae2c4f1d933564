// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat.api), written from the plug-in's calls; not the real API.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
    Position createPosition(double x, double y, double z);

    /** The voice chat plug-in's view of a server level; on Bukkit the object is a World. */
    ServerLevel fromServerLevel(Object serverLevel);
}
