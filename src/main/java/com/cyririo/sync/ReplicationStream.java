package com.cyririo.sync;

import com.cyririo.sync.nms.fakehuman.FakeHumanGhostManager;
import com.cyririo.sync.util.StringEscape;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Real-time player replication (10 Hz, peer to peer).
 *
 * <p><b>Outbound:</b> every 2 ticks the state of every local player (position, look, pose flags,
 * bed, vehicle) is posted to every peer at {@value #PEER_PATH} as
 * {@code {fromNode, time, players:[…], equipment:[{uuid,data}], anims:[{uuid,type}], gone:[uuid]}}.
 * Equipment travels when it changes and once a minute; arm swings and quits are sent with the
 * next tick.</p>
 *
 * <p><b>Inbound:</b> {@link #ingestPlayerTick(String)} (called by the peer API for that path)
 * parses a batch and applies it on the main thread to the packet ghosts
 * ({@link GhostPlayerManager}) and, when a fake-human mode is on, to the
 * {@link FakeHumanGhostManager}. While ingest is paused the newest batch per node is kept and
 * applied by {@link #flushIngestQueue()}.</p>
 */
public final class ReplicationStream implements Listener {

    public static final String PEER_PATH = "/api/peer/player-tick";
    private static final long TICK_INTERVAL = 2L;
    private static final long EQUIP_REFRESH_MS = 60_000L;

    private final NovaSyncPlugin plugin;
    private final NetworkManager network;
    private final GhostPlayerManager ghosts;
    private volatile FakeHumanGhostManager fakeGhosts;

    private int tickTaskId = -1;
    private volatile boolean ingestPaused;
    private final Map<String, String> pausedBatches = new LinkedHashMap<>();
    // Main-thread state.
    private final Map<UUID, Integer> equipHash = new HashMap<>();
    private final Map<UUID, Integer> pendingAnims = new LinkedHashMap<>();
    private final Set<UUID> pendingGone = new HashSet<>();
    private long lastEquipRefreshMs;

    private record Batch(List<GhostPlayerManager.RemotePlayer> players, Map<UUID, String> equipment,
                         Map<UUID, Integer> anims, List<UUID> gone) {}

    public ReplicationStream(NovaSyncPlugin plugin, NetworkManager network, GhostPlayerManager ghosts) {
        this.plugin = plugin;
        this.network = network;
        this.ghosts = ghosts;
    }

    public void setFakeGhostManager(FakeHumanGhostManager manager) {
        this.fakeGhosts = manager;
    }

    public void start() {
        if (tickTaskId != -1) return;
        tickTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::publishTick, 40L, TICK_INTERVAL);
    }

    public void stop() {
        if (tickTaskId != -1) {
            Bukkit.getScheduler().cancelTask(tickTaskId);
            tickTaskId = -1;
        }
        equipHash.clear();
        pendingAnims.clear();
        pendingGone.clear();
    }

    public void pauseIngest() { ingestPaused = true; }

    public void resumeIngest() { ingestPaused = false; }

    /** Applies the newest batch each node sent while ingest was paused. */
    public void flushIngestQueue() {
        List<Map.Entry<String, String>> drained;
        synchronized (pausedBatches) {
            drained = new ArrayList<>(pausedBatches.entrySet());
            pausedBatches.clear();
        }
        for (Map.Entry<String, String> e : drained) schedule(e.getKey(), parse(e.getValue()));
    }

    // ── Event side ───────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID u = event.getPlayer().getUniqueId();
        equipHash.remove(u);
        pendingAnims.remove(u);
        if (tickTaskId != -1) pendingGone.add(u);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSwing(PlayerInteractEvent event) {
        if (tickTaskId == -1) return;
        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            pendingAnims.put(event.getPlayer().getUniqueId(), 0);
        }
    }

    // ── Outbound ─────────────────────────────────────────────────────

    private void publishTick() {
        if (!plugin.isCrossServerEnabled() || network == null || !network.isEnabled()) return;
        String key = network.getNetworkKey();
        if (key == null || key.isEmpty()) return;
        if (!plugin.getConfig().getBoolean("network.ghost-players.enabled", true)) return;
        List<NetworkManager.Peer> peers = network.getPeers();
        if (peers.isEmpty()) {
            pendingAnims.clear();
            pendingGone.clear();
            return;
        }
        long now = System.currentTimeMillis();
        boolean refreshEquip = now - lastEquipRefreshMs >= EQUIP_REFRESH_MS;
        if (refreshEquip) lastEquipRefreshMs = now;
        FakeHumanGhostManager fake = fakeGhosts;

        StringBuilder players = new StringBuilder();
        StringBuilder equipment = new StringBuilder();
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID u = p.getUniqueId();
            if (fake != null && fake.isGhost(u)) continue;
            Location loc = p.getLocation();
            if (players.length() > 0) players.append(',');
            players.append("{\"uuid\":\"").append(u).append("\",\"name\":\"").append(StringEscape.json(p.getName()))
                .append("\",\"world\":\"").append(loc.getWorld() != null ? StringEscape.json(loc.getWorld().getName()) : "")
                .append("\",\"x\":").append(loc.getX()).append(",\"y\":").append(loc.getY()).append(",\"z\":").append(loc.getZ())
                .append(",\"yaw\":").append(loc.getYaw()).append(",\"pitch\":").append(loc.getPitch())
                .append(",\"headYaw\":").append(loc.getYaw())
                .append(",\"sneak\":").append(p.isSneaking()).append(",\"sprint\":").append(p.isSprinting())
                .append(",\"gliding\":").append(p.isGliding()).append(",\"onFire\":").append(p.getFireTicks() > 0)
                .append(",\"glowing\":").append(p.isGlowing()).append(",\"sleeping\":").append(p.isSleeping());
            if (p.isSleeping()) {
                players.append(",\"bedX\":").append(loc.getBlockX()).append(",\"bedY\":").append(loc.getBlockY())
                    .append(",\"bedZ\":").append(loc.getBlockZ());
            }
            Entity v = p.getVehicle();
            if (v != null) {
                players.append(",\"vehicleUuid\":\"").append(v.getUniqueId()).append("\",\"vehicleType\":\"")
                    .append(v.getType().name()).append("\",\"seatIndex\":").append(Math.max(0, v.getPassengers().indexOf(p)));
            }
            players.append('}');
            String equip = equipmentIfChanged(p, refreshEquip);
            if (equip != null) {
                if (equipment.length() > 0) equipment.append(',');
                equipment.append("{\"uuid\":\"").append(u).append("\",\"data\":\"").append(equip).append("\"}");
            }
        }
        StringBuilder sb = new StringBuilder(players.length() + equipment.length() + 256);
        sb.append("{\"fromNode\":\"").append(StringEscape.json(network.getNodeId())).append("\",\"time\":").append(now)
          .append(",\"players\":[").append(players).append("],\"equipment\":[").append(equipment).append("],\"anims\":[");
        boolean first = true;
        for (Map.Entry<UUID, Integer> a : pendingAnims.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append("{\"uuid\":\"").append(a.getKey()).append("\",\"type\":").append(a.getValue()).append('}');
        }
        sb.append("],\"gone\":[");
        first = true;
        for (UUID g : pendingGone) {
            if (!first) sb.append(',');
            first = false;
            sb.append('"').append(g).append('"');
        }
        sb.append("]}");
        pendingAnims.clear();
        pendingGone.clear();
        PeerClient.broadcastPost(peers, key, PEER_PATH, sb.toString());
    }

    /** Base64 equipment blob in the ghost managers' format, or null when unchanged since the last send. */
    private String equipmentIfChanged(Player p, boolean force) {
        try {
            EntityEquipment eq = p.getEquipment();
            if (eq == null) return null;
            ItemStack[] slots = { eq.getHelmet(), eq.getChestplate(), eq.getLeggings(), eq.getBoots(),
                                  eq.getItemInMainHand(), eq.getItemInOffHand() };
            int h = Arrays.hashCode(slots);
            Integer prev = equipHash.put(p.getUniqueId(), h);
            if (!force && prev != null && prev == h) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (BukkitObjectOutputStream oos = new BukkitObjectOutputStream(bos)) {
                oos.writeInt(slots.length);
                for (ItemStack s : slots) oos.writeObject(s);
            }
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (Throwable t) {
            return null;
        }
    }

    // ── Inbound ──────────────────────────────────────────────────────

    /** Body of a {@value #PEER_PATH} POST. Parses on the calling thread, applies on the main thread. */
    public void ingestPlayerTick(String batchJson) {
        if (batchJson == null || batchJson.isEmpty()) return;
        String fromNode = extractString(batchJson, "fromNode");
        if (fromNode == null) fromNode = "";
        if (fromNode.equals(network.getNodeId())) return;
        if (ingestPaused) {
            synchronized (pausedBatches) { pausedBatches.put(fromNode, batchJson); }
            return;
        }
        schedule(fromNode, parse(batchJson));
    }

    private void schedule(String fromNode, Batch b) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                apply(fromNode, b);
            } catch (Throwable t) {
                plugin.getLogger().warning("[Replication/ingest] apply failed: " + t.getMessage());
            }
        });
    }

    private void apply(String fromNode, Batch b) {
        ghosts.applyRemotePositions(b.players(), fromNode);
        FakeHumanGhostManager fake = fakeGhosts;
        if (fake != null) {
            if (fake.isEnabled()) fake.applyRemotePlayers(b.players(), fromNode);
            else if (fake.isDualProxyEnabled()) fake.applyRemotePlayersStealthy(b.players(), fromNode);
        }
        for (Map.Entry<UUID, String> e : b.equipment().entrySet()) {
            ghosts.applyEquipment(e.getKey(), e.getValue());
            if (fake != null && fake.isActive()) fake.applyEquipment(e.getKey(), e.getValue());
        }
        for (Map.Entry<UUID, Integer> e : b.anims().entrySet()) ghosts.playAnimationOnGhost(e.getKey(), e.getValue());
        for (UUID g : b.gone()) {
            ghosts.despawnByUuid(g);
            if (fake != null) fake.despawnByUuid(g);
        }
    }

    private static Batch parse(String json) {
        List<GhostPlayerManager.RemotePlayer> players = new ArrayList<>();
        for (String o : arrayBody(json, "players", true)) {
            try {
                UUID uuid = UUID.fromString(extractString(o, "uuid"));
                String name = extractString(o, "name");
                if (name == null || name.isEmpty()) continue;
                String world = extractString(o, "world");
                String veh = extractString(o, "vehicleUuid");
                String vehType = extractString(o, "vehicleType");
                players.add(new GhostPlayerManager.RemotePlayer(uuid, name, world != null ? world : "",
                    num(o, "x"), num(o, "y"), num(o, "z"), (float) num(o, "yaw"), (float) num(o, "pitch"),
                    uuid, veh != null && !veh.isEmpty() ? UUID.fromString(veh) : null, vehType != null ? vehType : "",
                    (int) num(o, "seatIndex"), (float) num(o, "headYaw"),
                    bool(o, "sneak"), bool(o, "sprint"), bool(o, "gliding"), bool(o, "onFire"),
                    bool(o, "glowing"), bool(o, "sleeping"),
                    (int) num(o, "bedX"), (int) num(o, "bedY"), (int) num(o, "bedZ")));
            } catch (Exception ignored) {}
        }
        Map<UUID, String> equipment = new LinkedHashMap<>();
        for (String o : arrayBody(json, "equipment", true)) {
            try {
                String data = extractString(o, "data");
                if (data != null && !data.isEmpty()) equipment.put(UUID.fromString(extractString(o, "uuid")), data);
            } catch (Exception ignored) {}
        }
        Map<UUID, Integer> anims = new LinkedHashMap<>();
        for (String o : arrayBody(json, "anims", true)) {
            try { anims.put(UUID.fromString(extractString(o, "uuid")), (int) num(o, "type")); } catch (Exception ignored) {}
        }
        List<UUID> gone = new ArrayList<>();
        for (String s : arrayBody(json, "gone", false)) {
            try { gone.add(UUID.fromString(s)); } catch (Exception ignored) {}
        }
        return new Batch(players, equipment, anims, gone);
    }

    /** The top-level objects (or, with objects=false, the quoted strings) of the array under key. */
    private static List<String> arrayBody(String json, String key, boolean objects) {
        List<String> out = new ArrayList<>();
        int k = json.indexOf("\"" + key + "\"");
        if (k < 0) return out;
        int i = json.indexOf('[', k);
        if (i < 0) return out;
        int depth = 0, start = -1;
        boolean inStr = false;
        for (i = i + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inStr) {
                if (c == '\\') i++;
                else if (c == '"') {
                    inStr = false;
                    if (!objects) out.add(json.substring(start, i));
                }
            } else if (c == '"') {
                inStr = true;
                if (!objects) start = i + 1;
            } else if (c == '{') {
                if (depth++ == 0) start = i;
            } else if (c == '}') {
                if (--depth == 0 && objects) out.add(json.substring(start, i + 1));
            } else if (c == ']' && depth == 0) {
                break;
            }
        }
        return out;
    }

    private static String extractString(String json, String key) {
        String needle = "\"" + key + "\"";
        int k = json.indexOf(needle);
        if (k < 0) return null;
        int colon = json.indexOf(':', k + needle.length());
        if (colon < 0) return null;
        int q = json.indexOf('"', colon + 1);
        if (q < 0) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = q + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') return sb.toString();
            if (c == '\\' && i + 1 < json.length()) {
                char n = json.charAt(++i);
                if (n == 'u' && i + 4 < json.length()) {
                    sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                    i += 4;
                } else sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n);
            } else sb.append(c);
        }
        return null;
    }

    private static double num(String json, String key) {
        String needle = "\"" + key + "\"";
        int k = json.indexOf(needle);
        if (k < 0) return 0.0;
        int start = json.indexOf(':', k + needle.length()) + 1;
        if (start <= 0) return 0.0;
        while (start < json.length() && json.charAt(start) == ' ') start++;
        int end = start;
        while (end < json.length() && "0123456789-+.eE".indexOf(json.charAt(end)) >= 0) end++;
        try { return Double.parseDouble(json.substring(start, end)); } catch (NumberFormatException e) { return 0.0; }
    }

    private static boolean bool(String json, String key) {
        return json.contains("\"" + key + "\":true");
    }
}
