// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat.api), written from the plug-in's calls; not the real API.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

/** What another plug-in registers with the voice chat plug-in. */
public interface VoicechatPlugin {
    String getPluginId();

    default void initialize(VoicechatApi api) {}

    default void registerEvents(EventRegistration registration) {}
}
