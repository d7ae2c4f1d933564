// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.*;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.craftbukkit.CraftOfflinePlayer;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.inventory.CraftInventoryView;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

// A connected player: what the server sends is kept in getReceived() and printed as "[NAME] text".
public class CraftPlayer extends CraftHumanEntity implements Player {
    private final CraftServer server;
    private final String name;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private final Set<NamespacedKey> recipes = Collections.synchronizedSet(new LinkedHashSet<>());
    private volatile boolean online, playedBefore, allowFlight, flying, sneaking, sprinting;
    private volatile float walkSpeed = 0.2f, flySpeed = 0.1f, saturation = 5, exp;
    private volatile int food = 20, level, totalExp;
    private volatile long loginAt, playedMs;
    private volatile Location bedSpawn, lastDeath;
    private volatile Entity spectatorTarget;
    private volatile Component listName;
    private volatile InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000);
    private volatile com.destroystokyo.paper.profile.PlayerProfile profile;

    public CraftPlayer(CraftServer server, UUID id, String name, Location spawn) { super(id, EntityType.PLAYER, spawn); this.server = server; this.name = name; }

    public void login(boolean playedBefore) { this.playedBefore = playedBefore; online = true; loginAt = System.currentTimeMillis(); }
    public void logout() { closeInventory(); online = false; playedMs += System.currentTimeMillis() - loginAt; }
    public List<String> getReceived() { return received; }
    public void setAddress(InetSocketAddress a) { address = a; }
    public void setSneaking(boolean on) { sneaking = on; }
    private void send(String kind, String text) {
        String t = ChatColor.stripColor(text);
        received.add(kind.isEmpty() ? t : kind + " " + t);
        System.out.println("[" + name + "] " + (kind.isEmpty() ? "" : kind + " ") + t);
    }
    private static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    /**
     * Always null here, unlike the server, which returns the live server-side player.
     */
    @Override public net.minecraft.server.level.ServerPlayer getHandle() { return null; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    private CraftOfflinePlayer known() { return server.known(id); }
    @Override public long getFirstPlayed() { CraftOfflinePlayer k = known(); return k == null ? 0 : k.getFirstPlayed(); }
    @Override public long getLastPlayed() { CraftOfflinePlayer k = known(); return k == null ? 0 : k.getLastPlayed(); }
    @Override public long getLastLogin() { CraftOfflinePlayer k = known(); return k == null ? 0 : k.getLastLogin(); }
    @Override public long getLastSeen() { return online ? System.currentTimeMillis() : getLastPlayed(); }
    @Override public boolean isOp() { return server.isOp(id); }
    @Override public void setOp(boolean op) { server.setOp(id, op); }
    @Override public boolean isWhitelisted() { return server.isWhitelisted(id); }
    @Override public void setWhitelisted(boolean on) { server.setWhitelisted(id, name, on); }
    @Override public boolean hasPermission(String perm) { return server.hasPermission(isOp(), attachments, perm); }
    @Override public PermissionAttachment addAttachment(Plugin plugin) { PermissionAttachment a = new PermissionAttachment(plugin); attachments.add(a); return a; }
    @Override public void removeAttachment(PermissionAttachment a) { attachments.remove(a); }

    @Override public void sendMessage(String message) { send("", message); }
    @Override public void sendMessage(Component message) { send("", plain(message)); }
    @Override public void sendActionBar(String message) { send("[actionbar]", message); }
    @Override public void sendActionBar(Component message) { send("[actionbar]", plain(message)); }
    @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { send("[title]", (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle)); }
    @Override public void showTitle(Title title) { send("[title]", plain(title.title()) + " | " + plain(title.subtitle())); }
    @Override public void kick(Component reason) {
        send("[kick]", plain(reason));
        if (online) { org.bukkit.Bukkit.getPluginManager().callEvent(new org.bukkit.event.player.PlayerKickEvent(this, reason)); server.kicked(this); }
    }
    @Override protected void opened(CraftInventoryView view) { send("[inventory]", view.getTitle() + " (" + view.getTopInventory().getSize() + " slots)"); }
    @Override public void playSound(Location loc, Sound sound, float volume, float pitch) {}
    @Override public void updateInventory() {}
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public int getPing() { return 0; }
    @Override public String getLocale() { return "en_us"; }
    @Override public Component playerListName() { Component c = listName; return c != null ? c : Component.text(name); }
    @Override public void playerListName(Component c) { listName = c; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public boolean isSprinting() { return sprinting; }
    @Override public void setGameMode(GameMode mode) {
        super.setGameMode(mode);
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        if (!allowFlight) flying = false;
    }
    @Override public boolean getAllowFlight() { return allowFlight; }
    @Override public void setAllowFlight(boolean on) { allowFlight = on; if (!on) flying = false; }
    @Override public boolean isFlying() { return flying; }
    @Override public void setFlying(boolean on) { if (on && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false"); flying = on; }
    @Override public float getFlySpeed() { return flySpeed; }
    /**
     * Neither speed setter checks range here; the server rejects values below -1 or above 1.
     */
    @Override public void setFlySpeed(float v) { flySpeed = v; }
    @Override public float getWalkSpeed() { return walkSpeed; }
    @Override public void setWalkSpeed(float v) { walkSpeed = v; }
    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int v) { food = v; }
    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float v) { saturation = v; }
    @Override public float getExp() { return exp; }
    @Override public void setExp(float v) { exp = v; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int v) { level = v; }
    @Override public int getTotalExperience() { return totalExp; }
    @Override public void setTotalExperience(int v) { totalExp = v; }
    @Override public Location getBedSpawnLocation() { Location l = bedSpawn; return l == null ? null : l.clone(); }
    @Override public void setBedSpawnLocation(Location loc, boolean force) { bedSpawn = loc == null ? null : loc.clone(); }
    @Override public Location getLastDeathLocation() { Location l = lastDeath; return l == null ? null : l.clone(); }
    @Override public void setLastDeathLocation(Location loc) { lastDeath = loc == null ? null : loc.clone(); }
    /**
     * Only play time is tracked, counted in 50 ms ticks (one minute online gives 1200); every
     * other statistic is 0, unlike the server.
     */
    @Override public int getStatistic(Statistic s) {
        return s == Statistic.PLAY_ONE_MINUTE ? (int) ((playedMs + (online ? System.currentTimeMillis() - loginAt : 0)) / 50) : 0;
    }
    @Override public int getStatistic(Statistic s, Material m) { return 0; }
    @Override public void giveExp(int amount) {
        totalExp = Math.max(0, totalExp + amount);
        int left = totalExp, lv = 0;
        for (int need; left >= (need = lv >= 30 ? 9 * lv - 158 : lv >= 15 ? 5 * lv - 38 : 2 * lv + 7); lv++) left -= need;
        level = lv;
        exp = left / (float) (lv >= 30 ? 9 * lv - 158 : lv >= 15 ? 5 * lv - 38 : 2 * lv + 7);
    }
    /**
     * Progress is never done and awarding never succeeds here, unlike the server, which tracks
     * criteria.
     */
    @Override public AdvancementProgress getAdvancementProgress(Advancement a) {
        return new AdvancementProgress() {
            @Override public boolean isDone() { return false; }
            @Override public Collection<String> getRemainingCriteria() { return List.of(); }
            @Override public boolean awardCriteria(String criterion) { return false; }
        };
    }
    @Override public Collection<NamespacedKey> getDiscoveredRecipes() { synchronized (recipes) { return new ArrayList<>(recipes); } }
    @Override public int discoverRecipes(Collection<NamespacedKey> keys) { int n = 0; for (NamespacedKey k : keys) if (recipes.add(k)) n++; return n; }
    @Override public void setSpectatorTarget(Entity e) { spectatorTarget = e; }
    /**
     * Both do nothing here; the server changes what the other player can see.
     */
    @Override public void hidePlayer(Plugin plugin, Player p) {}
    @Override public void showPlayer(Plugin plugin, Player p) {}
    @Override public com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile() {
        if (profile == null) profile = new com.destroystokyo.paper.profile.PlayerProfile(id, name);
        return profile;
    }
    @Override public void setPlayerProfile(com.destroystokyo.paper.profile.PlayerProfile p) { profile = p; }
    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && id.equals(p.getUniqueId()); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "CraftPlayer{name=" + name + "}"; }
}
