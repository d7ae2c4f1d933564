// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat.api), written from the plug-in's calls; not the real API.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.ServerPlayer;
import java.util.function.Predicate;

public interface LocationalAudioChannel extends AudioChannel {
    /** Only players the filter accepts hear the channel. */
    void setFilter(Predicate<ServerPlayer> filter);
}
