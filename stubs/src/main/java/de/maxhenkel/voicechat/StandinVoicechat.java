// Stand-in for the Simple Voice Chat plug-in itself (not its API): the stand-in server has it installed when the
// server folder holds its data folder, plugins/voicechat/. Not the real plug-in; no voice network, no clients.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Logger;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** The plug-in, its service and its server API in one; its channels keep each Opus packet they send on the receiving connection. */
public final class StandinVoicechat implements Plugin, BukkitVoicechatService, VoicechatServerApi {
    /** Simple Voice Chat's default voice range, in blocks. */
    private static final double RANGE = 48;

    /** A player's voice client; received holds every Opus packet sent to it, in order. */
    public record Connection(Player player, List<byte[]> received) implements VoicechatConnection {
        @Override public ServerPlayer getPlayer() { return () -> player; }
    }

    private record Level(World world) implements ServerLevel {}

    private record Pos(double x, double y, double z) implements Position {}

    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private final PluginDescriptionFile description = new PluginDescriptionFile(new ByteArrayInputStream(
            ("name: voicechat\nversion: stand-in\nmain: " + StandinVoicechat.class.getName()).getBytes(StandardCharsets.UTF_8)));

    /** The player's voice client connects (on a real server, the player has the mod); the same connection on later calls. */
    public Connection connect(Player p) { return connections.computeIfAbsent(p.getUniqueId(), k -> new Connection(p, new CopyOnWriteArrayList<>())); }

    // --- the plug-in ---
    @Override public String getName() { return description.getName(); }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public FileConfiguration getConfig() { return new YamlConfiguration(); }
    @Override public Logger getLogger() { return Logger.getLogger(getName()); }
    @Override public boolean isEnabled() { return true; }
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return List.of(); }

    // --- its service: a registered plug-in gets this server API, its voice server running from the start ---
    @Override public void registerPlugin(VoicechatPlugin plugin) { plugin.initialize(this); }

    // --- its server API ---
    @Override public VoicechatConnection getConnectionOf(UUID playerUuid) {
        Connection c = connections.get(playerUuid);
        return c != null && c.player().isOnline() ? c : null;
    }

    @Override public Position createPosition(double x, double y, double z) { return new Pos(x, y, z); }

    @Override public ServerLevel fromServerLevel(Object serverLevel) { return new Level((World) serverLevel); }

    @Override public LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position position) {
        Pos p = (Pos) position;
        Location at = new Location(((Level) level).world(), p.x(), p.y(), p.z());
        return new LocationalAudioChannel() {
            private Predicate<ServerPlayer> filter = sp -> true;
            @Override public void setFilter(Predicate<ServerPlayer> filter) { this.filter = filter; }
            @Override public void send(byte[] opus) {
                connections.values().forEach(c -> {
                    Location l = c.player().getLocation();
                    // Fixed 48-block range; the real plug-in takes the distance from its server
                    // config.
                    if (c.player().isOnline() && l.getWorld() == at.getWorld() && l.distanceSquared(at) <= RANGE * RANGE
                            && filter.test(c.getPlayer())) c.received().add(opus);
                });
            }
        };
    }

    @Override public StaticAudioChannel createStaticAudioChannel(UUID channelId) {
        List<Connection> targets = new CopyOnWriteArrayList<>();
        return new StaticAudioChannel() {
            @Override public void addTarget(VoicechatConnection connection) { targets.add((Connection) connection); }
            @Override public void send(byte[] opus) { targets.forEach(c -> c.received().add(opus)); }
        };
    }
}
