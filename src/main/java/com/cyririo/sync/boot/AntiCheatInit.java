package com.cyririo.sync.boot;

import com.cyririo.sync.AntiCheat;
import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.NovaCommandThrottle;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.PacketAntiCheat;
import com.cyririo.sync.ServerLogger;

import java.util.logging.Level;

import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerRegisterChannelEvent;

/**
 * Constructs anti-cheat subsystems in order and registers their
 * Bukkit event listeners against the plugin.
 *
 * <p>Bootstrap order:
 * <ol>
 *   <li><b>AntiCheat</b> — registered as a Bukkit listener via
 *       {@code getServer().getPluginManager().registerEvents()}.</li>
 *   <li><b>PacketAntiCheat</b> — must be instantiated after AntiCheat so it can
 *       receive the AntiCheat reference.</li>
 *   <li><b>NovaCommandThrottle</b> — command throttle listener.</li>
 * </ol>
 *
 * <p>The AntiCheat/PacketAntiCheat block and the command throttle are isolated
 * from each other — a failure in one does not prevent the other from registering.
 * If the anti-cheat block fails, any reference not yet assigned is left
 * {@code null} in the result; the rest of the plugin continues normally.
 *
 * <p>Not instantiable — static factory only.
 *
 * @see NovaSyncPlugin
 */
public final class AntiCheatInit {

    private AntiCheatInit() {}

    /**
     * Result of anti-cheat bootstrap — references may be {@code null} if
     * initialization threw.
     *
     * @param antiCheat       anti-cheat engine;
     *                        {@code null} if its construction failed
     * @param packetAntiCheat packet-layer checks;
     *                        {@code null} if initialization failed
     */
    public record Result(AntiCheat antiCheat, PacketAntiCheat packetAntiCheat) {}

    // ── Entry point ──────────────────────────────────────────────────────────

    /**
     * Boots the full anti-cheat stack in order.
     *
     * @param plugin         the plugin instance providing the server, scheduler, and logger
     * @param databaseManager shared database handle wired into {@code AntiCheat}
     * @param serverLogger    the server-event logger passed into {@code AntiCheat};
     *                        must be initialized before this call
     * @return a {@link Result} with AntiCheat references (may contain {@code null}
     *         values if initialization failed)
     */
    public static Result init(NovaSyncPlugin plugin, DatabaseManager databaseManager,
                              ServerLogger serverLogger) {

        // ── AntiCheat Tier 1 + Tier 2 ──────────────────────────────────────
        AntiCheat       antiCheat       = null;
        PacketAntiCheat packetAntiCheat = null;
        // One try covers both tiers, so if AntiCheat fails, PacketAntiCheat is never built and
        // both stay null.
        try {
            antiCheat = new AntiCheat(plugin, serverLogger);
            // The database handle is set after construction, so the AntiCheat constructor cannot
            // rely on it.
            antiCheat.setDatabaseManager(databaseManager);
            // Register the AntiCheat instance as a Bukkit Listener.
            plugin.getServer().getPluginManager().registerEvents(antiCheat, plugin);

            // PacketAntiCheat is constructed with the AntiCheat reference.
            packetAntiCheat = new PacketAntiCheat(plugin, antiCheat);
            // If this registration throws, antiCheat stays assigned and registered while
            // packetAntiCheat may be non-null but unregistered.
            plugin.getServer().getPluginManager().registerEvents(packetAntiCheat, plugin);
            // Incoming plugin messages are handed to the packet-layer checks.
            PacketAntiCheat pac = packetAntiCheat;
            for (String channel : new String[]{"minecraft:brand", "bungeecord:main"}) {
                plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, channel,
                    (ch, player, data) -> pac.processPacket(ch, player, data));
            }
            // A plug-in only hears the channels above, so each channel a client registers is handed on
            // as well, for the unknown-channel check.
            plugin.getServer().getPluginManager().registerEvent(PlayerRegisterChannelEvent.class, pac, EventPriority.MONITOR,
                (l, e) -> pac.processPacket(((PlayerRegisterChannelEvent) e).getChannel(), ((PlayerRegisterChannelEvent) e).getPlayer(), new byte[0]),
                plugin, false);
            plugin.getLogger().info("[AntiCheat] Tier 1 + Tier 2 + Tier 3 registered");
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE,
                "[AntiCheat] FAILED to initialize — anti-cheat disabled this session", t);
        }

        // ── Command anti-spam / throttle ───────────────────────────────────
        // Isolated try/catch: if NovaCommandThrottle fails, the anti-cheat stack
        // above continues to protect the server.
        try {
            // The throttle instance is not kept, so it is reachable only through the Bukkit
            // listener registry.
            plugin.getServer().getPluginManager().registerEvents(
                new NovaCommandThrottle(plugin), plugin);
        } catch (Throwable t) {
            // Only the message is logged here, without the stack trace, unlike the anti-cheat
            // block above.
            plugin.getLogger().severe("[CommandThrottle] FAILED to register: " + t.getMessage());
        }

        // Either field may be null; callers must check before use.
        return new Result(antiCheat, packetAntiCheat);
    }
}
