package com.cyririo.sync;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Watches chat for "activate NOVA-..." key messages and publishes the key
 * together with the player's UUID and name through the network manager, so
 * the key can be linked to the player's identity.
 *
 * Every chat message is checked, regardless of the sender's permissions;
 * the cost is one regex check per message.
 */
public final class NovaIdentityLinker implements Listener {

    // Case-insensitive "activate NOVA-XXXXXXXX-XXXXXXXX-XXXXXXXX-XXXXXXXX-XX[XX]"
    // anywhere in the message.
    private static final Pattern KEY_PATTERN = Pattern.compile(
        "(?i)\\bactivate\\s+(NOVA-[A-Z0-9]{8}-[A-Z0-9]{8}-[A-Z0-9]{8}-[A-Z0-9]{8}-[A-Z0-9]{2,4})\\b");

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;
    // Per-player debounce so a re-typed command isn't published repeatedly.
    private final ConcurrentHashMap<UUID, Long> lastLinkAt = new ConcurrentHashMap<>();
    /**
     * Used together with the 10-minute stale cutoff below.
     */
    private static final long DEBOUNCE_MS = TimeUnit.SECONDS.toMillis(60);

    public NovaIdentityLinker(NovaSyncPlugin plugin, NetworkManager network) {
        this.plugin = plugin;
        this.network = network;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player p = event.getPlayer();
        String msg = event.getMessage();
        // A cheap length check before the regex; no valid match can be this short.
        if (msg == null || msg.length() < 8) return;

        Matcher m = KEY_PATTERN.matcher(msg);
        if (!m.find()) return;
        // Case-insensitive matching lets lowercase keys through, so the key is upper-cased to one
        // form before publishing.
        String key = m.group(1).toUpperCase();

        // Per-player debounce — successive activations within a minute are ignored.
        long now = System.currentTimeMillis();
        Long last = lastLinkAt.get(p.getUniqueId());
        // Only the first match per message is used. A player is debounced for 60 s after any
        // publish, even if the key differs.
        if (last != null && now - last < DEBOUNCE_MS) return;
        lastLinkAt.put(p.getUniqueId(), now);
        // GC stale entries — keeps memory bounded when many players join/leave
        if (lastLinkAt.size() > 128) {
            long cutoff = now - TimeUnit.MINUTES.toMillis(10);
            lastLinkAt.entrySet().removeIf(e -> e.getValue() < cutoff);
        }

        // Runs on the async chat thread; publish failures are swallowed, so a link can be lost
        // without any trace.
        try {
            network.publishNovaKeyLink(
                p.getUniqueId().toString(),
                p.getName(),
                key
            );
        } catch (Exception ignored) { /* best-effort */ }
    }
}
