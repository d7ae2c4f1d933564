// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit.entity;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.inventory.CraftMetaItem;
import org.bukkit.entity.*;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

// Base of every entity. Entities spawned into a world are proxies of the requested interface backed by one of these;
// members the base does not have are kept as plain properties (setX stores, getX/isX reads).
public class CraftEntity implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final Map<EntityType, Class<? extends Entity>> KINDS = Map.of(EntityType.ARMOR_STAND, ArmorStand.class,
            EntityType.ITEM_FRAME, ItemFrame.class, EntityType.GLOW_ITEM_FRAME, ItemFrame.class, EntityType.PAINTING, Hanging.class,
            EntityType.ITEM, Item.class, EntityType.TNT, TNTPrimed.class, EntityType.BEE, Bee.class, EntityType.FISHING_BOBBER, FishHook.class,
            EntityType.END_CRYSTAL, Entity.class);
    protected final UUID id;
    protected final int entityId = IDS.incrementAndGet();
    protected final EntityType type;
    protected volatile Location location;
    protected Entity self = this;
    private final Map<String, Object> props = new ConcurrentHashMap<>();
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();
    private final CraftMetaItem.Data data = new CraftMetaItem.Data();
    private volatile Entity vehicle;
    private volatile Vector velocity = new Vector();
    private volatile String customName;
    private volatile boolean invulnerable, glowing, dead;
    private volatile int fireTicks;
    private volatile float fallDistance;
    EntityDamageEvent lastDamage;

    protected CraftEntity(UUID id, EntityType type, Location location) { this.id = id; this.type = type; this.location = location.clone(); }

    public static Entity spawn(CraftWorld w, Location loc, EntityType type, Class<?> cls) {
        if (type == null) for (Map.Entry<EntityType, Class<? extends Entity>> e : KINDS.entrySet()) if (e.getValue() == cls) type = e.getKey();
        if (cls == null) cls = KINDS.getOrDefault(type, Mob.class);
        CraftLivingEntity base = new CraftLivingEntity(UUID.randomUUID(), type, loc);
        base.self = (Entity) Proxy.newProxyInstance(CraftEntity.class.getClassLoader(), new Class<?>[]{cls}, new Handler(base));
        w.addEntity(base.self);
        return base.self;
    }
    public static CraftEntity of(Entity e) {
        return e instanceof CraftEntity c ? c : Proxy.isProxyClass(e.getClass()) && Proxy.getInvocationHandler(e) instanceof Handler h ? h.base : null;
    }
    public void set(String prop, Object value) { if (value == null) props.remove(prop); else props.put(prop, value); }

    private record Handler(CraftLivingEntity base) implements InvocationHandler {
        @Override public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            String n = m.getName();
            if (m.getDeclaringClass() == Object.class) return switch (n) {
                case "equals" -> proxy == a[0];
                case "hashCode" -> base.id.hashCode();
                default -> "Craft" + base.type + "{uuid=" + base.id + "}";
            };
            if (m.getDeclaringClass().isInstance(base)) {
                try { return m.invoke(base, a); } catch (InvocationTargetException e) { throw e.getCause(); }
            }
            if (n.startsWith("set") && a != null && a.length >= 1) { base.set(n.substring(3), a[0]); return m.getReturnType() == boolean.class ? true : null; }
            Object v = ((CraftEntity) base).props.get(n.startsWith("is") ? n.substring(2) : n.startsWith("get") ? n.substring(3) : n);
            if (v != null) return v;
            Class<?> r = m.getReturnType();
            // A member never set gives a default (the first constant of an enum, false, zero or
            // null), unlike the server, which returns the entity's own value.
            if (r.isEnum()) return r.getEnumConstants()[0];
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == double.class) return 0.0;
            if (r == float.class) return 0f;
            return null;
        }
    }

    /**
     * Always null, unlike the server, which returns the underlying server entity.
     */
    public net.minecraft.world.entity.Entity getHandle() { return null; }
    @Override public UUID getUniqueId() { return id; }
    @Override public int getEntityId() { return entityId; }
    @Override public String getName() {
        if (customName != null) return customName;
        String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    /**
     * Always true, passengers move along, and no teleport event fires, unlike the server, which
     * refuses to teleport an entity that has passengers.
     */
    @Override public boolean teleport(Location loc) {
        if (loc.getWorld() != location.getWorld() && !(this instanceof CraftPlayer)) {
            ((CraftWorld) location.getWorld()).removeEntity(self);
            ((CraftWorld) loc.getWorld()).addEntity(self);
        }
        location = loc.clone();
        for (Entity p : passengers) of(p).location = loc.clone();
        if (this instanceof CraftPlayer && loc.getWorld() != null) loc.getBlock().getChunk(); // the chunk around a player loads
        return true;
    }
    @Override public boolean teleport(Location loc, PlayerTeleportEvent.TeleportCause cause) { return teleport(loc); }
    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    /**
     * Fixed heights, unlike the server, where height depends on the entity type and pose.
     */
    @Override public double getHeight() { return type == EntityType.PLAYER ? 1.8 : 1.0; }
    @Override public org.bukkit.util.BoundingBox getBoundingBox() {
        double half = type == EntityType.PLAYER ? 0.3 : 0.5;
        return new org.bukkit.util.BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + getHeight(), location.getZ() + half);
    }
    @Override public boolean isOnGround() {
        Location l = location;
        return l.getY() == Math.floor(l.getY()) && l.getBlock().getRelative(org.bukkit.block.BlockFace.DOWN).getType().isSolid();
    }
    @Override public boolean isInWater() { return location.getBlock().getType() == org.bukkit.Material.WATER; }
    @Override public boolean isInLava() { return location.getBlock().getType() == org.bukkit.Material.LAVA; }
    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { customName = name; }
    @Override public void setCustomNameVisible(boolean on) { set("CustomNameVisible", on); }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean on) { invulnerable = on; }
    @Override public void setSilent(boolean on) { set("Silent", on); }
    @Override public void setGravity(boolean on) { set("Gravity", on); }
    @Override public void setPersistent(boolean on) { set("Persistent", on); }
    @Override public boolean isGlowing() { return glowing; }
    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public void setFallDistance(float d) { fallDistance = d; }
    @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    @Override public boolean addPassenger(Entity e) {
        CraftEntity c = of(e);
        if (c == null || passengers.contains(e)) return false;
        c.leaveVehicle();
        passengers.add(e);
        c.vehicle = self;
        return true;
    }
    @Override public boolean isInsideVehicle() { return vehicle != null; }
    @Override public Entity getVehicle() { return vehicle; }
    @Override public boolean leaveVehicle() {
        Entity v = vehicle;
        if (v == null) return false;
        of(v).passengers.remove(self);
        vehicle = null;
        return true;
    }
    @Override public EntityDamageEvent getLastDamageCause() { return lastDamage; }
    @Override public boolean isDead() { return dead; }
    @Override public boolean isValid() { return !dead; }
    @Override public void remove() {
        dead = true;
        leaveVehicle();
        for (Entity p : passengers) of(p).leaveVehicle();
        ((CraftWorld) location.getWorld()).removeEntity(self);
    }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public String toString() { return "Craft" + type + "{uuid=" + id + "}"; }
}
