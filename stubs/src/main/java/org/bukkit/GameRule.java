// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = new GameRule<>("announceAdvancements", true);
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle", true);
    public static final GameRule<Boolean> DO_FIRE_TICK = new GameRule<>("doFireTick", true);
    public static final GameRule<Boolean> DO_MOB_LOOT = new GameRule<>("doMobLoot", true);
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle", true);
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>("fallDamage", true);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", false);
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mobGriefing", true);
    public static final GameRule<Boolean> NATURAL_REGENERATION = new GameRule<>("naturalRegeneration", true);
    private final String name;
    private final T def;
    private GameRule(String name, T def) { this.name = name; this.def = def; }
    public String getName() { return name; }
    public T getDefault() { return def; }
    @Override public String toString() { return name; }
}
