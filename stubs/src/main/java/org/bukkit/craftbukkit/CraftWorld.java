// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.block.CraftBlockData;
import org.bukkit.craftbukkit.block.CraftBlockState;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;

// A flat world kept in memory: bedrock, two stone layers and grass under y = -60; blocks, tiles and entities in maps.
public class CraftWorld implements World {
    /**
     * The stub gives null here, while the real CraftWorld returns the server's level.
     */
    public static final int GROUND = -61;
    private final CraftServer server;
    private final String name;
    private final Environment env;
    private final Map<Long, CraftBlockData> blocks = new ConcurrentHashMap<>();
    private final Map<Long, CraftBlockState.Tile> tiles = new ConcurrentHashMap<>();
    private final Map<Long, CraftChunk> chunks = new ConcurrentHashMap<>();
    private final Map<UUID, Entity> entities = new ConcurrentHashMap<>();
    private final Map<GameRule<?>, Object> rules = new ConcurrentHashMap<>();
    private volatile long timeBase, tickBase;
    private volatile boolean storm, thundering;
    private volatile int weatherDuration, thunderDuration, clearWeatherDuration;
    private volatile Difficulty difficulty = Difficulty.NORMAL;

    public CraftWorld(CraftServer server, String name, Environment env) { this.server = server; this.name = name; this.env = env; }

    static long key(int x, int y, int z) { return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF); }
    public CraftServer getServer() { return server; }
    /**
     * The stub's seed is the world name's hash, while a real world reports the seed it was
     * generated with.
     */
    public net.minecraft.server.level.ServerLevel getHandle() { return null; }
    public CraftBlockData getData(int x, int y, int z) {
        CraftBlockData d = blocks.get(key(x, y, z));
        if (d != null) return d;
        return CraftBlockData.of(y == getMinHeight() ? Material.BEDROCK : y < GROUND && y > getMinHeight() ? Material.STONE : y == GROUND ? Material.GRASS_BLOCK : Material.AIR);
    }
    public void setData(int x, int y, int z, CraftBlockData d) {
        if (getData(x, y, z).getMaterial() != d.getMaterial()) tiles.remove(key(x, y, z));
        blocks.put(key(x, y, z), d.clone());
        if (CraftBlockState.isTile(d.getMaterial())) tile(x, y, z);
    }
    public CraftBlockState.Tile tile(int x, int y, int z) { return tiles.computeIfAbsent(key(x, y, z), k -> new CraftBlockState.Tile()); }
    public void addEntity(Entity e) { entities.put(e.getUniqueId(), e); }
    public void removeEntity(Entity e) { entities.remove(e.getUniqueId()); }

    @Override public String getName() { return name; }
    @Override public Environment getEnvironment() { return env; }
    @Override public long getSeed() { return name.hashCode(); }
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }
    @Override public Location getSpawnLocation() { return new Location(this, 0.5, GROUND + 1, 0.5); }
    @Override public Block getBlockAt(int x, int y, int z) { return new CraftBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    @Override public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) if (!getData(x, y, z).getMaterial().isAir()) return y;
        return getMinHeight();
    }
    // A chunk is made on first use; as on Paper, its load fires ChunkLoadEvent, once it is stored.
    @Override public Chunk getChunkAt(int x, int z) {
        CraftChunk made = new CraftChunk(this, x, z), had = chunks.putIfAbsent(((long) x << 32) | (z & 0xFFFFFFFFL), made);
        if (had != null) return had;
        server.getPluginManager().callEvent(new org.bukkit.event.world.ChunkLoadEvent(made));
        return made;
    }
    @Override public boolean isChunkLoaded(int x, int z) { return chunks.containsKey(((long) x << 32) | (z & 0xFFFFFFFFL)); }
    @Override public void loadChunk(int x, int z) { getChunkAt(x, z); }
    @Override public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }
    public List<CraftBlockState> tileStates(int cx, int cz) {
        List<CraftBlockState> l = new ArrayList<>();
        for (long k : tiles.keySet()) {
            int x = (int) (k >> 38), z = (int) (k << 26 >> 38), y = (int) (k << 52 >> 52);
            if (x >> 4 == cx && z >> 4 == cz) l.add((CraftBlockState) getBlockAt(x, y, z).getState());
        }
        return l;
    }
    @Override public List<Entity> getEntities() { List<Entity> l = new ArrayList<>(getPlayers()); l.addAll(entities.values()); return l; }
    @Override public List<LivingEntity> getLivingEntities() {
        List<LivingEntity> l = new ArrayList<>();
        for (Entity e : getEntities()) if (e instanceof LivingEntity le) l.add(le);
        return l;
    }
    @Override public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> l = new ArrayList<>();
        for (Entity e : getEntities()) if (cls.isInstance(e)) l.add(cls.cast(e));
        return l;
    }
    @Override public Collection<Entity> getNearbyEntities(Location c, double dx, double dy, double dz) {
        List<Entity> l = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location p = e.getLocation();
            if (Math.abs(p.getX() - c.getX()) <= dx && Math.abs(p.getY() - c.getY()) <= dy && Math.abs(p.getZ() - c.getZ()) <= dz) l.add(e);
        }
        return l;
    }
    @Override public int getEntityCount() { return getEntities().size(); }
    @Override public Entity getEntity(UUID id) {
        Entity e = entities.get(id);
        if (e != null) return e;
        Player p = server.getPlayer(id);
        return p != null && p.getWorld() == this ? p : null;
    }
    @Override public List<Player> getPlayers() {
        List<Player> l = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) l.add(p);
        return l;
    }
    @Override public Item dropItem(Location loc, ItemStack item) {
        Item i = spawn(loc, Item.class);
        CraftEntity.of(i).set("ItemStack", item.clone());
        return i;
    }
    /**
     * The stub drops the item exactly at the location, while Paper adds a small random offset.
     */
    @Override public Item dropItemNaturally(Location loc, ItemStack item) { return dropItem(loc, item); }
    @Override public Entity spawnEntity(Location loc, EntityType type) { return CraftEntity.spawn(this, loc, type, null); }
    @Override public <T extends Entity> T spawn(Location loc, Class<T> cls) { return spawn(loc, cls, null); }
    @Override public <T extends Entity> T spawn(Location loc, Class<T> cls, Consumer<? super T> init) {
        T e = cls.cast(CraftEntity.spawn(this, loc, null, cls));
        if (init != null) init.accept(e);
        return e;
    }
    /**
     * The stub shows no particles, while Paper sends them to nearby players.
     */
    @Override public void spawnParticle(Particle particle, Location loc, int count, double dx, double dy, double dz, double extra) {}

    @Override public long getFullTime() {
        long t = timeBase;
        return Boolean.TRUE.equals(getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE)) ? t + server.getCurrentTick() - tickBase : t;
    }
    @Override public void setFullTime(long time) { timeBase = time; tickBase = server.getCurrentTick(); }
    @Override public long getTime() { return Math.floorMod(getFullTime(), 24000L); }
    @Override public void setTime(long time) { long f = getFullTime(); setFullTime(f - Math.floorMod(f, 24000L) + time); }
    @Override public boolean hasStorm() { return storm; }
    /**
     * The stub does not reset the weather and clear-weather durations, unlike Paper, which sets
     * both to 0 here.
     */
    @Override public void setStorm(boolean s) { storm = s; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean t) { thundering = t; }
    @Override public int getWeatherDuration() { return weatherDuration; }
    @Override public void setWeatherDuration(int ticks) { weatherDuration = ticks; }
    @Override public int getThunderDuration() { return thunderDuration; }
    @Override public void setThunderDuration(int ticks) { thunderDuration = ticks; }
    @Override public int getClearWeatherDuration() { return clearWeatherDuration; }
    @Override public void setClearWeatherDuration(int ticks) { clearWeatherDuration = ticks; }
    @Override public Difficulty getDifficulty() { return difficulty; }
    @Override public void setDifficulty(Difficulty d) { difficulty = d; }
    @SuppressWarnings("unchecked")
    @Override public <T> T getGameRuleValue(GameRule<T> rule) { return (T) rules.getOrDefault(rule, rule.getDefault()); }
    @Override public <T> boolean setGameRule(GameRule<T> rule, T value) {
        long f = getFullTime();
        rules.put(rule, value);
        setFullTime(f);
        return true;
    }
    /**
     * The stub writes nothing, while Paper saves the world to disk.
     */
    @Override public void save() {}
    @Override public String toString() { return "CraftWorld{name=" + name + "}"; }
}
