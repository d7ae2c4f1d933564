// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit;

import java.util.*;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;

public interface World {
    enum Environment { NORMAL, NETHER, THE_END }
    String getName();
    Environment getEnvironment();
    long getSeed();
    int getMinHeight();
    int getMaxHeight();
    Location getSpawnLocation();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location loc);
    int getHighestBlockYAt(int x, int z);
    Chunk getChunkAt(int x, int z);
    boolean isChunkLoaded(int x, int z);
    void loadChunk(int x, int z);
    Chunk[] getLoadedChunks();
    List<Entity> getEntities();
    List<LivingEntity> getLivingEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);
    Collection<Entity> getNearbyEntities(Location loc, double x, double y, double z);
    int getEntityCount();
    Entity getEntity(UUID id);
    List<Player> getPlayers();
    Item dropItem(Location loc, ItemStack item);
    Item dropItemNaturally(Location loc, ItemStack item);
    Entity spawnEntity(Location loc, EntityType type);
    <T extends Entity> T spawn(Location loc, Class<T> cls);
    <T extends Entity> T spawn(Location loc, Class<T> cls, Consumer<? super T> init);
    void spawnParticle(Particle particle, Location loc, int count, double dx, double dy, double dz, double extra);
    long getTime();
    void setTime(long time);
    long getFullTime();
    void setFullTime(long time);
    boolean hasStorm();
    void setStorm(boolean storm);
    boolean isThundering();
    void setThundering(boolean thundering);
    int getWeatherDuration();
    void setWeatherDuration(int ticks);
    int getThunderDuration();
    void setThunderDuration(int ticks);
    int getClearWeatherDuration();
    void setClearWeatherDuration(int ticks);
    Difficulty getDifficulty();
    void setDifficulty(Difficulty difficulty);
    <T> T getGameRuleValue(GameRule<T> rule);
    <T> boolean setGameRule(GameRule<T> rule, T value);
    void save();
}
