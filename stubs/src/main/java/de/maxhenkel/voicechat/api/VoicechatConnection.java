// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat.api), written from the plug-in's calls; not the real API.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    ServerPlayer getPlayer();
}
