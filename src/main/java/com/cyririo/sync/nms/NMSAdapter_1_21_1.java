/*
 * Implements the NMSAdapter contract by building server-internal packets through reflection and
 * sending them straight to one observer's connection, so fake players, fake mobs and their updates
 * are seen only by that observer. The constructor resolves the required classes, method handles
 * and enum constants once and throws if a required one is missing. Optional pieces (scale
 * attribute, sleeping pose, passengers, head rotation) are resolved lazily in synchronized init
 * methods and cached in volatile fields. Each sending method gets the observer's connection, asks
 * a private builder for a packet, and sends it only when the builder returned non-null. Builders
 * catch their own failures and return null, mostly logging only when the plugin's "debug" config
 * flag is true.
 */
package com.cyririo.sync.nms;

import com.mojang.authlib.GameProfile;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import sun.misc.Unsafe;

/**
 * NMS adapter for Paper 1.21.1.
 */
public class NMSAdapter_1_21_1 implements NMSAdapter {

    // ── cached Class references ────────────────────────────────────────────
    private final Class<?> craftPlayerClass;
    /**
     * Resolved once in the constructor through Class.forName; a missing class makes construction
     * fail, so builders can use these without null checks.
     */
    private final Class<?> serverPlayerClass;
    private final Class<?> connectionClass;
    private final Class<?> packetClass;
    private final Class<?> entityClass;
    private final Class<?> entityTypeClass;
    private final Class<?> gameTypeClass;
    private final Class<?> craftItemStackClass;
    private final Class<?> nmsItemStackClass;
    private final Class<?> equipmentSlotClass;
    private final Class<?> pairClass;

    // ── Packet classes ─────────────────────────────────────────────────────
    private final Class<?> playerInfoUpdatePacketClass;
    /**
     * The PlayerInfoUpdate action enum is needed to build the action EnumSets and to look up
     * actions such as INITIALIZE_CHAT by name.
     */
    private final Class<?> playerInfoUpdateActionClass;
    private final Class<?> playerInfoRemovePacketClass;
    private final Class<?> addEntityPacketClass;
    private final Class<?> removeEntitiesPacketClass;
    private final Class<?> setEntityDataPacketClass;
    private final Class<?> setEquipmentPacketClass;
    private final Class<?> animatePacketClass;
    private final Class<?> rotateHeadPacketClass;
    /**
     * Holds whichever entity-sync packet class was found first: the position-sync class, or else
     * the teleport class; buildTeleportPacket probes its constructors at call time.
     */
    private final Class<?> teleportPacketClass;
    private final Class<?> moveEntityPosRotClass;
    private final Class<?> setPassengersPacketClass;

    // ── MethodHandles ──────────────────────────────────────────────────────
    private final MethodHandle getHandleHandle;
    /**
     * Getter handle for the ServerPlayer field whose type is the packet-listener class, read by
     * getConnection on every send.
     */
    private final MethodHandle getConnectionHandle;
    private final MethodHandle sendPacketHandle;
    private final MethodHandle asNMSCopyHandle;

    // ── Static cached values ───────────────────────────────────────────────
    private final AtomicInteger entityIdCounter;
    private final Object entityTypePlayer;
    private final Object gameModeSurvival;
    private final Object nmsItemStackEmpty;
    private final Object equipmentSlotMainhand;
    private final Object equipmentSlotOffhand;
    private final Object equipmentSlotFeet;
    private final Object equipmentSlotLegs;
    private final Object equipmentSlotChest;
    private final Object equipmentSlotHead;
    private final Object actionAddPlayer;
    private final Object actionUpdateListed;
    private final Object actionUpdateGameMode;
    private final Object actionUpdateDisplayName;
    private final Class<?> componentClass;
    private final MethodHandle literalComponentHandle;
    /**
     * True only when the display-name component came from Adventure's Component.text rather than
     * the server's own Component.literal.
     */
    private final boolean adventureApi;

    private final JavaPlugin plugin;

    // ── Scale attribute reflection (lazy-initialised) ─────────────────────
    private volatile Object                scaleAttributeHolder;   // Attributes.SCALE
    /**
     * These four stay null until initScaleReflection succeeds; a failed init sets
     * scaleAttributeHolder back to null.
     */
    private volatile Class<?>              attributeSnapshotClass;
    private volatile Constructor<?>        attributeSnapshotCtor;
    private volatile Class<?>              updateAttributesPacketClass;

    // ── Sleep-pose reflection (lazy-initialised) ──────────────────────────
    private volatile Object                poseSerializer;            // EntityDataSerializers.POSE
    /**
     * Filled together by initPoseReflection; buildPoseSleepingPacket refuses to build unless all
     * of them are set.
     */
    private volatile Object                optionalBlockPosSerializer;// EntityDataSerializers.OPTIONAL_BLOCK_POS
    private volatile Object                poseStanding;              // Pose.STANDING
    private volatile Object                poseSleeping;              // Pose.SLEEPING

    /**
     * @throws Exception if critical NMS lookups fail
     */
    public NMSAdapter_1_21_1(JavaPlugin plugin) throws Exception {
        // Later lookups log through this plugin, and the "debug" config flag is read from it at
        // each failure site.
        this.plugin = plugin;
        MethodHandles.Lookup lookup = MethodHandles.lookup();

        // ── Resolve classes ────────────────────────────────────────────────
        craftPlayerClass      = Class.forName("org.bukkit.craftbukkit.entity.CraftPlayer");
        // These lookups have no fallback, so a missing class throws ClassNotFoundException out of
        // the constructor and the adapter is never created.
        craftItemStackClass   = Class.forName("org.bukkit.craftbukkit.inventory.CraftItemStack");
        serverPlayerClass     = Class.forName("net.minecraft.server.level.ServerPlayer");
        connectionClass       = Class.forName("net.minecraft.server.network.ServerGamePacketListenerImpl");
        packetClass           = Class.forName("net.minecraft.network.protocol.Packet");
        entityClass           = Class.forName("net.minecraft.world.entity.Entity");
        entityTypeClass       = Class.forName("net.minecraft.world.entity.EntityType");
        gameTypeClass         = Class.forName("net.minecraft.world.level.GameType");
        nmsItemStackClass     = Class.forName("net.minecraft.world.item.ItemStack");
        equipmentSlotClass    = Class.forName("net.minecraft.world.entity.EquipmentSlot");
        pairClass             = Class.forName("com.mojang.datafixers.util.Pair");

        // Packet classes used by the builders; the teleport class is handled separately below
        // because two names are tried.
        playerInfoUpdatePacketClass  = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket");
        playerInfoUpdateActionClass  = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket$Action");
        playerInfoRemovePacketClass  = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket");
        addEntityPacketClass         = Class.forName("net.minecraft.network.protocol.game.ClientboundAddEntityPacket");
        removeEntitiesPacketClass    = Class.forName("net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket");
        setEntityDataPacketClass     = Class.forName("net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket");
        setEquipmentPacketClass      = Class.forName("net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket");
        animatePacketClass           = Class.forName("net.minecraft.network.protocol.game.ClientboundAnimatePacket");
        rotateHeadPacketClass        = Class.forName("net.minecraft.network.protocol.game.ClientboundRotateHeadPacket");
        moveEntityPosRotClass        = Class.forName("net.minecraft.network.protocol.game.ClientboundMoveEntityPacket$PosRot");
        setPassengersPacketClass     = Class.forName("net.minecraft.network.protocol.game.ClientboundSetPassengersPacket");

        // Optional fallback: some server jars use a different entity-sync packet
        Class<?> teleportClass;
        // The position-sync name is tried first; only its ClassNotFoundException triggers the
        // second name, and if that one is missing as well the exception leaves the constructor.
        try {
            teleportClass = Class.forName("net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket");
        } catch (ClassNotFoundException e) {
            teleportClass = Class.forName("net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket");
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().info("[NMS] Using legacy ClientboundTeleportEntityPacket");
            }
        }
        // Assigned through a local because a final field cannot be written from both the try and
        // the catch branch.
        teleportPacketClass = teleportClass;

        // ── Resolve MethodHandles ──────────────────────────────────────────
        Method getHandleMethod = craftPlayerClass.getDeclaredMethod("getHandle");
        // getHandle is declared on the CraftPlayer class itself, so getDeclaredMethod finds it
        // there and setAccessible lets the handle be made without access checks.
        getHandleMethod.setAccessible(true);
        getHandleHandle = lookup.unreflect(getHandleMethod);

        // The connection field is found by its type first, walking superclasses; the field named
        // "connection" is only looked up when no field of that type exists, and a miss there
        // throws NoSuchFieldException.
        Field connectionField = findField(serverPlayerClass, connectionClass);
        if (connectionField == null) {
            connectionField = serverPlayerClass.getDeclaredField("connection");
        }
        connectionField.setAccessible(true);
        getConnectionHandle = lookup.unreflectGetter(connectionField);

        // getMethod needs an exact parameter type, so send is looked up with the Packet interface
        // class, matching the send(Packet) signature.
        Method sendMethod = connectionClass.getMethod("send", packetClass);
        sendPacketHandle = lookup.unreflect(sendMethod);

        // asNMSCopy converts a Bukkit ItemStack into the server item stack placed inside equipment
        // pairs.
        Method asNMSCopyMethod = craftItemStackClass.getMethod("asNMSCopy", ItemStack.class);
        asNMSCopyHandle = lookup.unreflect(asNMSCopyMethod);

        // ── Cache static values ────────────────────────────────────────────
        AtomicInteger counter = null;
        // Takes the first static AtomicInteger declared on Entity, in the order getDeclaredFields
        // returns them, so fake ids come from the same sequence as the server's real entities.
        for (Field f : entityClass.getDeclaredFields()) {
            if (AtomicInteger.class.isAssignableFrom(f.getType()) && Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                counter = (AtomicInteger) f.get(null);
                break;
            }
        }
        // With the fallback, the first id handed out is Integer.MAX_VALUE - 99999, since
        // allocateEntityId increments before returning.
        if (counter == null) {
            // Fallback: create a local counter near the top of the int range
            plugin.getLogger().warning("[NMS] Could not locate Entity.ENTITY_COUNTER, using local counter");
            counter = new AtomicInteger(Integer.MAX_VALUE - 100000);
        }
        entityIdCounter = counter;

        // Static field reads use get(null); a missing PLAYER field throws NoSuchFieldException and
        // aborts construction.
        entityTypePlayer = entityTypeClass.getDeclaredField("PLAYER").get(null);

        // Enum.valueOf throws IllegalArgumentException for an unknown constant name, which also
        // aborts construction.
        gameModeSurvival = Enum.valueOf((Class<Enum>) gameTypeClass, "SURVIVAL");

        // The shared empty item stack, used for cleared equipment slots and for air or null Bukkit
        // items.
        nmsItemStackEmpty = nmsItemStackClass.getDeclaredField("EMPTY").get(null);

        // Six slot constants, referenced by syncPacketSlotToNMS and buildEmptyEquipmentPacket.
        equipmentSlotMainhand  = Enum.valueOf((Class<Enum>) equipmentSlotClass, "MAINHAND");
        equipmentSlotOffhand   = Enum.valueOf((Class<Enum>) equipmentSlotClass, "OFFHAND");
        equipmentSlotFeet      = Enum.valueOf((Class<Enum>) equipmentSlotClass, "FEET");
        equipmentSlotLegs      = Enum.valueOf((Class<Enum>) equipmentSlotClass, "LEGS");
        equipmentSlotChest     = Enum.valueOf((Class<Enum>) equipmentSlotClass, "CHEST");
        equipmentSlotHead      = Enum.valueOf((Class<Enum>) equipmentSlotClass, "HEAD");

        // Action constants used to build the EnumSets passed to PlayerInfoUpdate packets.
        actionAddPlayer         = Enum.valueOf((Class<Enum>) playerInfoUpdateActionClass, "ADD_PLAYER");
        actionUpdateListed      = Enum.valueOf((Class<Enum>) playerInfoUpdateActionClass, "UPDATE_LISTED");
        actionUpdateGameMode    = Enum.valueOf((Class<Enum>) playerInfoUpdateActionClass, "UPDATE_GAME_MODE");
        actionUpdateDisplayName = Enum.valueOf((Class<Enum>) playerInfoUpdateActionClass, "UPDATE_DISPLAY_NAME");

        // ── Component support (minecraft or Adventure) ──────────────────────
        // Packet entries take the server's own component type, so it is tried first; Adventure is
        // present on every Paper server and would otherwise always be chosen.
        Class<?> comp = null;
        // Stays null when neither component class can be found; buildDisplayNameComponent then
        // returns null and entries carry no display name.
        MethodHandle literal = null;
        boolean adventure = false;
        // Any exception in the first lookup, including a missing literal method, moves on to the
        // Adventure lookup.
        try {
            comp = Class.forName("net.minecraft.network.chat.Component");
            // minecraft: Component.literal(String)
            Method m = comp.getMethod("literal", String.class);
            literal = lookup.unreflect(m);
        } catch (Exception e) {
            try {
                comp = Class.forName("net.kyori.adventure.text.Component");
                // Adventure: Component.text(String)
                Method m = comp.getMethod("text", String.class);
                literal = lookup.unreflect(m);
                adventure = true;
            } catch (Exception ex) {
                plugin.getLogger().warning("[NMS] Could not find Component class — nametags will use profile name");
            }
        }
        // Copied from locals into final fields once, after both attempts, since a final field
        // cannot be set inside the catch branches.
        componentClass = comp;
        literalComponentHandle = literal;
        adventureApi = adventure;
    }

    // ══════════════════════════════════════════════════════════════════════
    //  NMSAdapter interface implementation
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public int allocateEntityId() {
        // incrementAndGet returns the new value, so with a counter at 41 the next id is 42; the
        // counter is atomic, so concurrent callers each get a distinct value.
        return entityIdCounter.incrementAndGet();
    }

    /**
     * Sends a tab-list entry for the fake player right away and the entity, skin-layer metadata
     * and empty equipment one tick later. The info packet comes from Approach A (a real
     * ServerPlayer passed to a static packet factory) or, when that yields nothing, Approach B (an
     * Entry placed into a packet allocated with Unsafe). Every failure is logged and swallowed, so
     * callers never see an exception.
     */
    @Override
    public void spawnFakePlayer(Player observer, int entityId, UUID uuid, GameProfile profile,
                                Location loc, float yaw, float pitch, float headYaw,
                                String ownerName) {
        try {
            // A null connection means there is nothing to send to, so the whole spawn, including
            // the delayed packets, is skipped.
            Object connection = getConnection(observer);
            if (connection == null) return;

            // Failures while building or sending the info packet are caught here so the delayed
            // entity packets are still scheduled.
            try {
                // Null means no approach has produced a packet yet; each later approach runs only
                // while it stays null.
                Object infoPacket = null;

                // ── Approach A: Create a real ServerPlayer and use a static packet factory ──
                try {
                    // Returns null on its own failure, in which case Approach A is skipped without
                    // an exception.
                    Object fakeServerPlayer = createFakeServerPlayer(profile, observer);
                    if (fakeServerPlayer != null) {
                        // Get the observer's connection
                        Object observerHandle = getHandleHandle.invoke(craftPlayerClass.cast(observer));
                        Object observerConn = getConnectionHandle.invoke(observerHandle);

                        // Set the fake player's connection field to the observer's connection
                        {
                            // findField returns the first field assignable to the listener class,
                            // walking up from ServerPlayer; if none is found the fake player keeps
                            // its own connection value.
                            Field connField = findField(serverPlayerClass, connectionClass);
                            if (connField != null) {
                                connField.setAccessible(true);
                                connField.set(fakeServerPlayer, observerConn);
                            }
                        }

                        // Try static factory methods on the packet class that take
                        // a collection of players
                        for (Method m : playerInfoUpdatePacketClass.getDeclaredMethods()) {
                            // Accepts any static method returning the packet type with one
                            // Collection-typed parameter; which candidate is tried first depends
                            // on the order getDeclaredMethods returns them.
                            if (Modifier.isStatic(m.getModifiers())
                                    && m.getReturnType() == playerInfoUpdatePacketClass
                                    && m.getParameterCount() == 1
                                    && Collection.class.isAssignableFrom(m.getParameterTypes()[0])) {
                                m.setAccessible(true);
                                try {
                                    // The first factory that returns without throwing wins; a
                                    // failing one is logged and the loop goes on to the next
                                    // candidate.
                                    infoPacket = m.invoke(null, java.util.List.of(fakeServerPlayer));
                                    break;
                                } catch (Exception factoryErr) {
                                    // This static factory method failed — try next candidate
                                    Throwable cause = factoryErr instanceof InvocationTargetException
                                            ? factoryErr.getCause() : factoryErr;
                                    plugin.getLogger().warning("[NMS] Static factory " + m.getName()
                                            + " failed: " + cause.getClass().getSimpleName()
                                            + ": " + cause.getMessage());
                                }
                            }
                        }
                    }
                } catch (Exception fakePlayerErr) {
                    // Fall through to Approach B
                    if (plugin.getConfig().getBoolean("debug", false)) {
                        plugin.getLogger().info("[NMS] Approach A (createPlayerInitializing) failed: "
                                + fakePlayerErr.getMessage());
                    }
                }

                // ── Approach B: Build PlayerInfoUpdatePacket via Unsafe ──────────
                // Only if Approach A produced no packet
                if (infoPacket == null) {
                    // Approach B needs no ServerPlayer: it builds an Entry from the UUID and
                    // profile and places it into a packet allocated without a constructor.
                    try {
                        // ADD_PLAYER + UPDATE_LISTED + UPDATE_GAME_MODE
                        EnumSet modifiedActions = EnumSet.of(
                                (Enum) actionAddPlayer,
                                (Enum) actionUpdateListed,
                                (Enum) actionUpdateGameMode
                        );
                        // With ownerName "Alex" the text is "[Nova] Alex's"; it is null if no
                        // component factory was found.
                        Object displayNameComp = buildDisplayNameComponent("[Nova] " + ownerName + "'s");
                        // Entry is matched by simple name among the packet's member classes; when
                        // it is missing Approach B quietly yields no packet.
                        Class<?> entryClass = findInnerClass(playerInfoUpdatePacketClass, "Entry");
                        if (entryClass != null) {
                            // Passes listed = false and latency 0, with survival as the game mode.
                            Object entry = buildPlayerInfoEntry(entryClass, uuid, profile,
                                    false, 0, gameModeSurvival, displayNameComp);
                            if (entry != null) {
                                // The set written into the packet is this EnumSet object itself,
                                // so the stripping step below edits this same set.
                                infoPacket = buildPlayerInfoViaUnsafe(modifiedActions, entry, uuid);
                            }
                        }
                    } catch (Exception unsafeErr) {
                        if (plugin.getConfig().getBoolean("debug", false)) {
                            plugin.getLogger().info("[NMS] Approach B (Unsafe+Entry) failed: "
                                    + unsafeErr.getMessage());
                        }
                    }
                }

                // Both approaches may fill infoPacket; from here the handling is the same
                // whichever one produced it.
                if (infoPacket != null) {
                    // Remove INITIALIZE_CHAT and UPDATE_LATENCY from the packet's action set
                    try {
                        // Access the private EnumSet<Action> actions field
                        for (Field f : playerInfoUpdatePacketClass.getDeclaredFields()) {
                            // Only the first EnumSet-typed field is changed; the loop breaks after
                            // it.
                            if (f.getType() == EnumSet.class) {
                                f.setAccessible(true);
                                EnumSet pktActions = (EnumSet) f.get(infoPacket);
                                // Each removal is tried on its own so a missing constant skips
                                // only that action; removing an absent action from the set leaves
                                // it unchanged.
                                try {
                                    Object initChat = Enum.valueOf((Class<Enum>) playerInfoUpdateActionClass, "INITIALIZE_CHAT");
                                    pktActions.remove(initChat);
                                } catch (Exception ignore) {}
                                try {
                                    Object updateLatency = Enum.valueOf((Class<Enum>) playerInfoUpdateActionClass, "UPDATE_LATENCY");
                                    pktActions.remove(updateLatency);
                                } catch (Exception ignore) {}
                                break;
                            }
                        }
                    } catch (Exception stripErr) {
                        // Non-fatal — send anyway
                        plugin.getLogger().warning("[NMS] Could not strip actions: " + stripErr.getMessage());
                    }
                    // Sent on the observer connection fetched at the top of the method, not the
                    // one written into the fake player.
                    sendPacketHandle.invoke(connection, infoPacket);
                } else {
                    // Approach B sets no failure flag of its own, so this warning is the only
                    // non-debug sign that no packet was built.
                    plugin.getLogger().warning("[NMS] All PlayerInfoUpdate approaches failed — Nova will be invisible to " + observer.getName());
                }
            } catch (Exception infoErr) {
                // Reflective calls wrap real errors in InvocationTargetException; unwrapping logs
                // the underlying exception type and message.
                Throwable cause = infoErr instanceof InvocationTargetException ? infoErr.getCause() : infoErr;
                plugin.getLogger().warning("[NMS] PlayerInfoUpdate failed: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
            }

            // Schedule the spawn packets 1 tick later
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                try {
                    // The connection is resolved again inside the task instead of reusing the one
                    // captured above, and the task does nothing if it is now null.
                    Object conn = getConnection(observer);
                    if (conn == null) return;

                    // ── ClientboundAddEntityPacket ───────────────────────────────
                    Object addPacket = buildAddEntityPacket(entityId, uuid, loc, yaw, pitch, headYaw);
                    // Each of the three packets is sent only if its builder succeeded, so a failed
                    // metadata packet does not stop the equipment packet.
                    if (addPacket != null) {
                        sendPacketHandle.invoke(conn, addPacket);
                    }

                    // ── ClientboundSetEntityDataPacket (skin-layer flags) ────────
                    Object metaPacket = buildPlayerMetadataPacket(entityId);
                    if (metaPacket != null) {
                        sendPacketHandle.invoke(conn, metaPacket);
                    }

                    // ── ClientboundSetEquipmentPacket ────────────────────────────
                    Object equipPacket = buildEmptyEquipmentPacket(entityId);
                    if (equipPacket != null) {
                        sendPacketHandle.invoke(conn, equipPacket);
                    }
                } catch (Throwable t) {
                    plugin.getLogger().warning("[NMS] Delayed spawn packets error: " + t.getMessage());
                }
            }, 1L);
        } catch (Throwable t) {
            plugin.getLogger().warning("[NMS] spawnFakePlayer error: " + t.getMessage());
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] " + t.toString());
            }
        }
    }

    /**
     * Moves a fake entity for one observer: short hops use a relative move packet and long ones a
     * full position sync, and a head-rotation packet follows either way. prevX/Y/Z must be the
     * position last sent to this observer, since the relative deltas are computed from them.
     */
    @Override
    public void moveEntity(Player observer, int entityId,
                           double newX, double newY, double newZ,
                           float yaw, float pitch, float headYaw,
                           double prevX, double prevY, double prevZ,
                           boolean onGround) {
        try {
            Object conn = getConnection(observer);
            if (conn == null) return;

            // The delta is new minus previous; moving from x=10.0 to x=10.5 gives dx = 0.5.
            double dx = newX - prevX;
            double dy = newY - prevY;
            double dz = newZ - prevZ;
            // Squared distance avoids a square root; the threshold below of 64.0 is a distance of
            // 8 blocks.
            double distSq = dx * dx + dy * dy + dz * dz;

            // ── Movement (relative or teleport) ──────────────────────────
            Object movePacket;
            // Below 8 blocks each axis delta is under 8, and 8 × 4096 = 32768 is just past the
            // short range, so relative deltas fit; a 3-4-0 hop gives distSq 25 and goes relative,
            // while a 10-block hop gives 100 and goes to the position-sync packet.
            if (distSq < 64.0) {
                // Relative movement: delta encoded as shorts
                movePacket = buildRelativeMovePacket(entityId, dx, dy, dz, yaw, pitch, onGround);
            } else {
                // Long move: full position sync
                movePacket = buildTeleportPacket(entityId, newX, newY, newZ, yaw, pitch, onGround);
            }
            if (movePacket != null) {
                sendPacketHandle.invoke(conn, movePacket);
            }

            // ── Head rotation ────────────────────────────────────────────
            Object headRotPacket = buildHeadRotPacket(entityId, headYaw);
            // Head yaw is sent separately because the move packets carry only body yaw and pitch.
            if (headRotPacket != null) {
                sendPacketHandle.invoke(conn, headRotPacket);
            }
        } catch (Throwable t) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] moveEntity error: " + t.getMessage());
            }
        }
    }

    /**
     * Plays an animation on a fake entity for one observer; animationType is passed through
     * unchanged as the packet's action int.
     */
    @Override
    public void animateEntity(Player observer, int entityId, int animationType) {
        try {
            Object conn = getConnection(observer);
            if (conn == null) return;

            Object animPacket = buildAnimatePacket(entityId, animationType);
            if (animPacket != null) {
                sendPacketHandle.invoke(conn, animPacket);
            }
        } catch (Throwable t) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] animateEntity error: " + t.getMessage());
            }
        }
    }

    /**
     * Writes the entity's shared flag byte (data accessor id 0 in the builder) for one observer;
     * flags is sent as given, with no masking.
     */
    @Override
    public void setEntityFlags(Player observer, int entityId, byte flags) {
        try {
            Object conn = getConnection(observer);
            if (conn == null) return;

            Object packet = buildSharedFlagsPacket(entityId, flags);
            if (packet != null) {
                sendPacketHandle.invoke(conn, packet);
            }
        } catch (Throwable t) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] setEntityFlags error: " + t.getMessage());
            }
        }
    }

    /**
     * Resizes a fake entity for one observer through the scale attribute; the first call triggers
     * the lazy reflection set-up.
     */
    @Override
    public void setEntityScale(Player observer, int entityId, float scale) {
        // Values within 0.001 of 1.0 send nothing: 1.0005 is skipped while 1.01 is sent.
        if (Math.abs(scale - 1.0f) < 0.001f) return; // No-op for default scale
        try {
            Object conn = getConnection(observer);
            if (conn == null) return;

            Object packet = buildScaleAttributePacket(entityId, scale);
            if (packet != null) {
                sendPacketHandle.invoke(conn, packet);
            }
        } catch (Throwable t) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] setEntityScale error: " + t.getMessage());
            }
        }
    }

    /**
     * Build a ClientboundUpdateAttributesPacket that updates the entity's generic.scale
     * attribute. Uses lazy-initialised reflection.
     * Returns null (silently) if reflection init failed.
     */
    private Object buildScaleAttributePacket(int entityId, float scale) {
        // Builds the packet without its constructor: a snapshot of the scale attribute with no
        // modifiers is placed into a packet allocated by Unsafe.
        try {
            // Init runs only while the holder is null; after a failed init it stays null, so every
            // later call runs the init again and logs again.
            if (scaleAttributeHolder == null) initScaleReflection();
            // The holder is assigned early inside init, so these extra checks keep a half-finished
            // or failed init from being used.
            if (scaleAttributeHolder == null || updateAttributesPacketClass == null) return null;
            if (attributeSnapshotCtor == null) return null;

            // Arguments follow the constructor initScaleReflection matched: the attribute holder,
            // the base value as double (scale 0.5 becomes 0.5d) and an empty modifier list.
            Object snapshot = attributeSnapshotCtor.newInstance(
                    scaleAttributeHolder, (double) scale, java.util.List.of());

            // Construct packet via Unsafe
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            // theUnsafe is read through reflection because Unsafe exposes no public way to get it.
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);
            // allocateInstance skips every constructor, so all fields start at 0 or null until set
            // below.
            Object packet = unsafe.allocateInstance(updateAttributesPacketClass);

            // First int field holds the entity id
            Field entityIdField = null;
            // The first int-typed field in getDeclaredFields order is taken as the entity id; if
            // none exists the id stays 0.
            for (Field f : updateAttributesPacketClass.getDeclaredFields()) {
                if (f.getType() == int.class) { entityIdField = f; break; }
            }
            if (entityIdField != null) {
                entityIdField.setAccessible(true);
                entityIdField.setInt(packet, entityId);
            }

            // Attributes list field (List<AttributeSnapshot>)
            Field attrsField = null;
            // Likewise the first List-typed field receives the one-element snapshot list; List.of
            // gives an immutable list.
            for (Field f : updateAttributesPacketClass.getDeclaredFields()) {
                if (java.util.List.class.isAssignableFrom(f.getType())) {
                    attrsField = f; break;
                }
            }
            if (attrsField != null) {
                attrsField.setAccessible(true);
                attrsField.set(packet, java.util.List.of(snapshot));
            }

            return packet;
        } catch (Throwable e) {
            // Non-fatal
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] buildScaleAttributePacket failed (non-fatal): " + e.getMessage());
            }
            return null;
        }
    }

    /** Lazy reflection init for the scale attribute. */
    private synchronized void initScaleReflection() {
        // Re-checked inside the synchronized method so two threads that both saw null do not
        // initialise twice.
        if (scaleAttributeHolder != null) return;
        try {
            // A missing packet class or SCALE field lands in the first catch and is logged at info
            // level as unavailable.
            updateAttributesPacketClass =
                    Class.forName("net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket");

            Class<?> attributesClass = Class.forName("net.minecraft.world.entity.ai.attributes.Attributes");
            Field scaleField = attributesClass.getDeclaredField("SCALE");
            scaleField.setAccessible(true);
            scaleAttributeHolder = scaleField.get(null);

            // AttributeSnapshot is an inner class of the packet
            for (Class<?> inner : updateAttributesPacketClass.getDeclaredClasses()) {
                // AttributeSnapshot is matched by simple name among the packet's declared member
                // classes.
                if (inner.getSimpleName().equals("AttributeSnapshot")) {
                    attributeSnapshotClass = inner;
                    break;
                }
            }
            // The holder is cleared on each failure path so buildScaleAttributePacket sees init as
            // not done.
            if (attributeSnapshotClass == null) {
                plugin.getLogger().warning("[NMS] Scale init: no AttributeSnapshot inner class found");
                scaleAttributeHolder = null;
                return;
            }

            // Accepts a three-argument constructor whose second parameter is double and third a
            // Collection type; the first parameter type is not checked.
            for (Constructor<?> ctor : attributeSnapshotClass.getDeclaredConstructors()) {
                Class<?>[] params = ctor.getParameterTypes();
                if (params.length == 3 && params[1] == double.class
                        && java.util.Collection.class.isAssignableFrom(params[2])) {
                    ctor.setAccessible(true);
                    attributeSnapshotCtor = ctor;
                    break;
                }
            }
            if (attributeSnapshotCtor == null) {
                plugin.getLogger().warning("[NMS] Scale init: no AttributeSnapshot constructor found");
                scaleAttributeHolder = null;
                return;
            }

            // Reaching this line means the holder, packet class, snapshot class and constructor
            // are all set.
            plugin.getLogger().info("[NMS] Scale attribute reflection initialised (generic.scale available)");
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            // This server version doesn't have generic.scale — disable
            plugin.getLogger().info("[NMS] Scale attribute not available on this MC version: " + e.getMessage());
            // Clearing here undoes the holder assignment that happened before the failing step.
            scaleAttributeHolder = null;
        } catch (Throwable t) {
            plugin.getLogger().warning("[NMS] Scale init failed: " + t.getClass().getSimpleName()
                    + ": " + t.getMessage() + " — Nova size scaling will not render");
            scaleAttributeHolder = null;
        }
    }

    /**
     * Sets a fake entity's pose to sleeping at a bed position, or back to standing, for one
     * observer; the bed coordinates are ignored when sleeping is false.
     */
    @Override
    public void setPoseSleeping(Player observer, int entityId, boolean sleeping,
                                int bedX, int bedY, int bedZ) {
        try {
            Object conn = getConnection(observer);
            if (conn == null) return;

            Object packet = buildPoseSleepingPacket(entityId, sleeping, bedX, bedY, bedZ);
            if (packet != null) {
                sendPacketHandle.invoke(conn, packet);
            }
        } catch (Throwable t) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] setPoseSleeping error: " + t.getMessage());
            }
        }
    }

    /**
     * Accessor ids start at -1 so buildPoseSleepingPacket can tell they were never read; the
     * constructors below stay null until initPoseReflection reaches them.
     */
    private volatile int                   poseAccessorId = -1;
    private volatile int                   sleepingPosAccessorId = -1;
    private volatile Constructor<?>        blockPosIntCtor;
    private volatile Class<?>              dataValueClassCached;
    private volatile Constructor<?>        dataValueRecordCtor;
    private volatile Constructor<?>        setEntityDataPacketListCtor;

    /**
     * Sends the pose and the optional sleeping position together in one entity-data packet, so the
     * observer gets both values in the same update.
     */
    private Object buildPoseSleepingPacket(int entityId, boolean sleeping,
                                           int bedX, int bedY, int bedZ) {
        try {
            // Init is retried only while poseSerializer is null; it is assigned first in init, so
            // a later failure there is not retried and the null checks below keep returning null.
            if (poseSerializer == null) initPoseReflection();
            // dataValueRecordCtor is not checked here because makeDataValue has a fallback when it
            // is null.
            if (poseSerializer == null || optionalBlockPosSerializer == null
                    || poseStanding == null || poseSleeping == null
                    || poseAccessorId < 0 || sleepingPosAccessorId < 0
                    || blockPosIntCtor == null || dataValueClassCached == null
                    || setEntityDataPacketListCtor == null) {
                return null;
            }

            // The pose constant is chosen directly from the sleeping flag.
            Object poseValue = sleeping ? poseSleeping : poseStanding;

            // BlockPos value (only meaningful when sleeping)
            Object sleepingPosValue;
            // With sleeping true and bed (10, 64, -3) the value is Optional.of(BlockPos(10, 64,
            // -3)); when standing it is Optional.empty(), which clears the sleeping position.
            if (sleeping) {
                Object bp = blockPosIntCtor.newInstance(bedX, bedY, bedZ);
                sleepingPosValue = Optional.of(bp);
            } else {
                sleepingPosValue = Optional.empty();
            }

            // SynchedEntityData.DataValue objects, one per field we want to set.
            Object poseDv = makeDataValue(poseAccessorId, poseSerializer, poseValue);
            // Each value pairs an accessor id and serializer with its value; either one failing to
            // build aborts the packet.
            Object sleepDv = makeDataValue(sleepingPosAccessorId, optionalBlockPosSerializer, sleepingPosValue);
            if (poseDv == null || sleepDv == null) return null;

            // ClientboundSetEntityDataPacket(int id, List<DataValue<?>> packedItems)
            java.util.List<Object> values = new ArrayList<>(2);
            // Pose first, then sleeping position, in a mutable list handed to the packet
            // constructor.
            values.add(poseDv);
            values.add(sleepDv);
            // The packet is built through the cached (int, List) constructor.
            return setEntityDataPacketListCtor.newInstance(entityId, values);
        } catch (Throwable e) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] buildPoseSleepingPacket failed (non-fatal): " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Resolves every class, field and constructor the sleeping-pose packet needs and logs the two
     * accessor ids on success; any failure leaves the remaining fields unset.
     */
    private synchronized void initPoseReflection() {
        if (poseSerializer != null) return;
        // A single catch covers all steps, so whichever lookup fails first stops the rest.
        try {
            // EntityDataSerializers.POSE / OPTIONAL_BLOCK_POS
            Class<?> serializersClass = Class.forName("net.minecraft.network.syncher.EntityDataSerializers");
            // Serializers are read with get(null) without setAccessible.
            poseSerializer              = serializersClass.getDeclaredField("POSE").get(null);
            optionalBlockPosSerializer  = serializersClass.getDeclaredField("OPTIONAL_BLOCK_POS").get(null);

            // Pose enum values
            Class<?> poseClass = Class.forName("net.minecraft.world.entity.Pose");
            // Pose constants are read as static fields rather than through Enum.valueOf.
            poseStanding = poseClass.getDeclaredField("STANDING").get(null);
            poseSleeping = poseClass.getDeclaredField("SLEEPING").get(null);

            // Entity.DATA_POSE accessor id
            Class<?> entityClazz = Class.forName("net.minecraft.world.entity.Entity");
            // The private accessor fields need setAccessible before their static value can be
            // read.
            Field dataPoseField = entityClazz.getDeclaredField("DATA_POSE");
            dataPoseField.setAccessible(true);
            Object dataPoseAccessor = dataPoseField.get(null);
            // Only the numeric id is kept; makeDataValue builds the data values from that id and a
            // serializer.
            poseAccessorId = accessorId(dataPoseAccessor);

            // LivingEntity.SLEEPING_POS_ID accessor
            Class<?> livingClazz = Class.forName("net.minecraft.world.entity.LivingEntity");
            Field sleepPosField = livingClazz.getDeclaredField("SLEEPING_POS_ID");
            sleepPosField.setAccessible(true);
            Object sleepPosAccessor = sleepPosField.get(null);
            sleepingPosAccessorId = accessorId(sleepPosAccessor);

            // BlockPos (int, int, int) constructor
            Class<?> blockPosClass = Class.forName("net.minecraft.core.BlockPos");
            // Used to build the bed position from three ints.
            blockPosIntCtor = blockPosClass.getDeclaredConstructor(int.class, int.class, int.class);
            blockPosIntCtor.setAccessible(true);

            // DataValue ctor: (int id, EntityDataSerializer<?> serializer, Object value)
            dataValueClassCached = Class.forName("net.minecraft.network.syncher.SynchedEntityData$DataValue");
            // The serializer interface class is needed to name the DataValue constructor's
            // parameter types exactly.
            Class<?> serializerClass = Class.forName("net.minecraft.network.syncher.EntityDataSerializer");
            // A missing three-argument constructor is not fatal: the field is left null and
            // makeDataValue falls back to the static create method.
            try {
                dataValueRecordCtor = dataValueClassCached.getDeclaredConstructor(int.class, serializerClass, Object.class);
                dataValueRecordCtor.setAccessible(true);
            } catch (NoSuchMethodException ignored) {
                dataValueRecordCtor = null;
            }

            // ClientboundSetEntityDataPacket(int, List<DataValue<?>>) ctor
            setEntityDataPacketListCtor = setEntityDataPacketClass.getDeclaredConstructor(int.class, java.util.List.class);
            // Cached so the packet constructor is not looked up again on every pose update.
            setEntityDataPacketListCtor.setAccessible(true);

            plugin.getLogger().info("[NMS] Sleep-pose reflection initialised (poseId=" + poseAccessorId
                    + ", sleepPosId=" + sleepingPosAccessorId + ")");
        } catch (Throwable t) {
            plugin.getLogger().warning("[NMS] Sleep-pose init failed: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage()
                    + " — packet-ghost sleeping pose will not render");
        }
    }

    /**
     * Reads an accessor's numeric id: first through a public id() method, and only if that method
     * does not exist, through a declared field named id.
     */
    private static int accessorId(Object accessor) throws Exception {
        try {
            // getMethod finds only public methods, which covers an id() accessor method.
            Method idMethod = accessor.getClass().getMethod("id");
            Object v = idMethod.invoke(accessor);
            return (Integer) v;
        } catch (NoSuchMethodException e) {
            // Any other reflection error from the first attempt is not caught and propagates to
            // the caller.
            Field f = accessor.getClass().getDeclaredField("id");
            f.setAccessible(true);
            return f.getInt(accessor);
        }
    }

    /**
     * Builds one synched-data value: directly through the cached record constructor when it
     * exists, otherwise by creating an accessor from id and serializer and passing it to a static
     * two-argument create method. Returns null if no such method is found.
     */
    private Object makeDataValue(int id, Object serializer, Object value) throws Exception {
        // The fast path is taken whenever initPoseReflection found the record constructor.
        if (dataValueRecordCtor != null) {
            return dataValueRecordCtor.newInstance(id, serializer, value);
        }
        // Fallback: use SynchedEntityData.DataValue.create(EntityDataAccessor<T>, T value)
        // Need to construct an accessor first.
        Class<?> serializerClass = Class.forName("net.minecraft.network.syncher.EntityDataSerializer");
        // The fallback resolves classes and constructors again on each call because none of it is
        // cached.
        Class<?> accessorClass   = Class.forName("net.minecraft.network.syncher.EntityDataAccessor");
        Constructor<?> accCtor = accessorClass.getDeclaredConstructor(int.class, serializerClass);
        accCtor.setAccessible(true);
        // A fresh accessor with the same id and serializer stands in for the entity's static
        // accessor.
        Object accessor = accCtor.newInstance(id, serializer);
        // The first static method named create with two parameters is used, in getDeclaredMethods
        // order.
        for (Method m : dataValueClassCached.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && "create".equals(m.getName())
                    && m.getParameterCount() == 2) {
                m.setAccessible(true);
                return m.invoke(null, accessor, value);
            }
        }
        return null;
    }

    /**
     * Seats passenger entities on a vehicle for one observer; the passenger list is sent whole as
     * given.
     */
    @Override
    public void setPassengers(Player observer, int vehicleEntityId, int[] passengerEntityIds) {
        try {
            Object conn = getConnection(observer);
            if (conn == null) return;

            Object packet = buildSetPassengersPacket(vehicleEntityId, passengerEntityIds);
            if (packet != null) {
                sendPacketHandle.invoke(conn, packet);
            }
        } catch (Throwable t) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] setPassengers error: " + t.getMessage());
            }
        }
    }

    // Unsafe-based construction for ClientboundSetPassengersPacket: allocate
    // the packet and populate the raw id fields directly.
    private volatile Object  setPassengersUnsafe;
    /**
     * Resolved by initSetPassengersUnsafe; all three must be set before a packet is built.
     */
    private volatile Field   setPassengersVehicleField;
    private volatile Field   setPassengersPassengersField;

    /**
     * Allocates the passengers packet without running a constructor and writes its vehicle and
     * passengers fields directly.
     */
    private Object buildSetPassengersPacket(int vehicleEntityId, int[] passengerEntityIds) {
        try {
            // Init is retried only while the Unsafe reference is null; it is set first, so a
            // failing field lookup is not retried.
            if (setPassengersUnsafe == null) initSetPassengersUnsafe();
            if (setPassengersUnsafe == null || setPassengersVehicleField == null
                    || setPassengersPassengersField == null) {
                return null;
            }

            // allocateInstance is called reflectively on the stored object because the field is
            // typed Object.
            Object packet = setPassengersUnsafe.getClass().getMethod("allocateInstance", Class.class)
                    .invoke(setPassengersUnsafe, setPassengersPacketClass);

            setPassengersVehicleField.setInt(packet, vehicleEntityId);
            // A null array becomes an empty one, so the packet never carries a null passenger
            // list.
            setPassengersPassengersField.set(packet, passengerEntityIds != null ? passengerEntityIds : new int[0]);
            return packet;
        } catch (Throwable e) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] buildSetPassengersPacket failed (non-fatal): " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Fetches Unsafe and the packet's vehicle and passengers fields by name; on failure the fields
     * stay null and builds return null.
     */
    private synchronized void initSetPassengersUnsafe() {
        if (setPassengersUnsafe != null) return;
        try {
            // Unsafe is found by name here and stored as a plain Object, unlike the scale and
            // player-info builders.
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            setPassengersUnsafe = theUnsafe.get(null);

            // The fields are looked up by exact name, so a different field name makes init fail
            // with NoSuchFieldException.
            Field vField = setPassengersPacketClass.getDeclaredField("vehicle");
            Field pField = setPassengersPacketClass.getDeclaredField("passengers");
            vField.setAccessible(true);
            pField.setAccessible(true);
            setPassengersVehicleField    = vField;
            setPassengersPassengersField = pField;
            plugin.getLogger().info("[NMS] SetPassengers Unsafe construction path initialised");
        } catch (Throwable t) {
            plugin.getLogger().warning("[NMS] SetPassengers init failed: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage()
                    + " — ghost boat/minecart mount will not render");
        }
    }

    /**
     * Builds an entity-data packet that sets the shared flag byte; all classes and constructors
     * are looked up again on each call.
     */
    private Object buildSharedFlagsPacket(int entityId, byte flags) {
        try {
            // SynchedEntityData.DataValue<Byte>(int id, EntityDataSerializer<Byte> serializer, Byte value)
            Class<?> dataValueClass = Class.forName("net.minecraft.network.syncher.SynchedEntityData$DataValue");
            Class<?> serializerClass = Class.forName("net.minecraft.network.syncher.EntityDataSerializer");
            Class<?> serializersClass = Class.forName("net.minecraft.network.syncher.EntityDataSerializers");

            // BYTE is the serializer for the single flag value.
            Object byteSerializer = serializersClass.getDeclaredField("BYTE").get(null);
            // The flags are written under accessor id 0.
            int sharedFlagsAccessorId = 0; // shared flags accessor id

            // Construct DataValue via its record constructor (id, serializer, value)
            Object boxedFlags = flags; // autobox byte → Byte

            Object dataValue = null;
            // The record constructor is tried first; only its absence (NoSuchMethodException)
            // switches to the accessor-plus-create path.
            try {
                Constructor<?> dvCtor = dataValueClass.getDeclaredConstructor(int.class, serializerClass, Object.class);
                dvCtor.setAccessible(true);
                dataValue = dvCtor.newInstance(sharedFlagsAccessorId, byteSerializer, boxedFlags);
            } catch (NoSuchMethodException recordCtorMissing) {
                // Fallback: try DataValue.create(EntityDataAccessor, value) static method
                Class<?> accessorClass = Class.forName("net.minecraft.network.syncher.EntityDataAccessor");
                Constructor<?> accCtor = accessorClass.getDeclaredConstructor(int.class, serializerClass);
                accCtor.setAccessible(true);
                Object accessor = accCtor.newInstance(sharedFlagsAccessorId, byteSerializer);
                for (Method m : dataValueClass.getDeclaredMethods()) {
                    if (Modifier.isStatic(m.getModifiers()) && "create".equals(m.getName())
                            && m.getParameterCount() == 2) {
                        m.setAccessible(true);
                        dataValue = m.invoke(null, accessor, boxedFlags);
                        break;
                    }
                }
            }
            // Null when the fallback found no two-argument static create method.
            if (dataValue == null) return null;

            // ClientboundSetEntityDataPacket(int id, List<DataValue<?>>)
            Constructor<?> pktCtor =
                    setEntityDataPacketClass.getDeclaredConstructor(int.class, java.util.List.class);
            pktCtor.setAccessible(true);
            // One-element immutable list holding the flag value.
            return pktCtor.newInstance(entityId, java.util.List.of(dataValue));
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] buildSharedFlagsPacket failed (non-fatal): " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Sends the listed equipment slots for one observer; entries with slot numbers outside 0-5 are
     * dropped by the builder.
     */
    @Override
    public void setEquipment(Player observer, int entityId, List<EquipmentEntry> equipment) {
        try {
            Object conn = getConnection(observer);
            if (conn == null) return;

            Object equipPacket = buildEquipmentPacket(entityId, equipment);
            if (equipPacket != null) {
                sendPacketHandle.invoke(conn, equipPacket);
            }
        } catch (Throwable t) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] setEquipment error: " + t.getMessage());
            }
        }
    }

    /**
     * Changes the tab-list display name shown for the given UUID for one observer, leaving the
     * other entry fields out of the packet's actions.
     */
    @Override
    public void updateDisplayName(Player observer, UUID uuid, String displayName) {
        try {
            Object conn = getConnection(observer);
            if (conn == null) return;

            // Send PlayerInfoUpdatePacket with UPDATE_DISPLAY_NAME action
            Object updatePacket = buildPlayerInfoUpdateDisplayNamePacket(uuid, displayName);
            if (updatePacket != null) {
                sendPacketHandle.invoke(conn, updatePacket);
            }
        } catch (Throwable t) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] updateDisplayName error: " + t.getMessage());
            }
        }
    }

    /**
     * Removes a fake entity and then its tab-list entry for one observer; each packet is sent
     * independently if built.
     */
    @Override
    public void destroyEntity(Player observer, int entityId, UUID uuid) {
        try {
            Object conn = getConnection(observer);
            if (conn == null) return;

            // ── Remove entity ────────────────────────────────────────────
            Object removeEntitiesPacket = buildRemoveEntitiesPacket(entityId);
            // A failed entity-removal packet does not stop the tab-entry removal below.
            if (removeEntitiesPacket != null) {
                sendPacketHandle.invoke(conn, removeEntitiesPacket);
            }

            // ── Remove tab entry ─────────────────────────────────────────
            Object removeInfoPacket = buildPlayerInfoRemovePacket(uuid);
            if (removeInfoPacket != null) {
                sendPacketHandle.invoke(conn, removeInfoPacket);
            }
        } catch (Throwable t) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] destroyEntity error: " + t.getMessage());
            }
        }
    }

    /**
     * Fixed label reported for this adapter.
     */
    @Override
    public String getAdapterName() {
        return "1.21.1-NMS";
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Private packet builder methods
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Build ClientboundPlayerInfoUpdatePacket with ADD_PLAYER + UPDATE_LISTED
     * + UPDATE_GAME_MODE actions.
     */
    private Object buildPlayerInfoAddPacket(UUID uuid, GameProfile profile, String ownerName, boolean listed) {
        // The action set is built fresh on each call, so the caller's packet owns it.
        try {
            // EnumSet.of(ADD_PLAYER, UPDATE_LISTED, UPDATE_GAME_MODE)
            EnumSet actions = EnumSet.of((Enum) actionAddPlayer, (Enum) actionUpdateListed, (Enum) actionUpdateGameMode);

            // With ownerName "Alex" this gives "[Nova] Alex's", or null when no component factory
            // exists.
            Object displayNameComp = buildDisplayNameComponent("[Nova] " + ownerName + "'s");

            // Build the Entry inner class
            Class<?> entryClass = findInnerClass(playerInfoUpdatePacketClass, "Entry");
            // Without the Entry class no entry can be built, so nothing is returned.
            if (entryClass == null) {
                plugin.getLogger().warning("[NMS] PlayerInfoUpdatePacket.Entry inner class not found");
                return null;
            }

            Object entry = buildPlayerInfoEntry(entryClass, uuid, profile, listed,
                    0, gameModeSurvival, displayNameComp);
            // When every Entry constructor fails, each constructor's parameter list is logged
            // along with the resolved class names.
            if (entry == null) {
                // Diagnostic: log the entry class structure
                plugin.getLogger().warning("[NMS] Entry class: " + entryClass.getName());
                for (Constructor<?> c : entryClass.getDeclaredConstructors()) {
                    StringBuilder sb = new StringBuilder("[NMS]   ctor(");
                    for (Class<?> p : c.getParameterTypes()) sb.append(p.getSimpleName()).append(", ");
                    sb.append(")");
                    plugin.getLogger().warning(sb.toString());
                }
                plugin.getLogger().warning("[NMS] gameTypeClass=" + (gameTypeClass != null ? gameTypeClass.getName() : "null")
                        + " componentClass=" + (componentClass != null ? componentClass.getName() : "null")
                        + " gameModesurvival=" + gameModeSurvival);
                return null;
            }

            // Build the packet: try (EnumSet, Collection) → (EnumSet, List) → (EnumSet, Iterable) → any 2-param constructor
            List<Object> entries = java.util.List.of(entry);
            // Constructors are tried by exact declared parameter type, from Collection to List to
            // Iterable, stopping at the first that exists.
            Constructor<?> ctor = null;
            // getDeclaredConstructor matches exact types, so a constructor declared with List is
            // not found through the Collection lookup.
            for (Class<?> paramType : new Class[]{ java.util.Collection.class, java.util.List.class, Iterable.class }) {
                try {
                    ctor = playerInfoUpdatePacketClass.getDeclaredConstructor(EnumSet.class, paramType);
                    break;
                } catch (NoSuchMethodException ignored) {}
            }
            // As a last resort the first two-parameter constructor in getDeclaredConstructors
            // order is taken, whatever its parameter types.
            if (ctor == null) {
                for (Constructor<?> c : playerInfoUpdatePacketClass.getDeclaredConstructors()) {
                    if (c.getParameterCount() == 2) {
                        ctor = c;
                        plugin.getLogger().info("[NMS] Using fallback constructor: " + c.toGenericString());
                        break;
                    }
                }
            }
            // The one-entry immutable list fits any of the three tried parameter types.
            if (ctor != null) {
                ctor.setAccessible(true);
                return ctor.newInstance(actions, entries);
            }
            plugin.getLogger().warning("[NMS] No suitable PlayerInfoUpdatePacket constructor found");
            return null;
        } catch (InvocationTargetException ite) {
            // Constructor rejected the entry — fall back to Unsafe allocation
            plugin.getLogger().info("[NMS] Constructor expects ServerPlayer, using Unsafe fallback");
            // Only InvocationTargetException, thrown when a constructor ran and failed, leads
            // here; the entry is rebuilt from scratch and placed in an Unsafe-allocated packet.
            try {
                EnumSet fallbackActions = EnumSet.of((Enum) actionAddPlayer, (Enum) actionUpdateListed, (Enum) actionUpdateGameMode);
                Object fallbackDisplayName = buildDisplayNameComponent("[Nova] " + ownerName + "'s");
                Class<?> fallbackEntryClass = findInnerClass(playerInfoUpdatePacketClass, "Entry");
                Object fallbackEntry = buildPlayerInfoEntry(fallbackEntryClass, uuid, profile, listed,
                        0, gameModeSurvival, fallbackDisplayName);
                if (fallbackEntry == null) return null;
                // Uses the same Unsafe path as Approach B in spawnFakePlayer.
                return buildPlayerInfoViaUnsafe(fallbackActions, fallbackEntry, uuid);
            } catch (Exception fallbackErr) {
                plugin.getLogger().warning("[NMS] Unsafe fallback failed: " + fallbackErr.getMessage());
                return null;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[NMS] buildPlayerInfoAddPacket failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Build ClientboundPlayerInfoUpdatePacket with UPDATE_DISPLAY_NAME action only.
     */
    private Object buildPlayerInfoUpdateDisplayNamePacket(UUID uuid, String displayName) {
        // The single UPDATE_DISPLAY_NAME action limits the packet to the display-name field of the
        // entry.
        try {
            EnumSet actions = EnumSet.of((Enum) actionUpdateDisplayName);
            Object displayNameComp = buildDisplayNameComponent(displayName);

            Class<?> entryClass = findInnerClass(playerInfoUpdatePacketClass, "Entry");
            if (entryClass == null) return null;

            // The profile and game mode are passed as null and listed as false.
            Object entry = buildPlayerInfoEntry(entryClass, uuid, null, false,
                    0, null, displayNameComp);
            if (entry == null) return null;

            // Only the (EnumSet, Iterable) constructor is tried; if it is not declared the method
            // returns null.
            Constructor<?> ctor = playerInfoUpdatePacketClass.getDeclaredConstructor(
                    EnumSet.class, Iterable.class);
            ctor.setAccessible(true);
            return ctor.newInstance(actions, java.util.List.of(entry));
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] buildPlayerInfoUpdateDisplayNamePacket failed: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Build ClientboundPlayerInfoRemovePacket to remove a tab entry.
     */
    private Object buildPlayerInfoRemovePacket(UUID uuid) {
        // The remove packet takes a list of UUIDs; one UUID is sent here.
        try {
            Constructor<?> ctor = playerInfoRemovePacketClass
                    .getDeclaredConstructor(List.class);
            ctor.setAccessible(true);
            return ctor.newInstance(java.util.List.of(uuid));
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] buildPlayerInfoRemovePacket failed: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Build ClientboundAddEntityPacket for a player entity.
     * Tries two constructor signatures for version compatibility.
     */
    private Object buildAddEntityPacket(int entityId, UUID uuid, Location loc,
                                        float yaw, float pitch, float headYaw) {
        // Spawns a player-type entity with zero velocity and object data 0 at the location's
        // coordinates.
        try {
            // Zero velocity = Vec3.ZERO
            Class<?> vec3Class = Class.forName("net.minecraft.world.phys.Vec3");
            // Vec3.ZERO gives the zero velocity without building a new vector.
            Object zeroVec = vec3Class.getDeclaredField("ZERO").get(null);

            // Try 11-param constructor: (int entityId, UUID, double, double, double,
            //   float pitch, float yaw, EntityType, int data, Vec3 speed, double headYaw)
            Constructor<?> ctor;
            // The constructor whose last parameter is double is tried first; if it is not declared
            // the float variant is looked up, and a miss there throws NoSuchMethodException into
            // the catch.
            try {
                ctor = addEntityPacketClass.getDeclaredConstructor(
                        int.class, UUID.class,
                        double.class, double.class, double.class,
                        float.class, float.class,
                        entityTypeClass, int.class,
                        vec3Class, double.class
                );
            } catch (NoSuchMethodException e) {
                // Fallback variant: same but (Vec3, float) instead of (Vec3, double)
                ctor = addEntityPacketClass.getDeclaredConstructor(
                        int.class, UUID.class,
                        double.class, double.class, double.class,
                        float.class, float.class,
                        entityTypeClass, int.class,
                        vec3Class, float.class
                );
            }
            ctor.setAccessible(true);

            // Pitch comes before yaw, matching the constructor order above, and the last argument
            // is passed as a double.
            return ctor.newInstance(
                    entityId, uuid,
                    loc.getX(), loc.getY(), loc.getZ(),
                    pitch, yaw,
                    entityTypePlayer,
                    0,
                    zeroVec,
                    (double) headYaw
            );
        } catch (Exception e) {
            plugin.getLogger().warning("[NMS] buildAddEntityPacket failed: " + e.getMessage());
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] " + e.toString());
            }
            return null;
        }
    }

    /**
     * Resolve an NMS {@code EntityType} instance for a given entity-type key.
     * Accepts a namespaced "minecraft:zombie" or bare "zombie" key.
     */
    private Object resolveNmsEntityType(String typeKey) {
        // Null or empty keys return null before any reflection.
        if (typeKey == null || typeKey.isEmpty()) return null;
        try {
            // EntityType.byString is called with the bare key.
            Method byString = entityTypeClass.getMethod("byString", String.class);
            // Strip a leading "minecraft:" namespace
            String bare = typeKey.startsWith("minecraft:") ? typeKey.substring(10) : typeKey;
            // "minecraft:zombie" becomes "zombie" by dropping its first 10 characters; a key in
            // another namespace such as "foo:bar" is passed on unchanged.
            Object opt = byString.invoke(null, bare);
            if (opt == null) return null;
            // Optional present?
            Method isPresent = opt.getClass().getMethod("isPresent");
            // The Optional is read through reflection; an empty one returns null.
            if (!(Boolean) isPresent.invoke(opt)) return null;
            Method get = opt.getClass().getMethod("get");
            return get.invoke(opt);
        } catch (Throwable t) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] resolveNmsEntityType failed for " + typeKey + ": " + t.getMessage());
            }
            return null;
        }
    }

    /**
     * Build ClientboundAddEntityPacket for a generic non-player mob.
     * Same two-constructor-variant fallback as buildAddEntityPacket().
     */
    private Object buildAddMobEntityPacket(int entityId, UUID uuid, Object nmsEntityType,
                                           Location loc, float yaw, float pitch) {
        // Same constructor probing as buildAddEntityPacket, but the entity type is passed in by
        // the caller.
        try {
            Class<?> vec3Class = Class.forName("net.minecraft.world.phys.Vec3");
            Object zeroVec = vec3Class.getDeclaredField("ZERO").get(null);

            Constructor<?> ctor;
            try {
                ctor = addEntityPacketClass.getDeclaredConstructor(
                        int.class, UUID.class,
                        double.class, double.class, double.class,
                        float.class, float.class,
                        entityTypeClass, int.class,
                        vec3Class, double.class
                );
            } catch (NoSuchMethodException e) {
                ctor = addEntityPacketClass.getDeclaredConstructor(
                        int.class, UUID.class,
                        double.class, double.class, double.class,
                        float.class, float.class,
                        entityTypeClass, int.class,
                        vec3Class, float.class
                );
            }
            ctor.setAccessible(true);
            // Body yaw is also passed as the final head-rotation argument, so the mob's head faces
            // the same way as its body.
            return ctor.newInstance(
                    entityId, uuid,
                    loc.getX(), loc.getY(), loc.getZ(),
                    pitch, yaw,
                    nmsEntityType,
                    0,
                    zeroVec,
                    (double) yaw
            );
        } catch (Exception e) {
            plugin.getLogger().warning("[NMS] buildAddMobEntityPacket failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Spawns a non-player fake entity for one observer and reports success; true only when the add
     * packet was actually sent.
     */
    @Override
    public boolean spawnFakeMob(Player observer, int entityId, UUID uuid,
                                String typeKey, Location loc, float yaw, float pitch) {
        try {
            Object conn = getConnection(observer);
            if (conn == null) return false;

            // An unknown or empty type key returns false without sending anything.
            Object nmsType = resolveNmsEntityType(typeKey);
            if (nmsType == null) return false;

            Object addPacket = buildAddMobEntityPacket(entityId, uuid, nmsType, loc, yaw, pitch);
            if (addPacket == null) return false;
            sendPacketHandle.invoke(conn, addPacket);
            // Only reached after sendPacketHandle returned without throwing.
            return true;
        } catch (Throwable t) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] spawnFakeMob failed for " + typeKey + ": " + t.getMessage());
            }
            return false;
        }
    }

    /**
     * Build ClientboundSetEntityDataPacket that sets the ghost player's entity
     * to show all skin layers (DATA_PLAYER_MODE_CUSTOMISATION flags = 0x7F =
     * cape + jacket + left sleeve + right sleeve + left pants + right pants + hat).
     */
    private Object buildPlayerMetadataPacket(int entityId) {
        // Sets a single skin-layer byte on the new player entity, using an accessor id looked up
        // at runtime.
        try {
            Class<?> dataValueClass = Class.forName("net.minecraft.network.syncher.SynchedEntityData$DataValue");
            Class<?> serializerClass = Class.forName("net.minecraft.network.syncher.EntityDataSerializer");
            Class<?> serializersClass = Class.forName("net.minecraft.network.syncher.EntityDataSerializers");

            // Look up the skin-layer accessor id at runtime rather than hard-coding it.
            int modeCustId = 17; // default if the lookup fails
            // The Avatar field is tried first and the Player field second; the literal default
            // applies only when both lookups throw.
            try {
                // Avatar.DATA_PLAYER_MODE_CUSTOMISATION
                Class<?> avatarClass = Class.forName("net.minecraft.world.entity.Avatar");
                Field modeField = avatarClass.getDeclaredField("DATA_PLAYER_MODE_CUSTOMISATION");
                modeField.setAccessible(true);
                Object accessor = modeField.get(null);
                Method idMethod = accessor.getClass().getMethod("id");
                modeCustId = (Integer) idMethod.invoke(accessor);
            } catch (Throwable t) {
                // Fallback: Player.DATA_PLAYER_MODE_CUSTOMISATION_ID
                try {
                    Class<?> playerClass = Class.forName("net.minecraft.world.entity.player.Player");
                    Field modeField = playerClass.getDeclaredField("DATA_PLAYER_MODE_CUSTOMISATION_ID");
                    modeField.setAccessible(true);
                    Object accessor = modeField.get(null);
                    Method idMethod = accessor.getClass().getMethod("id");
                    modeCustId = (Integer) idMethod.invoke(accessor);
                } catch (Throwable ignored) { /* fall back to modeCustId=17 above */ }
            }

            // 0x7F = all 7 skin layers visible.
            Object serializer = serializersClass.getDeclaredField("BYTE").get(null);
            // Boxed as Byte, matching the BYTE serializer.
            Object value = (byte) 0x7F;

            // Only the record constructor is tried here; if it is missing the method returns null
            // with no create-method fallback.
            Constructor<?> dvCtor = dataValueClass.getDeclaredConstructor(int.class, serializerClass, Object.class);
            dvCtor.setAccessible(true);
            Object dataValue = dvCtor.newInstance(modeCustId, serializer, value);

            Constructor<?> pktCtor =
                    setEntityDataPacketClass.getDeclaredConstructor(int.class, java.util.List.class);
            pktCtor.setAccessible(true);
            return pktCtor.newInstance(entityId, java.util.List.of(dataValue));
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] buildPlayerMetadataPacket failed (non-fatal): " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Build ClientboundSetEquipmentPacket with all 6 slots set to empty.
     */
    private Object buildEmptyEquipmentPacket(int entityId) {
        // Sends every slot as empty so the fake player starts without held items or armor.
        try {
            List<Object> slots = new ArrayList<>();
            // Slots are added in hand-then-armor order from head down; a slot whose pair cannot be
            // built is left out.
            for (Object slot : new Object[]{
                    equipmentSlotMainhand, equipmentSlotOffhand,
                    equipmentSlotHead, equipmentSlotChest,
                    equipmentSlotLegs, equipmentSlotFeet}) {
                Object pair = buildPair(slot, nmsItemStackEmpty);
                if (pair != null) slots.add(pair);
            }
            // Null when no pair could be built.
            if (slots.isEmpty()) return null;

            Constructor<?> ctor =
                    setEquipmentPacketClass.getDeclaredConstructor(int.class, List.class);
            ctor.setAccessible(true);
            return ctor.newInstance(entityId, slots);
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] buildEmptyEquipmentPacket failed (non-fatal): " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Build ClientboundSetEquipmentPacket for the per-slot equipment. Slot
     * values are sync-packet ints (0-5) and must be translated to NMS slot
     * names via static lookup.
     */
    private Object buildEquipmentPacket(int entityId, List<EquipmentEntry> equipment) {
        // Translates each entry's slot number and Bukkit item into a (slot, item) pair and sends
        // all pairs in one packet.
        try {
            List<Object> slots = new ArrayList<>();

            // A null list throws here, which the catch turns into a null packet.
            for (EquipmentEntry entry : equipment) {
                Object nmsSlot = syncPacketSlotToNMS(entry.slot());
                if (nmsSlot == null) continue;

                Object nmsItem;
                ItemStack bukkit = entry.item();
                // Null items and AIR both map to the shared empty stack; other items are converted
                // with asNMSCopy.
                if (bukkit == null || bukkit.getType() == Material.AIR) {
                    nmsItem = nmsItemStackEmpty;
                } else {
                    // The handle is invoked with the Bukkit stack; its result is stored as a plain
                    // Object.
                    nmsItem = (Object) asNMSCopyHandle.invoke(bukkit);
                }

                Object pair = buildPair(nmsSlot, nmsItem);
                if (pair != null) slots.add(pair);
            }

            // An empty result, such as a list whose slots are all outside 0-5, sends nothing.
            if (slots.isEmpty()) return null;

            Constructor<?> ctor = setEquipmentPacketClass.getDeclaredConstructor(int.class, List.class);
            ctor.setAccessible(true);
            return ctor.newInstance(entityId, slots);
        } catch (Throwable t) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] buildEquipmentPacket failed: " + t.getMessage());
            }
            return null;
        }
    }

    /**
     * Build ClientboundAnimatePacket.
     */
    private Object buildAnimatePacket(int entityId, int animationType) {
        // The animate packet takes the entity id and animation id as two ints.
        try {
            Constructor<?> ctor = animatePacketClass.getDeclaredConstructor(int.class, int.class);
            ctor.setAccessible(true);
            return ctor.newInstance(entityId, animationType);
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] buildAnimatePacket failed: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Build ClientboundMoveEntityPacket$PosRot for relative movements.
     */
    private Object buildRelativeMovePacket(int entityId, double dx, double dy, double dz,
                                           float yaw, float pitch, boolean onGround) {
        // Deltas are in 1/4096 block units: dx = 0.5 becomes 2048 and dx = -1.25 becomes -5120.
        try {
            // Values are clamped to the short range before the cast, so dx = 9.0 (36864) is sent
            // as 32767 instead of wrapping to a negative number.
            short sdx = (short) Math.max(-32768, Math.min(32767, Math.round(dx * 4096.0)));
            short sdy = (short) Math.max(-32768, Math.min(32767, Math.round(dy * 4096.0)));
            short sdz = (short) Math.max(-32768, Math.min(32767, Math.round(dz * 4096.0)));
            // Angles go through encodeAngle, so 90° becomes byte 64.
            byte  byteYaw   = encodeAngle(yaw);
            byte  bytePitch = encodeAngle(pitch);

            // PosRot(int entityId, short dx, short dy, short dz, byte yRot, byte xRot, boolean onGround)
            Constructor<?> ctor = moveEntityPosRotClass.getDeclaredConstructor(
                    int.class, short.class, short.class, short.class,
                    byte.class, byte.class, boolean.class
            );
            ctor.setAccessible(true);
            return ctor.newInstance(entityId, sdx, sdy, sdz, byteYaw, bytePitch, onGround);
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] buildRelativeMovePacket failed: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Build the entity-position-sync packet for large movements. Tries three
     * constructor shapes in turn:
     *
     * - (int id, double x, double y, double z, float yaw, float pitch, boolean onGround)
     * - (int id, Vec3 pos, float yaw, float pitch, boolean onGround)
     * - (int id, PositionMoveRotation data, boolean onGround)
     */
    private Object buildTeleportPacket(int entityId, double x, double y, double z,
                                       float yaw, float pitch, boolean onGround) {
        // Three constructor shapes are tried; only a missing constructor (or missing class) moves
        // on to the next shape, while an exception thrown by a found constructor goes to the outer
        // catch and returns null.
        try {
            // Try direct (x, y, z, yaw, pitch, onGround) constructor first.
            Constructor<?> ctor;
            // The plain-coordinates shape needs no helper objects, so it is tried first.
            try {
                ctor = teleportPacketClass.getDeclaredConstructor(
                        int.class,
                        double.class, double.class, double.class,
                        float.class, float.class,
                        boolean.class
                );
                ctor.setAccessible(true);
                return ctor.newInstance(entityId, x, y, z, yaw, pitch, onGround);
            } catch (NoSuchMethodException ignored) {
                // fall through to Vec3 variant
            }
            // Vec3-based constructor: (int id, Vec3 pos, float yaw, float pitch, boolean onGround)
            try {
                // The Vec3 shape builds a new Vec3(x, y, z) for the position.
                Class<?> vec3Class = Class.forName("net.minecraft.world.phys.Vec3");
                ctor = teleportPacketClass.getDeclaredConstructor(
                        int.class, vec3Class, float.class, float.class, boolean.class);
                ctor.setAccessible(true);
                Object vec3 = vec3Class.getDeclaredConstructor(double.class, double.class, double.class)
                        .newInstance(x, y, z);
                return ctor.newInstance(entityId, vec3, yaw, pitch, onGround);
            } catch (NoSuchMethodException | ClassNotFoundException ignored) {
                // fall through to PositionMoveRotation variant
            }
            // PositionMoveRotation-based: (int entityId, PositionMoveRotation data, boolean onGround)
            // We pass the position, a zero delta and the requested yaw/pitch.
            try {
                // The PositionMoveRotation shape needs a position, a zero movement delta and the
                // angles, built through its four-argument constructor.
                Class<?> vec3Class = Class.forName("net.minecraft.world.phys.Vec3");
                Class<?> pmrClass  = Class.forName("net.minecraft.world.entity.PositionMoveRotation");
                ctor = teleportPacketClass.getDeclaredConstructor(int.class, pmrClass, boolean.class);
                ctor.setAccessible(true);

                Object posVec  = vec3Class.getDeclaredConstructor(double.class, double.class, double.class)
                        .newInstance(x, y, z);
                Object zeroVec = vec3Class.getDeclaredConstructor(double.class, double.class, double.class)
                        .newInstance(0.0, 0.0, 0.0);
                // 4-arg ctor (Vec3 pos, Vec3 delta, float yaw, float pitch)
                Constructor<?> pmrCtor = pmrClass.getDeclaredConstructor(vec3Class, vec3Class, float.class, float.class);
                pmrCtor.setAccessible(true);
                Object pmr = pmrCtor.newInstance(posVec, zeroVec, yaw, pitch);
                return ctor.newInstance(entityId, pmr, onGround);
            } catch (NoSuchMethodException | ClassNotFoundException ignored) {
                // fall through
            }
            // No usable constructor found — warn and give up for this call.
            plugin.getLogger().warning("[NMS] No usable teleport packet constructor found for "
                    + teleportPacketClass.getSimpleName()
                    + " — large movements will desync observers");
            // Reached only when all three shapes are missing; the warning is logged on every such
            // call regardless of the debug flag.
            return null;
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] buildTeleportPacket failed: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Build ClientboundRotateHeadPacket for head rotation only, via Unsafe
     * allocation and field writes (yaw encoded as NMS byte: floor(angle * 256 / 360)).
     */
    private Object buildHeadRotPacket(int entityId, float headYaw) {
        // Allocates the head-rotation packet with Unsafe and writes the entity id and encoded head
        // yaw into its fields.
        try {
            // Init is retried only while the Unsafe reference is null; it is assigned first, so
            // field lookup failures leave the fields null and this returns null.
            if (headRotUnsafe == null) initHeadRotUnsafe();
            if (headRotUnsafe == null || headRotEntityIdField == null || headRotHeadYawField == null) {
                return null;
            }
            // allocateInstance is invoked reflectively because the Unsafe object is stored as
            // Object.
            Object packet = headRotUnsafe.getClass().getMethod("allocateInstance", Class.class)
                    .invoke(headRotUnsafe, rotateHeadPacketClass);
            headRotEntityIdField.setInt(packet, entityId);
            // A head yaw of 180° is written as the byte value -128 (128 wrapped into the byte
            // range).
            headRotHeadYawField.setByte(packet, encodeAngle(headYaw));
            return packet;
        } catch (Throwable t) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] buildHeadRotPacket failed (non-fatal): " + t.getMessage());
            }
            return null;
        }
    }

    /**
     * Set by initHeadRotUnsafe; all three are needed before a head-rotation packet can be built.
     */
    private volatile Object headRotUnsafe;
    private volatile Field  headRotEntityIdField;
    private volatile Field  headRotHeadYawField;

    /**
     * Resolves Unsafe and the packet's "entityId" and "yHeadRot" fields by exact name; on failure
     * the fields stay null.
     */
    private synchronized void initHeadRotUnsafe() {
        if (headRotUnsafe != null) return;
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            headRotUnsafe = theUnsafe.get(null);

            // A different field name makes this throw NoSuchFieldException, which is caught and
            // logged below.
            Field idField  = rotateHeadPacketClass.getDeclaredField("entityId");
            Field rotField = rotateHeadPacketClass.getDeclaredField("yHeadRot");
            idField.setAccessible(true);
            rotField.setAccessible(true);

            headRotEntityIdField = idField;
            headRotHeadYawField  = rotField;
            plugin.getLogger().info("[NMS] HeadRot Unsafe construction path initialised");
        } catch (Throwable t) {
            plugin.getLogger().warning("[NMS] HeadRot init failed: " + t.getClass().getSimpleName()
                    + ": " + t.getMessage() + " — ghost head yaw will not sync");
        }
    }

    /**
     * Build ClientboundRemoveEntitiesPacket via its int[] constructor.
     */
    private Object buildRemoveEntitiesPacket(int entityId) {
        // The packet is built for one entity id only.
        try {
            // Constructor takes int[]
            Constructor<?> ctor = removeEntitiesPacketClass.getDeclaredConstructor(int[].class);
            ctor.setAccessible(true);
            // The int array is wrapped in an Object[] so newInstance receives it as the single
            // constructor argument.
            return ctor.newInstance(new Object[]{ new int[]{ entityId } });
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[NMS] buildRemoveEntitiesPacket failed: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Create a real ServerPlayer instance for the given profile in the
     * server's first world, not listed in the player list.
     */
    private Object createFakeServerPlayer(GameProfile profile, Player observer) {
        // Builds a ServerPlayer bound to the first loaded world with default client settings; it
        // is not added to the world or player list here.
        try {
            // Get the CraftServer → MinecraftServer → ServerLevel chain
            Object craftServer = plugin.getServer();
            Method getServerMethod = craftServer.getClass().getMethod("getServer");
            Object minecraftServer = getServerMethod.invoke(craftServer);
            // get(0) throws IndexOutOfBoundsException when no world is loaded, which the catch
            // turns into null.
            Object craftWorld = plugin.getServer().getWorlds().get(0);
            Method getHandleMethod = craftWorld.getClass().getMethod("getHandle");
            Object serverLevel = getHandleMethod.invoke(craftWorld);

            // Default ClientInformation
            Class<?> clientInfoClass = Class.forName("net.minecraft.server.level.ClientInformation");
            // createDefault supplies the client settings a ServerPlayer needs at construction.
            Method createDefault = clientInfoClass.getMethod("createDefault");
            Object clientInfo = createDefault.invoke(null);

            // Create ServerPlayer instance
            Class<?> serverPlayerClass = Class.forName("net.minecraft.server.level.ServerPlayer");
            Class<?> minecraftServerClass = Class.forName("net.minecraft.server.MinecraftServer");
            Class<?> serverLevelClass = Class.forName("net.minecraft.server.level.ServerLevel");

            // The constructor is matched by exact parameter types (server, level, profile, client
            // info); any other signature throws NoSuchMethodException.
            Constructor<?> ctor = serverPlayerClass.getDeclaredConstructor(
                    minecraftServerClass, serverLevelClass, GameProfile.class, clientInfoClass);
            ctor.setAccessible(true);
            // The profile passed in becomes the fake player's identity, so the info packet carries
            // its UUID and name.
            Object fakePlayer = ctor.newInstance(minecraftServer, serverLevel, profile, clientInfo);

            // Keep the fake player out of the player list
            try {
                // setListedInPlayerList is optional; any failure is ignored and the fake player is
                // returned as built.
                Method setListedMethod = serverPlayerClass.getMethod("setListedInPlayerList", boolean.class);
                setListedMethod.invoke(fakePlayer, false);
            } catch (Exception ignore) {}

            return fakePlayer;
        } catch (Exception e) {
            plugin.getLogger().warning("[NMS] createFakeServerPlayer failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Build PlayerInfoUpdatePacket via Unsafe allocation and reflective
     * field population.  Fallback for when createFakeServerPlayer fails.
     */
    private Object buildPlayerInfoViaUnsafe(EnumSet actions, Object entry, UUID uuid) {
        // Fills a constructor-less packet: every EnumSet field gets the action set and every List
        // field gets a one-element list holding the entry.
        try {
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);
            // Fields not matched below keep their default 0 or null values from allocateInstance.
            Object packet = unsafe.allocateInstance(playerInfoUpdatePacketClass);

            // setAccessible is called on every field, including those that are not written.
            for (Field f : playerInfoUpdatePacketClass.getDeclaredFields()) {
                f.setAccessible(true);
                if (f.getType() == EnumSet.class) {
                    f.set(packet, actions);
                } else if (java.util.List.class.isAssignableFrom(f.getType())) {
                    f.set(packet, java.util.List.of(entry));
                }
            }
            plugin.getLogger().info("[NMS] Built PlayerInfoUpdatePacket via Unsafe for " + uuid);
            return packet;
        } catch (Exception e) {
            plugin.getLogger().warning("[NMS] Unsafe approach failed: " + e.getMessage());
            return null;
        }
    }

    /** Try multiple Entry constructor signatures with various parameter orderings. */
    private Object buildPlayerInfoEntry(Class<?> entryClass, UUID uuid, GameProfile profile,
                                         boolean listed, int latency, Object gameMode,
                                         Object displayName) {
        // The chat-session data class is optional; when it is missing the seven-parameter attempt
        // is skipped.
        Class<?> chatSessionDataClass = null;
        try {
            chatSessionDataClass = Class.forName("net.minecraft.server.network.RemoteChatSession$Data");
        } catch (ClassNotFoundException ignore) {}

        // Try 7-param with (UUID, GameProfile, boolean, int, GameType, Component, RemoteChatSession.Data)
        if (chatSessionDataClass != null) {
            // The component parameter type falls back to Object when no component class was found,
            // so this lookup then expects Object in that position.
            try {
                Constructor<?> ctor = entryClass.getDeclaredConstructor(
                        UUID.class, GameProfile.class, boolean.class, int.class,
                        gameTypeClass, componentClass != null ? componentClass : Object.class,
                        chatSessionDataClass
                );
                ctor.setAccessible(true);
                // Chat-session data is passed as null, so the entry carries no chat session.
                return ctor.newInstance(uuid, profile, listed, latency, gameMode, displayName, null);
            } catch (Exception ignore1) {}
        }

        // Try first constructor in declaration order
        try {
            // The first constructor in getDeclaredConstructors order gets arguments matched by
            // type through buildEntryArgs.
            Class<?>[] params = entryClass.getDeclaredConstructors()[0].getParameterTypes();
            Constructor<?> ctor = entryClass.getDeclaredConstructors()[0];
            ctor.setAccessible(true);
            Object[] args = buildEntryArgs(params, uuid, profile, listed, latency, gameMode, displayName);
            if (args != null) return ctor.newInstance(args);
        } catch (Exception ignore2) {}

        // Try other constructors
        for (Constructor<?> ctor : entryClass.getDeclaredConstructors()) {
            // Every constructor is tried in turn, including the first one again; the first that
            // constructs without throwing is returned.
            try {
                ctor.setAccessible(true);
                Class<?>[] params = ctor.getParameterTypes();
                Object[] args = buildEntryArgs(params, uuid, profile, listed, latency, gameMode, displayName);
                if (args == null) continue;
                return ctor.newInstance(args);
            } catch (Exception ignore3) {}
        }
        plugin.getLogger().warning("[NMS] Could not construct PlayerInfoUpdatePacket.Entry");
        return null;
    }

    /** Fill Entry constructor args by matching parameter types. */
    private Object[] buildEntryArgs(Class<?>[] params, UUID uuid, GameProfile profile,
                                     boolean listed, int latency, Object gameMode, Object displayName) {
        // Each argument is chosen from the parameter's type alone; with (UUID, GameProfile,
        // boolean, int, GameType, Component) the six inputs land in that order.
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i];
            // Int parameters get latency only at index 3 and 0 elsewhere, so latency is placed
            // only when it is the fourth parameter.
            if (p == UUID.class) args[i] = uuid;
            else if (p == GameProfile.class) args[i] = profile;
            else if (p == boolean.class) args[i] = listed;
            else if (p == int.class) args[i] = (i == 3) ? latency : 0; // latency is the 4th parameter
            else if (p.isAssignableFrom(gameTypeClass != null ? gameTypeClass : Object.class)) {
                // Any parameter whose type is the game-mode class or one of its supertypes,
                // including Object, receives gameMode.
                args[i] = gameMode;
            }
            else if (p.getName().contains("Component") || p.getName().contains("IChatBase")) {
                // Parameters are matched by class-name text, so any type whose name contains
                // "Component" or "IChatBase" receives the display name.
                args[i] = displayName;
            }
            else args[i] = null; // remoteChatSessionData or other
        }
        // Never returns null, so the args == null checks in buildPlayerInfoEntry do not trigger.
        return args;
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Internal helpers
    // ══════════════════════════════════════════════════════════════════════

    /** Get the ServerGamePacketListenerImpl for a player. */
    private Object getConnection(Player player) throws Throwable {
        // The cast throws ClassCastException for a Player that is not a CraftPlayer, and callers
        // treat that like any other failure.
        Object craftPlayer = craftPlayerClass.cast(player);
        Object serverPlayer = getHandleHandle.invoke(craftPlayer);
        // May return null when the player has no connection; every caller checks for that before
        // sending.
        return getConnectionHandle.invoke(serverPlayer);
    }

    /** Encode a float angle in degrees to a protocol byte (256 steps per turn). */
    private static byte encodeAngle(float angle) {
        // Degrees map to 256 steps per turn: 90° → 64, 45° → 32, -90° → -64; values past 127 wrap
        // when cast, so 270° (192) becomes -64.
        return (byte) Math.floor(angle * 256.0f / 360.0f);
    }

    /** Build a com.mojang.datafixers.util.Pair via its static factory. */
    private Object buildPair(Object first, Object second) {
        // Pair.of is preferred; the constructor is tried only if the of call fails for any reason.
        try {
            Method ofMethod = pairClass.getMethod("of", Object.class, Object.class);
            return ofMethod.invoke(null, first, second);
        } catch (Exception e) {
            // Try direct constructor
            try {
                // The direct constructor takes two Object parameters and is made accessible first.
                Constructor<?> ctor = pairClass.getDeclaredConstructor(Object.class, Object.class);
                ctor.setAccessible(true);
                return ctor.newInstance(first, second);
            } catch (Exception e2) {
                // A null pair makes the equipment builders skip that slot.
                return null;
            }
        }
    }

    /** Translate sync-packet slot int (0-5) to NMS EquipmentSlot enum. */
    private Object syncPacketSlotToNMS(int syncSlot) {
        // Sync-packet slot numbers 0-5 map to main hand, off hand, feet, legs, chest and head; any
        // other number returns null and the slot is skipped.
        return switch (syncSlot) {
            case 0 -> equipmentSlotMainhand;
            case 1 -> equipmentSlotOffhand;
            case 2 -> equipmentSlotFeet;
            case 3 -> equipmentSlotLegs;
            case 4 -> equipmentSlotChest;
            case 5 -> equipmentSlotHead;
            default -> null;
        };
    }

    /** Build a display-name Component from a string. */
    private Object buildDisplayNameComponent(String text) {
        // No component factory means entries are built with a null display name.
        if (literalComponentHandle == null) return null;
        try {
            // The handle takes the text and returns whichever component type was resolved in the
            // constructor.
            return literalComponentHandle.invoke(text);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Find a field by type in a class hierarchy. */
    private static Field findField(Class<?> clazz, Class<?> fieldType) {
        // Walks from the class up through its superclasses, stopping before Object.
        Class<?> c = clazz;
        while (c != null && c != Object.class) {
            for (Field f : c.getDeclaredFields()) {
                // The first field whose type is the wanted type or a subtype wins, in
                // getDeclaredFields order within each class.
                if (fieldType.isAssignableFrom(f.getType())) {
                    return f;
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /** Find an inner class by simple name. */
    private static Class<?> findInnerClass(Class<?> outer, String simpleName) {
        // Only member classes declared directly on the outer class are searched, and the first
        // with a matching simple name is returned.
        for (Class<?> inner : outer.getDeclaredClasses()) {
            if (inner.getSimpleName().equals(simpleName)) {
                return inner;
            }
        }
        return null;
    }
}
