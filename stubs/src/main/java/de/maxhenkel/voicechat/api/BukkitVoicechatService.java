// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat.api), written from the plug-in's calls; not the real API.
package de.maxhenkel.voicechat.api;

/** The service the voice chat plug-in publishes through the server's services manager. */
public interface BukkitVoicechatService {
    void registerPlugin(VoicechatPlugin plugin);
}
