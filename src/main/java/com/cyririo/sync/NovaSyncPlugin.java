/*
 * Boots and holds together a large server plugin: onEnable repairs and migrates the config, opens
 * the database, then calls a chain of init helpers whose Result records are copied into fields
 * straight away. Later helpers receive this plugin, so the order of those calls decides which
 * managers already exist when each one runs. The instance also keeps shared runtime state used
 * across threads, such as frozen players, spectator snapshots, recent economy consumes, voice
 * reconnect flags and cached JSON. Event and command callbacks forward to static handlers, config
 * saves go through a guarded temp-file swap, and onDisable hands teardown to a shutdown
 * orchestrator.
 */
package com.cyririo.sync;

import com.cyririo.sync.boot.PlayerCommandsBindingsInit;
import com.cyririo.sync.boot.ShutdownOrchestrator;
import com.cyririo.sync.boot.WorldAliasManager;
import com.cyririo.sync.cert.CertificateManager;
import com.cyririo.sync.compat.CompatSubsystem;
import com.cyririo.sync.config.ConfigMigrator;
import com.cyririo.sync.crossserver.CrossServerStateController;
import com.cyririo.sync.http.AdminApiHandler;
import com.cyririo.sync.http.EconomyApiHandler;
import com.cyririo.sync.http.HttpApiServerInit;
import com.cyririo.sync.migrate.BootMigrations;
import com.cyririo.sync.net.PublicIpDetector;
import com.cyririo.sync.nms.NMSAdapter;
import com.cyririo.sync.nms.NMSAdapterFactory;
import com.cyririo.sync.nms.fakehuman.FakeHumanGhostManager;
import com.cyririo.sync.update.PublishedVersionChecker;
import com.cyririo.sync.voice.VoiceHttpsServer;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registers itself as a listener during onEnable; most manager fields stay null until onEnable
 * assigns them, and some stay null when their init step throws, so getters can return null.
 */
public class NovaSyncPlugin extends JavaPlugin implements Listener {
    // Drop claim ledger.
    private final java.util.concurrent.ConcurrentHashMap<String, Long> claimedDrops = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Returns the live concurrent map, not a copy, so every caller reads and mutates the same
     * entries.
     */
    public java.util.concurrent.ConcurrentHashMap<String, Long> getClaimedDrops() { return claimedDrops; }

    /**
     * Game mode and location a player had before spectating.
     */
    public static final class SpectatorPrevState {
        /**
         * Both fields are final and set once; the Location reference is stored as given, so later
         * changes to that Location object by the caller show up in the snapshot too.
         */
        public final org.bukkit.GameMode gameMode;
        public final Location location;
        public SpectatorPrevState(org.bukkit.GameMode gm, Location loc) {
            this.gameMode = gm;
            this.location = loc;
        }
    }
    /** UUID → pre-spectate (GameMode, Location). */
    private final java.util.concurrent.ConcurrentHashMap<UUID, SpectatorPrevState> spectatorPrevState
            = new java.util.concurrent.ConcurrentHashMap<>();
    private PacketAntiCheat packetAntiCheat;

    /**
     * Hands out the live map; being a ConcurrentHashMap, it can be read and written from async
     * tasks and the main thread without extra locking.
     */
    public ConcurrentHashMap<UUID, SpectatorPrevState> getSpectatorPrevState() { return spectatorPrevState; }
    /**
     * Assigned from the background-managers init result; the TPS sampling task null-checks it on
     * every run.
     */
    private ServerLogger serverLogger;

    public TradeManager getTradeManager() { return tradeManager; }

    private AntiCheat antiCheat;

    public ShopBuyGUI getShopBuyGUI() { return shopBuyGUI; }

    /**
     * These four are filled from the admin-tools and shop init results late in onEnable, so their
     * getters return null before that point.
     */
    private AdminCommands adminCommands;
    private KitManager kitManager;
    private TradeManager tradeManager;
    private ShopBuyGUI shopBuyGUI;

    /** UUIDs of currently frozen players. */
    private final Set<UUID> frozenPlayers = ConcurrentHashMap.newKeySet();
    private PlayerShopManager playerShopManager;
    /**
     * Returns the live concurrent set; onEnable adds the UUIDs restored by the boot migrations
     * with addAll, merging into the set instead of replacing it.
     */
    public Set<UUID> getFrozenPlayers() { return frozenPlayers; }
    public PlayerShopManager getPlayerShopManager() { return playerShopManager; }
    private AdminDashboardGUI adminDashboardGUI;

    /**
     * Collision-safe atomic config save. Serializes the in-memory config
     * and refuses to write if the result is too short or lacks any of the
     * sentinel top-level sections. Otherwise writes a sibling .tmp file
     * and moves it over config.yml.
     *
     * @return true if the save succeeded, false if any guard tripped.
     */
    public boolean atomicSaveConfig() {
        // Each marker is checked with String.contains, so it passes if that text appears anywhere
        // in the serialized YAML.
        final String[] SENTINELS = new String[]{
            "anticheat:",
            "economy:",
            "network:",
            "voice:",
            "dashboard:",
        };
        String yaml;
        try {
            // Serializes the in-memory configuration only; nothing on disk is read or changed at
            // this step, so a failure here leaves config.yml as it was.
            yaml = getConfig().saveToString();
        } catch (Exception e) {
            getLogger().severe("[AtomicSave] Failed to serialize config: "
                + e.getMessage());
            return false;
        }
        // The 100-character floor rejects a null, empty or nearly empty serialization, for example
        // one where every section was cleared in memory, before anything touches the disk.
        if (yaml == null || yaml.length() < 100) {
            getLogger().severe("[AtomicSave] ABORTED — serialized config "
                + "is too short (" + (yaml == null ? "null" : yaml.length()
                + " chars") + "). In-memory config may be corrupt. "
                + "config.yml left untouched.");
            return false;
        }
        // Stops at the first missing marker, so the log names only that one even when several are
        // absent.
        for (String sentinel : SENTINELS) {
            if (!yaml.contains(sentinel)) {
                getLogger().severe("[AtomicSave] ABORTED — missing "
                    + "sentinel section '" + sentinel + "' in serialized "
                    + "config (" + yaml.length() + " chars). config.yml "
                    + "left untouched to prevent data loss.");
                return false;
            }
        }
        // All sentinels present — write through atomically.
        File dataFolder = getDataFolder();
        // The temp file sits in the same folder as config.yml, so the later move stays on one file
        // store, which an atomic rename relies on.
        java.nio.file.Path realPath = new File(dataFolder, "config.yml").toPath();
        java.nio.file.Path tmpPath = new File(dataFolder, "config.yml.tmp").toPath();
        try {
            // writeString creates the temp file or truncates an old one; a failure returns false
            // with config.yml untouched, and the next successful save rewrites any leftover temp
            // file.
            java.nio.file.Files.writeString(tmpPath, yaml, java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            getLogger().severe("[AtomicSave] Failed to write config.yml.tmp: "
                + e.getMessage());
            return false;
        }
        try {
            // With ATOMIC_MOVE, anyone opening config.yml sees either the old or the new full
            // content, never a half-written file.
            java.nio.file.Files.move(tmpPath, realPath,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException e) {
            // Filesystem doesn't support ATOMIC_MOVE — fall back to non-atomic replace.
            try {
                // REPLACE_EXISTING alone still swaps the file in, but without the all-or-nothing
                // guarantee of the atomic move.
                java.nio.file.Files.move(tmpPath, realPath,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException e2) {
                getLogger().severe("[AtomicSave] Failed to rename "
                    + "config.yml.tmp → config.yml: " + e2.getMessage());
                return false;
            }
        } catch (java.io.IOException e) {
            // Any other move failure returns false; config.yml keeps its previous content and the
            // temp file is left where it is.
            getLogger().severe("[AtomicSave] Failed to atomic-move "
                + "config.yml.tmp → config.yml: " + e.getMessage());
            return false;
        }
        // Reached only after config.yml has been replaced by a serialization that passed both the
        // length and the marker checks.
        return true;
    }

    public KitManager getKitManager() { return kitManager; }

    /**
     * Manager fields from here on are written once in onEnable from the init Result records;
     * before that they are null.
     */
    private LicenseManager licenseManager;
    private RoleManager roleManager;
    private ChatModerator chatModerator;
    private RoleCreativeHandler roleCreativeHandler;
    private RolePermissionEnforcer rolePermissionEnforcer;
    private BackupManager backupManager;
    private OffsiteBackupManager offsiteBackupManager;
    private TeleportManager teleportManager;
    private WarpManager warpManager;
    private PlayerHomeManager playerHomeManager;
    private HomeProtectionManager homeProtectionManager;
    private GroupManager groupManager;
    private WelcomeBookManager welcomeBookManager;
    private WarRoomManager warRoomManager;
    private ZoneManager zoneManager;
    private ServerControlManager serverControlManager;
    private BedrockSkinFix bedrockSkinFix;
    private EconomyManager economyManager;
    private EconomyRewards economyRewards;
    private EconomyEventManager economyEventManager;
    private EmailSender emailSender;
    /**
     * volatile so a report stored by onEnable or refreshConfigValidation on one thread is visible
     * to readers on other threads.
     */
    private volatile ConfigValidator.Report lastConfigReport;
    private GhostPlayerManager ghostPlayerManager;
    private TimeWeatherBroadcaster timeWeatherBroadcaster;

    public BedrockSkinFix getBedrockSkinFix() { return bedrockSkinFix; }

    public TimeWeatherBroadcaster getTimeWeatherBroadcaster() { return timeWeatherBroadcaster; }

    // Cross-server sync toggle for this node.
    private volatile boolean crossServerEnabled = false;
    /**
     * Starts at 15 and is replaced by applyConfigSnapshot on each loadPluginConfig;
     * crossServerEnabled above is also rewritten there and by setCrossServerEnabledRaw.
     */
    private volatile int restartWarningSeconds = 15;

    private HttpApiServerInit httpApiServerInit;
    /**
     * The final helpers here are built when the plugin object is constructed, before onLoad and
     * onEnable, and each receives this plugin.
     */
    private final CertificateManager certificateManager = new CertificateManager(this);

    private final ConfigMigrator configMigrator = new ConfigMigrator(this);
    private final PublicIpDetector publicIpDetector = new PublicIpDetector(this);
    private final BootMigrations bootMigrations = new BootMigrations(this);
    private final CrossServerStateController crossServerStateController = new CrossServerStateController(this);
    private BlockMutationSidecar blockMutationSidecar;

    /**
     * Both come from ChunkSyncSchedulersInit, which is given the network manager and the
     * block-mutation sidecar, so those fields must be set before it runs in onEnable.
     */
    private ChunkPullScheduler chunkPullScheduler;
    private ChunkApplyScheduler chunkApplyScheduler;
    private BlockEventSync blockEventSyncInstance;

    private PlayerStateSync playerStateSyncInstance;

    private VoiceRelay voiceRelay;
    private VoiceChatBridge voiceChatBridge;
    private VoiceBonusManager voiceBonusManager;
    private SwarmManager swarmManager;
    private ServerLinkClient serverLinkClient;
    private UpdateManager updateManager;
    private OsUpdatesManager osUpdatesManager;
    public SwarmManager getSwarmManager() { return swarmManager; }

    public ServerLinkClient getServerLinkClient() { return serverLinkClient; }

    public UpdateManager getUpdateManager() { return updateManager; }
    public OsUpdatesManager getOsUpdatesManager() { return osUpdatesManager; }
    
    /** Voice-launch short-code entry: token id and expiry time. */
    public record VoiceShortEntry(String tokenId, long expiresAtMs) {}
    /**
     * Created with the plugin object; issueVoiceShortCode and resolveVoiceShortCode both delegate
     * to this one store.
     */
    private final com.cyririo.sync.voice.VoiceShortCodeStore voiceShortCodeStore = new com.cyririo.sync.voice.VoiceShortCodeStore();

    private VoiceHostManager voiceHostManager;
    private GhostMobManager ghostMobManager;

    /** Boot timestamp. */
    private long startTimeMs;

    private TelemetryManager telemetryManager;
    private LeaderboardManager leaderboardManager;

    /**
     * Stays null when the adapter factory throws during onEnable, so callers of getNmsAdapter must
     * allow for null.
     */
    private NMSAdapter nmsAdapter;

    /** Issues a voice-launch short code for the given token. */
    public String issueVoiceShortCode(String tokenId, long expiresAtMs) {
        return voiceShortCodeStore.issue(tokenId, expiresAtMs);
    }

    /** Resolves a voice-launch short code to its entry. */
    public VoiceShortEntry resolveVoiceShortCode(String code) {
        return voiceShortCodeStore.resolve(code);
    }

    public LeaderboardManager getLeaderboardManager() { return leaderboardManager; }

    /**
     * Written by applyConfigSnapshot from the loaded config; false until loadPluginConfig first
     * runs.
     */
    private boolean debug = false;

    /**
     * Seeds the default config and installs the Mojang profile retry
     * proxy early. On failure the install is retried in onEnable.
     */
    @Override
    public void onLoad() {
        try {
            // saveDefaultConfig writes the bundled config.yml only when the file does not exist
            // yet, so an existing config is never overwritten here.
            saveDefaultConfig();
            // Shares the try with saveDefaultConfig, so a throw from that call skips this install
            // too; onEnable calls install again in either case.
            com.cyririo.sync.compat.MojangRetryProxy.install(this);
        } catch (Throwable t) {
            // Throwable is caught so an install failure cannot stop the plugin from loading; only
            // a warning is logged.
            getLogger().warning("[NovaSyncPlugin] onLoad install of MojangRetryProxy failed: "
                + t.getClass().getSimpleName() + ": " + t.getMessage()
                + " (will retry in onEnable)");
        }
    }

    @Override
    public void onEnable() {
        getLogger().info("NovaSyncPlugin onEnable() ENTERED — starting subsystem init");
        // Taken before any subsystem starts; getStartTimeMs returns this value.
        startTimeMs = System.currentTimeMillis();
        // Runs before saveDefaultConfig and loadPluginConfig, so whatever it changes in the data
        // folder is already in place when they read the file.
        configMigrator.dedupeConfigTopLevelKeysInPlace();
        // Second call after the one in onLoad; it only writes when config.yml is absent, for
        // instance if onLoad failed before writing it.
        saveDefaultConfig();

        // Install again here in case the onLoad install failed.
        com.cyririo.sync.compat.MojangRetryProxy.install(this);

        // Patch Geyser/Floodgate configs before the plugin config is loaded.
        configMigrator.applyGeyserConfigPatches();

        // One-time config migration.
        configMigrator.maybeMigrateConfig();

        // Fills debug, crossServerEnabled and restartWarningSeconds and reloads world aliases,
        // reading the config as left by the patch and migration steps above.
        loadPluginConfig();

        // Initialized once the config is loaded and before any network or HTTP subsystem below is
        // created.
        CertPinHelper.init(this);

        // If RESET-LOGIN.txt exists in the data folder, reset the dashboard
        // credentials to admin/changeme and delete the flag file.
        boolean resetLoginFlagFired = false;
        try {
            java.io.File flag = new java.io.File(getDataFolder(), "RESET-LOGIN.txt");
            if (flag.exists()) {
                // privateCredentials is still null at this point because it is only assigned from
                // the extended boot migrations further down, so setCredential takes its plain
                // branch and writes both values straight into config.yml.
                setCredential("dashboard.username", "admin");
                setCredential("dashboard.password", "changeme");
                // If the delete fails the file is scheduled for removal at JVM exit; until then it
                // still exists, so enabling again in the same JVM resets the credentials again.
                if (!flag.delete()) flag.deleteOnExit();
                String warn = "[NovaSync] DASHBOARD CREDENTIALS RESET via RESET-LOGIN.txt "
                    + "\u2014 username=admin password=changeme. CHANGE IT IMMEDIATELY in the dashboard Settings tab.";
                getLogger().warning(warn);
                // A row of '=' as long as the warning line sets it apart in the log.
                getLogger().warning("=".repeat(warn.length()));
                resetLoginFlagFired = true;
            }
        } catch (Throwable t) {
            // Catching Throwable keeps a failed check from aborting onEnable; the flag stays
            // false, so credentials are preserved as on a normal boot.
            getLogger().warning("[NovaSync] reset-login check failed: " + t.getMessage());
        }

        // Keep the credentials after the config load, honouring a reset above.
        configMigrator.preserveCredentialsAfterLoad(resetLoginFlagFired);

        // NMS adapter; failure is non-fatal and only disables peer-node
        // ghost rendering.
        try {
            // Any Exception from the factory leaves nmsAdapter null and boot continues.
            nmsAdapter = NMSAdapterFactory.create(this);
            getLogger().info("NMS adapter: " + nmsAdapter.getAdapterName());
        } catch (Exception e) {
            getLogger().warning("[NMS] Adapter init failed: " + e.getMessage()
                + " — peer-node ghost rendering will be disabled");
            nmsAdapter = null;
        }

        // Registers the @EventHandler methods of this class, with the plugin as both listener and
        // owner.
        getServer().getPluginManager().registerEvents(this, this);
        // Database first — the managers below depend on it.
        databaseManager = new DatabaseManager(this);

        // Multi-admin auth: ensure the schema, migrate the config admin if
        // the table is empty and encrypt plaintext TOTP secrets.
        try {
            // A throw anywhere in this block is only logged, so dashboardAdmins can end up null or
            // only partly set up while boot continues.
            dashboardAdmins = new DashboardAdmins(this, databaseManager);
            dashboardAdmins.ensureSchema();
            dashboardAdmins.migrateFromConfigIfEmpty();
            dashboardAdmins.encryptPlaintextTotpSecrets();
            getLogger().info("[Admins] Multi-admin auth ready ("
                + dashboardAdmins.count() + " admin(s) registered)");
        } catch (Throwable t) {
            getLogger().warning("[Admins] init failed: " + t.getMessage());
        }

        // The locale service and notification preferences are copied into fields right away so
        // later helpers that receive this plugin can reach them.
        com.cyririo.sync.boot.PreBootMigrationsInit.Result preBoot =
                new com.cyririo.sync.boot.PreBootMigrationsInit(this, databaseManager).runAll();
        this.localeService = preBoot.localeService();
        this.adminNotificationPrefs = preBoot.adminNotificationPrefs();

        // runAll and runExtended are separate calls; only runExtended returns data, the
        // frozen-player UUIDs and the private credential store.
        bootMigrations.runAll();

        BootMigrations.Result bootExt = bootMigrations.runExtended();
        this.frozenPlayers.addAll(bootExt.frozenPlayerUuids());
        // From here on getCredential and setCredential use this store when it is non-null;
        // credential calls made earlier in onEnable went to config.yml alone.
        this.privateCredentials = bootExt.privateCredentials();

        new com.cyririo.sync.boot.FirstBootBootstrap(this, publicIpDetector).runAll();

        // Each init helper from here returns a Result whose parts are copied into fields
        // immediately, so later helpers, which receive this plugin, can reach earlier managers
        // through its getters.
        com.cyririo.sync.boot.CoreManagersInit.Result coreMgrs =
                com.cyririo.sync.boot.CoreManagersInit.init(this, databaseManager);
        this.roleManager = coreMgrs.roleManager();
        this.roleCreativeHandler = coreMgrs.roleCreativeHandler();
        this.rolePermissionEnforcer = coreMgrs.rolePermissionEnforcer();
        this.chatModerator = coreMgrs.chatModerator();

        com.cyririo.sync.boot.PlayerFeaturesInit.Result playerFeatures =
                com.cyririo.sync.boot.PlayerFeaturesInit.init(this, databaseManager);
        this.backupManager = playerFeatures.backupManager();
        this.offsiteBackupManager = playerFeatures.offsiteBackupManager();
        this.teleportManager = playerFeatures.teleportManager();
        this.warpManager = playerFeatures.warpManager();
        this.playerHomeManager = playerFeatures.playerHomeManager();
        this.homeProtectionManager = playerFeatures.homeProtectionManager();
        this.groupManager = playerFeatures.groupManager();
        this.warRoomManager = playerFeatures.warRoomManager();
        this.welcomeBookManager = playerFeatures.welcomeBookManager();

        com.cyririo.sync.boot.WorldSystemsInit.Result worldSys =
                com.cyririo.sync.boot.WorldSystemsInit.init(this, databaseManager);
        this.bedrockSkinFix = worldSys.bedrockSkinFix();
        this.zoneManager = worldSys.zoneManager();

        com.cyririo.sync.boot.NetworkInfraInit.Result netInfra =
                com.cyririo.sync.boot.NetworkInfraInit.init(this, databaseManager);
        // networkManager must be set here before BlockMutationInit, ChunkSyncSchedulersInit,
        // GhostReplicationInit and CrossServerSyncInit, which all receive it as an argument.
        this.serverControlManager = netInfra.serverControlManager();
        this.networkManager = netInfra.networkManager();

        com.cyririo.sync.boot.BlockMutationInit.Result blockInit =
                com.cyririo.sync.boot.BlockMutationInit.init(this, networkManager);
        // The sidecar assigned here is passed into the chunk sync schedulers init below.
        this.blockMutationSidecar = blockInit.blockMutationSidecar();
        this.blockEventSyncInstance = blockInit.blockEventSync();

        com.cyririo.sync.boot.VoiceSubsystemInit.Result voiceInit =
                com.cyririo.sync.boot.VoiceSubsystemInit.init(this);
        this.voiceRelay = voiceInit.voiceRelay();
        this.voiceHostManager = voiceInit.voiceHostManager();
        this.voiceChatBridge = voiceInit.voiceChatBridge();

        // Deferred role-definition reconciliation from peers, 30 seconds after enable.
        if (roleManager != null) {
            // 20L * 30L is 600 ticks, 30 seconds at 20 ticks per second; the task runs off the
            // main thread and reads the roleManager field when it fires.
            getServer().getScheduler().runTaskLaterAsynchronously(this,
                () -> roleManager.reconcileDefinitionsFromPeers(), 20L * 30L);
        }

        // Receives the network manager and sidecar assigned above; reordering those steps would
        // hand it null.
        com.cyririo.sync.boot.ChunkSyncSchedulersInit.Result chunkSync =
                com.cyririo.sync.boot.ChunkSyncSchedulersInit.init(
                        this, networkManager, blockMutationSidecar);
        this.chunkApplyScheduler = chunkSync.chunkApplyScheduler();
        this.chunkPullScheduler = chunkSync.chunkPullScheduler();

        // Also takes the network manager; its four results feed the peer ghost and replication
        // getters.
        com.cyririo.sync.boot.GhostReplicationInit.Result ghostInit =
                com.cyririo.sync.boot.GhostReplicationInit.init(this, networkManager);
        this.ghostPlayerManager = ghostInit.ghostPlayerManager();
        this.replicationStream = ghostInit.replicationStream();
        this.fakeHumanGhostManager = ghostInit.fakeHumanGhostManager();
        this.mobDamageRelay = ghostInit.mobDamageRelay();

        // Supplies the ghost mob manager, mob replication stream, admin state sync, global ban
        // registry and time/weather broadcaster.
        com.cyririo.sync.boot.CrossServerSyncInit.Result crossSync =
                com.cyririo.sync.boot.CrossServerSyncInit.init(this, networkManager);
        this.ghostMobManager = crossSync.ghostMobManager();
        this.mobReplicationStream = crossSync.mobReplicationStream();
        this.adminStateSync = crossSync.adminStateSync();
        this.globalBanRegistry = crossSync.globalBanRegistry();
        this.timeWeatherBroadcaster = crossSync.timeWeatherBroadcaster();

        com.cyririo.sync.boot.EconomyAndCommandsInit.Result ecoCmds =
                com.cyririo.sync.boot.EconomyAndCommandsInit.init(this, databaseManager);
        this.economyManager = ecoCmds.economyManager();
        this.economyRewards = ecoCmds.economyRewards();
        this.economyEventManager = ecoCmds.economyEventManager();
        this.voiceBonusManager = ecoCmds.voiceBonusManager();
        this.emailSender = ecoCmds.emailSender();

        // Takes only this plugin, so it works with whichever fields are assigned by this point,
        // including the economy managers just above.
        PlayerCommandsBindingsInit.init(this);

        com.cyririo.sync.boot.BackgroundManagersInit.Result bgMgrs =
                com.cyririo.sync.boot.BackgroundManagersInit.init(this);
        // serverLogger is assigned from this result and is passed into the anti-cheat init below,
        // so this step must come first.
        this.playerStateSyncInstance = bgMgrs.playerStateSync();
        this.telemetryManager = bgMgrs.telemetryManager();
        this.leaderboardManager = bgMgrs.leaderboardManager();
        this.serverLogger = bgMgrs.serverLogger();

        com.cyririo.sync.boot.ConsoleCaptureInit.init(this);

        // Receives databaseManager and the serverLogger set by the background-managers step.
        com.cyririo.sync.boot.AntiCheatInit.Result antiCheatInit =
                com.cyririo.sync.boot.AntiCheatInit.init(this, databaseManager, serverLogger);
        this.antiCheat = antiCheatInit.antiCheat();
        this.packetAntiCheat = antiCheatInit.packetAntiCheat();

        com.cyririo.sync.boot.AdminToolsInit.Result adminTools =
                com.cyririo.sync.boot.AdminToolsInit.init(this);
        this.adminCommands = adminTools.adminCommands();
        this.adminDashboardGUI = adminTools.adminDashboardGUI();
        this.kitManager = adminTools.kitManager();

        com.cyririo.sync.boot.EconomyShopsInit.Result ecoShops =
                com.cyririo.sync.boot.EconomyShopsInit.init(this);
        this.tradeManager = ecoShops.tradeManager();
        this.playerShopManager = ecoShops.playerShopManager();
        this.shopBuyGUI = ecoShops.shopBuyGUI();

        com.cyririo.sync.boot.MiscBootstrapInit.Result miscBoot =
                com.cyririo.sync.boot.MiscBootstrapInit.init(this);
        this.swarmManager = miscBoot.swarmManager();

        com.cyririo.sync.boot.LateInitServicesInit.Result lateInit =
                com.cyririo.sync.boot.LateInitServicesInit.init(this);
        // The last large init step; the license manager, notifier, memory watchdog, update
        // managers and coreProtectAPI are only available through getters from here on.
        this.lastConfigReport = lateInit.lastConfigReport();
        this.whatsAppNotifier = lateInit.whatsAppNotifier();
        this.memoryWatchdog = lateInit.memoryWatchdog();
        this.licenseManager = lateInit.licenseManager();
        this.serverLinkClient = lateInit.serverLinkClient();
        this.updateManager = lateInit.updateManager();
        this.osUpdatesManager = lateInit.osUpdatesManager();
        this.coreProtectAPI = lateInit.coreProtectAPI();
        com.cyririo.sync.boot.ApiCacheRefreshersInit.init(this);
        // Both run after every manager field above is assigned.
        com.cyririo.sync.boot.CrossServerStartupEnforcer.apply(this);

        // Schedule a boot-time Geyser state check.
        GeyserBootRetry.scheduleBootCheck(this);

        // Compat subsystem.
        try {
            // Built last with the notifier from the late-init result; a Throwable is logged as
            // severe but does not fail onEnable, and compatSubsystem may then stay null.
            this.compatSubsystem = new com.cyririo.sync.compat.CompatSubsystem(this, this.whatsAppNotifier);
            this.compatSubsystem.start();
        } catch (Throwable t) {
            getLogger().severe("[CompatSubsystem] failed to start: "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    private DatabaseManager databaseManager;

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    private final VoiceHttpsServer voiceHttpsServer = new VoiceHttpsServer(this);
    /**
     * Returned by getCachedHealthJson until setCachedHealthJson replaces it; volatile so a string
     * set on one thread is seen by readers on others.
     */
    private volatile String cachedHealthJson = "{\"status\":\"starting\"}";
    private volatile String cachedPlayersJson = "[]";
    /**
     * Replaced as a whole by setBanCountByUuid rather than mutated; the initial empty map is
     * immutable, and the setter stores whatever map it is given.
     */
    private volatile Map<String, Integer> banCountByUuid = java.util.Collections.emptyMap();

    /** Cached JSON snapshots. */
    public String getCachedPlayersJson() { return cachedPlayersJson; }

    public void setCachedHealthJson(String json) { this.cachedHealthJson = json; }

    public void setCachedPlayersJson(String json) { this.cachedPlayersJson = json; }

    /** Ban counts keyed by player UUID. */
    public void setBanCountByUuid(Map<String, Integer> counts) { this.banCountByUuid = counts; }
    public Map<String, Integer> getBanCountByUuid() { return banCountByUuid; }

    public PublishedVersionChecker getPublishedVersionChecker() { return publishedVersionChecker; }

    public RolePermissionEnforcer getRolePermissionEnforcer() { return rolePermissionEnforcer; }

    public ChunkPullScheduler getChunkPullScheduler() { return chunkPullScheduler; }

    public ChunkApplyScheduler getChunkApplyScheduler() { return chunkApplyScheduler; }

    /** Whether the voice HTTPS certificate is self-signed. */
    public boolean isVoiceCertSelfSigned() { return voiceHttpsServer.isCertSelfSigned(); }

    /** TPS sampling task, replaced by rescheduleTpsSampling. */
    private BukkitTask tpsSamplingTask;

    /**
     * Created with the plugin object, so the version getters below can be called even before
     * onEnable.
     */
    private final PublishedVersionChecker publishedVersionChecker = new PublishedVersionChecker(this);
    private DashboardAdmins dashboardAdmins;
    private PrivateCredentials privateCredentials;
    private AdminNotificationPrefs adminNotificationPrefs;
    private LocaleService localeService;
    private WhatsAppNotifier whatsAppNotifier;
    private CompatSubsystem compatSubsystem;
    private MemoryWatchdog memoryWatchdog;
    private AdminStateSync adminStateSync;
    private GlobalBanRegistry globalBanRegistry;

    public String getLatestPublishedVersion() { return publishedVersionChecker.getLatestPublishedVersion(); }
    public long getLatestVersionCheckedMs() { return publishedVersionChecker.getLatestVersionCheckedMs(); }
    public String getLatestVersionError() { return publishedVersionChecker.getLatestVersionError(); }
    public String getLatestVersionMarkerUsed() { return publishedVersionChecker.getLatestVersionMarkerUsed(); }

    /** Effective update channel: "fast" only when selected and unlocked, otherwise "stable". */
    public String getEffectiveUpdateChannel() {
        String ch = getConfig().getString("update.channel", "stable");
        // Both conditions must hold: channel FAST with fast-unlocked false gives stable, Fast with
        // fast-unlocked true gives fast, and any other channel string gives stable.
        if ("fast".equalsIgnoreCase(ch) && getConfig().getBoolean("update.fast-unlocked", false)) return "fast";
        return "stable";
    }

    /**
     * Synchronous check of the latest published version, delegated to
     * {@link PublishedVersionChecker}.
     */
    public void checkLatestPublishedVersionSync() {
        publishedVersionChecker.check();
    }

    /** Starts the HTTP API server. */
    public void startHttpApi() {
        // Each call builds a new HttpApiServerInit and replaces the field; the handler getters
        // further down read through whichever instance is current.
        this.httpApiServerInit = new HttpApiServerInit(this, this.databaseManager);
        this.httpApiServerInit.start();
    }

    public HttpApiServerInit getHttpApiServerInit() {
        return this.httpApiServerInit;
    }

    /** Re-detects the public host: a playit tunnel if one is found, otherwise the public IP. */
    public String redetectPublicHost() {
        int port = getServer().getPort();
        // Uses the server's game port for the tunnel lookup; when that returns null, the public-IP
        // detection result is returned instead.
        String playit = this.publicIpDetector.detectPlayitTunnel(port);
        if (playit != null) return playit;
        return this.publicIpDetector.detectPublicIp();
    }

    @Override
    public void onDisable() {
        // All teardown is left to the shutdown orchestrator, which receives this plugin.
        ShutdownOrchestrator.shutdown(this);
    }
    /**
     * Can be null or only partly set up when the admin init block in onEnable threw.
     */
    public DashboardAdmins getDashboardAdmins() { return dashboardAdmins; }

    /** External credential store. */
    public PrivateCredentials getPrivateCredentials() { return privateCredentials; }

    public String getCredential(String configKey, String defaultVal) {
        // Before the private store exists, the config value is returned as it stands, placeholder
        // or not.
        if (privateCredentials == null) {
            return getConfig().getString(configKey, defaultVal);
        }
        // A non-empty config value is resolved through PrivateCredentials.
        String raw = getConfig().getString(configKey, "");
        // After setCredential saved a sensitive key, config.yml holds
        // PrivateCredentials.placeholder(key), and that placeholder text is what resolve receives
        // here.
        if (raw != null && !raw.isEmpty()) {
            return privateCredentials.resolve(raw, defaultVal);
        }
        // An empty or missing config value falls back to the private store by key, and to
        // defaultVal when the store has no entry.
        return privateCredentials.has(configKey)
            ? privateCredentials.getString(configKey, defaultVal)
            : defaultVal;
    }

    public void setCredential(String configKey, String value) {
        // Sensitive keys go to the private credential store, leaving a
        // placeholder in config.yml.
        if (privateCredentials != null && PrivateCredentials.isSensitiveKey(configKey)) {
            privateCredentials.setString(configKey, value);
            // The placeholder also replaces the value in memory, so code reading getConfig
            // directly sees only the placeholder and has to use getCredential for the real value.
            getConfig().set(configKey, PrivateCredentials.placeholder(configKey));
            saveConfig();
        } else {
            getConfig().set(configKey, value);
            // Non-sensitive keys, and every key while privateCredentials is null, land in
            // config.yml unchanged; both branches rewrite the file with saveConfig.
            saveConfig();
        }
    }
    public AdminNotificationPrefs getAdminNotificationPrefs() { return adminNotificationPrefs; }
    public LocaleService getLocaleService() { return localeService; }

    public boolean isCrossServerEnabled() { return crossServerEnabled; }

    public int getRestartWarningSeconds() { return restartWarningSeconds; }
    public void broadcastRestartWarning(String text) {
        // The local announcement always goes out first; relaying to peers follows only when
        // cross-server sync is on, the network manager is enabled, and there are peers plus a
        // non-empty network key.
        broadcastVoiceAnnouncement(text, false);
        if (!isCrossServerEnabled()) return;
        try {
            NetworkManager nm = getNetworkManager();
            if (nm == null || !nm.isEnabled()) return;
            java.util.List<NetworkManager.Peer> peers = nm.getPeers();
            String key = nm.getNetworkKey();
            if (peers == null || peers.isEmpty() || key == null || key.isEmpty()) return;
            // Text and node id are escaped before being placed between quotes, and a null node id
            // is sent as an empty string; text hi from node n1 gives
            // {"text":"hi","fromNode":"n1"}.
            String payload = "{\"text\":\""
                + DashboardHandler.jsonEscape(text)
                + "\",\"fromNode\":\""
                + DashboardHandler.jsonEscape(
                    nm.getNodeId() == null ? "" : nm.getNodeId())
                + "\"}";
            PeerClient.broadcastPost(peers, key,
                "/api/peer/voice/broadcast", payload);
        } catch (Throwable t) {
            // Any relay failure is only logged; players on this server have already received the
            // announcement.
            getLogger().warning("[RestartWarning] peer relay failed: " + t.getMessage());
        }
    }

    /**
     * Toggle cross-server sync at runtime.
     */
    public void applyCrossServerState(boolean enabled) {
        this.crossServerStateController.apply(enabled);
    }

    /**
     * Set the flag without applying side-effects.
     */
    public void setCrossServerEnabledRaw(boolean enabled) {
        // applyConfigSnapshot also writes this flag on each loadPluginConfig, so a value set here
        // lasts until the next config load.
        this.crossServerEnabled = enabled;
    }


    /**
     * Starts at 5 and is changed only by rescheduleTpsSampling, after clamping.
     */
    private int tpsSamplingSeconds = 5;

    public int getTpsSamplingSeconds() { return tpsSamplingSeconds; }

    /** Re-schedule the TPS sampling task at the new cadence, clamped to
     *  1..60 seconds, and persist the cadence to the config.
     */
    public synchronized void rescheduleTpsSampling(int seconds) {
        // 0 becomes 1, 90 becomes 60 and 10 stays 10; 10 seconds then gives 200 ticks, used as
        // both the first delay and the period.
        int clamped = Math.max(1, Math.min(60, seconds));
        // The old task is cancelled before the new one is scheduled, and the method is
        // synchronized, so concurrent calls do not each leave a sampler running.
        if (tpsSamplingTask != null) {
            try { tpsSamplingTask.cancel(); } catch (Throwable ignored) {}
            tpsSamplingTask = null;
        }
        long ticks = clamped * 20L;
        // runTaskTimer runs the sampler on the main thread, where walking the worlds and counting
        // entities through the server API is allowed.
        tpsSamplingTask = getServer().getScheduler().runTaskTimer(this, () -> {
            if (serverLogger != null) serverLogger.checkTps();
            if (databaseManager != null) {
                // The returned array holds the 1-, 5- and 15-minute averages in that order.
                double[] tps = getServer().getTPS();
                // Heap in use is total minus free, turned into MiB by two divisions by 1024;
                // 2147483648 total with 1073741824 free gives 1024.
                long usedMem = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024;
                long maxMem = Runtime.getRuntime().maxMemory() / 1024 / 1024;
                int entityCount = 0;
                for (org.bukkit.World w : getServer().getWorlds()) entityCount += w.getEntityCount();
                // One row per sample with the three TPS values, the online player count, entities
                // summed over all worlds and memory in MiB.
                databaseManager.recordTps(tps[0], tps[1], tps[2], 0,
                    getServer().getOnlinePlayers().size(), entityCount,
                    (int) usedMem, (int) maxMem);
                // Checks the 1-minute average only; a value such as 14.2 calls the notifier on
                // every sample while it stays under 15, as nothing here throttles repeat calls.
                if (tps[0] < 15.0 && whatsAppNotifier != null) {
                    whatsAppNotifier.onTpsDrop(tps[0]);
                }
            }
        }, ticks, ticks);
        tpsSamplingSeconds = clamped;
        // The clamped value is written to dashboard.tps-sampling-seconds and the whole config is
        // saved with saveConfig.
        getConfig().set("dashboard.tps-sampling-seconds", clamped);
        saveConfig();
        getLogger().info("[TPS] Sampling cadence set to " + clamped + "s (" + ticks + " ticks)");
    }
    private FakeHumanGhostManager fakeHumanGhostManager;
    private MobDamageRelay mobDamageRelay;
    private ReplicationStream replicationStream;

    private MobReplicationStream mobReplicationStream;

    public LicenseManager getLicenseManager() { return licenseManager; }

    // Rebuild the license manager from the current config.
    public void reloadLicenseManager() {
        try {
            // The field points at the new manager before validation starts; if either call throws,
            // the error is logged and licenseManager may already be the new instance.
            licenseManager = new LicenseManager(this, databaseManager);
            licenseManager.validateAsync();
            getLogger().info("[License] Manager reloaded from current config");
        } catch (Throwable t) {
            getLogger().log(Level.WARNING, "[License] reloadLicenseManager failed", t);
        }
    }

    public ServerLogger getServerLogger() { return serverLogger; }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        com.cyririo.sync.boot.PlayerJoinHandler.onPlayerJoin(this, event);
    }

    /**
     * MONITOR with ignoreCancelled means the handler runs after every other listener and only for
     * commands none of them cancelled, so it observes the outcome.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsoleBanCommand(org.bukkit.event.server.ServerCommandEvent event) {
        com.cyririo.sync.boot.PlayerLifecycleListener.onConsoleBanCommand(this, event);
    }

    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerKick(org.bukkit.event.player.PlayerKickEvent event) {
        com.cyririo.sync.boot.PlayerLifecycleListener.onPlayerKick(this, event);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        com.cyririo.sync.boot.PlayerLifecycleListener.onPlayerQuit(this, event);
    }

    public PacketAntiCheat getPacketAntiCheat() { return packetAntiCheat; }
    public AntiCheat getAntiCheat() { return antiCheat; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every command of this plugin passes through CommandRouter; Bukkit shows the command's
        // usage text when this returns false.
        return com.cyririo.sync.boot.CommandRouter.execute(this, sender, command, label, args);
    }

    private final WorldAliasManager worldAliasManager = new WorldAliasManager(this);

    public void loadPluginConfig() {
        // The snapshot is applied before aliases are reloaded; both read the current getConfig
        // contents.
        applyConfigSnapshot(com.cyririo.sync.boot.ConfigLoader.load(this));
        worldAliasManager.loadAliases();
    }

    private synchronized void applyConfigSnapshot(com.cyririo.sync.boot.ConfigLoader.Snapshot snapshot) {
        // Copies only these three values; other config-driven fields keep their current values
        // until something else reloads them.
        this.debug = snapshot.debug();
        this.crossServerEnabled = snapshot.crossServerEnabled();
        this.restartWarningSeconds = snapshot.restartWarningSeconds();
    }

    // ── Multi-host world name resolution ──────────────────────────
    // Maps a peer's world name to the matching local world.

    public World resolveWorld(String remoteName) {
        // Delegates to the alias manager, whose aliases are reloaded each time loadPluginConfig
        // runs.
        return worldAliasManager.resolveWorld(remoteName);
    }

    public String resolveWorldName(String remoteName) {
        return worldAliasManager.resolveWorldName(remoteName);
    }
    public boolean isDebug() { return debug; }

    public String getApiKey() {
        // Goes through getCredential, so the key comes from the private store when config.yml
        // holds a placeholder or nothing, with an empty default.
        return getCredential("api.key", "");
    }
    public WhatsAppNotifier getWhatsApp() { return whatsAppNotifier; }
    public com.cyririo.sync.compat.CompatSubsystem getCompatSubsystem() { return compatSubsystem; }
    public MemoryWatchdog getMemoryWatchdog() { return memoryWatchdog; }
    public EconomyRewards getEconomyRewards() { return economyRewards; }
    public EconomyEventManager getEconomyEventManager() { return economyEventManager; }
    public AdminStateSync getAdminStateSync() { return adminStateSync; }
    public GlobalBanRegistry getGlobalBanRegistry() { return globalBanRegistry; }

    public RoleManager getRoleManager() { return roleManager; }
    public ChatModerator getChatModerator() { return chatModerator; }
    public RoleCreativeHandler getRoleCreativeHandler() { return roleCreativeHandler; }

    public BackupManager getBackupManager() { return backupManager; }
    public OffsiteBackupManager getOffsiteBackupManager() { return offsiteBackupManager; }

    public TeleportManager getTeleportManager() { return teleportManager; }
    public WarpManager getWarpManager() { return warpManager; }
    public PlayerHomeManager getPlayerHomeManager() { return playerHomeManager; }
    public HomeProtectionManager getHomeProtectionManager() { return homeProtectionManager; }
    public GroupManager getGroupManager() { return groupManager; }
    public WelcomeBookManager getWelcomeBookManager() { return welcomeBookManager; }

    public WarRoomManager getWarRoomManager() { return warRoomManager; }
    public ZoneManager getZoneManager() { return zoneManager; }

    public NetworkManager getNetworkManager() { return networkManager; }
    /**
     * Package-private unlike the other fields; set from the late-init result.
     */
    net.coreprotect.CoreProtectAPI coreProtectAPI;

    // Replace the running network manager with a fresh, started instance.
    public synchronized void rotateNetworkManager() {
        // Does nothing before a network manager exists; otherwise the old one is stopped and the
        // new one is handed to PeerClient before it is started.
        if (networkManager != null) {
            networkManager.stop();
            networkManager = new NetworkManager(this);
            PeerClient.setNetworkManager(networkManager);
            networkManager.start();
        }
    }

    private NetworkManager networkManager;

    public CertificateManager getCertificateManager() { return certificateManager; }
    public net.coreprotect.CoreProtectAPI getCoreProtectAPI() { return coreProtectAPI; }

    /**
     * Each handler getter returns null until startHttpApi has run, then reads from the current
     * HttpApiServerInit.
     */
    public DashboardHandler getDashboardHandler() { return httpApiServerInit == null ? null : httpApiServerInit.getDashboardHandler(); }
    public com.cyririo.sync.http.PeerApiHandler getPeerApiHandler() { return httpApiServerInit == null ? null : httpApiServerInit.getPeerApiHandler(); }
    public com.cyririo.sync.http.VoiceApiHandler getVoiceApiHandler() { return httpApiServerInit == null ? null : httpApiServerInit.getVoiceApiHandler(); }
    public EconomyApiHandler getEconomyApiHandler() { return httpApiServerInit == null ? null : httpApiServerInit.getEconomyApiHandler(); }
    public AdminApiHandler getAdminApiHandler() { return httpApiServerInit == null ? null : httpApiServerInit.getAdminApiHandler(); }


    public String getCachedHealthJson() { return cachedHealthJson; }

    public com.cyririo.sync.voice.VoiceHttpsServer getVoiceHttpsServer() { return voiceHttpsServer; }

    public BlockMutationSidecar getBlockMutationSidecar() { return blockMutationSidecar; }

    public BlockEventSync getBlockEventSync() { return blockEventSyncInstance; }

    public long getStartTimeMs() { return startTimeMs; }

    public PlayerStateSync getPlayerStateSync() { return playerStateSyncInstance; }

    public VoiceRelay getVoiceRelay() { return voiceRelay; }

    public VoiceChatBridge getVoiceChatBridge() { return voiceChatBridge; }

    public VoiceBonusManager getVoiceBonusManager() { return voiceBonusManager; }
    public VoiceHostManager getVoiceHostManager() { return voiceHostManager; }

    public ServerControlManager getServerControlManager() { return serverControlManager; }
    public EconomyManager getEconomyManager() { return economyManager; }
    public com.cyririo.sync.EmailSender getEmailSender() { return emailSender; }
    public ConfigValidator.Report getLastConfigReport() { return lastConfigReport; }

    /**
     * Detects recorded UUIDs whose names collide with the joiner's name
     * under Floodgate normalization. Logs a warning and records each
     * collision in the database.
     *
     * Pure detection — does NOT auto-block.
     */
    public void detectBedrockNameCollision(org.bukkit.entity.Player joiner) {
        // Returns early without a database; an empty effective name also skips the scan.
        if (joiner == null || databaseManager == null) return;
        String joinerName = joiner.getName();
        String joinerUuid = joiner.getUniqueId().toString();
        String joinerEffective = com.cyririo.sync.BedrockNameNormalizer.effectiveName(joinerName);
        if (joinerEffective.isEmpty()) return;

        // Scans every distinct recorded name and UUID pair, so the work grows with the number of
        // players ever recorded.
        java.util.List<java.util.Map<String, Object>> rows =
            databaseManager.getDistinctPlayerNameUuids();
        for (java.util.Map<String, Object> row : rows) {
            // Missing columns become empty strings; rows without a UUID and rows with the joiner's
            // own UUID are skipped, so a player is never reported against themselves.
            String otherUuid = row.get("uuid") == null ? "" : row.get("uuid").toString();
            String otherName = row.get("name") == null ? "" : row.get("name").toString();
            if (otherUuid.isEmpty() || otherUuid.equals(joinerUuid)) continue;
            // Each matching row is logged and recorded on its own, so a name that matches three
            // other UUIDs yields three records; only the first eight UUID characters are printed.
            if (com.cyririo.sync.BedrockNameNormalizer.collides(joinerName, otherName)) {
                // Log + persist only; an admin reviews the collision.
                getLogger().warning("[CollisionDetect] Name collision under Floodgate "
                    + "normalization — " + joinerName + " ("
                    + joinerUuid.substring(0, 8) + ") collides with "
                    + otherName + " (" + otherUuid.substring(0, 8)
                    + ") on effective name '" + joinerEffective + "'. "
                    + "Admin review recommended — dashboard → Anti-Cheat "
                    + "→ Bedrock collisions.");
                databaseManager.recordNameCollision(
                    joinerUuid, joinerName,
                    otherUuid, otherName,
                    joinerEffective);
            }
        }
    }

    // Re-run the config validator and keep the latest report.
    public void refreshConfigValidation() {
        try {
            // On failure the previous report is kept, so getLastConfigReport still returns the
            // last successful result.
            this.lastConfigReport = ConfigValidator.validate(this);
        } catch (Throwable t) {
            getLogger().warning("[Validator] re-run threw: " + t.getMessage());
        }
    }

    public GhostPlayerManager getGhostPlayerManager() { return ghostPlayerManager; }
    public FakeHumanGhostManager getFakeHumanGhostManager() { return fakeHumanGhostManager; }
    public ReplicationStream getReplicationStream() { return replicationStream; }

    public MobReplicationStream getMobReplicationStream() { return mobReplicationStream; }
    public GhostMobManager getGhostMobManager() { return ghostMobManager; }
    public TelemetryManager getTelemetryManager() { return telemetryManager; }
    public AdminCommands getAdminCommands() { return adminCommands; }
    public AdminDashboardGUI getAdminDashboardGUI() { return adminDashboardGUI; }

    public NMSAdapter getNmsAdapter() { return nmsAdapter; }

    // Recent local consumes per target UUID as {timestamp, amount bits}, so a
    // cross-node double receive within CONSUME_RACE_WINDOW_MS can be reversed.
    private final java.util.Map<String, long[]> recentConsumes = new ConcurrentHashMap<>();

    /**
     * 30 000 ms, 30 seconds: a consume older than this is neither reversed nor kept by the prune.
     */
    private static final long CONSUME_RACE_WINDOW_MS = 30_000L;

    /** Record a successful local consume for the target UUID. */
    public void recordRecentConsume(String targetUuid, double amount) {
        if (targetUuid == null) return;
        // The amount is stored as raw long bits so it fits in one long[] with the timestamp and
        // decodes back to the exact double; a second consume for the same UUID replaces the first.
        recentConsumes.put(targetUuid, new long[]{
            System.currentTimeMillis(),
            Double.doubleToRawLongBits(amount),
        });
        // Opportunistic prune — keep the map small.
        long cutoff = System.currentTimeMillis() - CONSUME_RACE_WINDOW_MS;
        // removeIf walks the whole map on each record; an entry from 31 seconds ago is dropped,
        // one from 29 seconds ago stays.
        recentConsumes.entrySet().removeIf(e -> e.getValue()[0] < cutoff);
    }

    /** Reconcile a peer-reported consume against recentConsumes. If a local
        consume for the same targetUuid is within CONSUME_RACE_WINDOW_MS,
        withdraw that amount again. Returns true if the reversal succeeded. */
    public boolean handlePeerConsumeReport(String targetUuid) {
        if (targetUuid == null || economyManager == null) return false;
        // The entry is removed before any check, so each recorded consume can be reversed at most
        // once and an expired one is discarded as well.
        long[] entry = recentConsumes.remove(targetUuid);
        if (entry == null) return false;
        long when = entry[0];
        double amount = Double.longBitsToDouble(entry[1]);
        // An entry recorded 12 000 ms ago is reversed; one from 45 000 ms ago is not.
        if (System.currentTimeMillis() - when > CONSUME_RACE_WINDOW_MS) return false;
        // Reverse the local deposit; the player name is unknown here.
        try {
            // A malformed UUID string makes fromString throw, which the catch below turns into
            // false.
            java.util.UUID uuid = java.util.UUID.fromString(targetUuid);
            // The name is passed as "?" because only the UUID is stored; the amount is the exact
            // value recorded by recordRecentConsume.
            boolean ok = economyManager.withdraw(uuid, "?", amount);
            getLogger().warning("[Pay/race] Cross-node pending-deposit race detected for UUID "
                + targetUuid + " (amount=" + economyManager.formatAmount(amount)
                + " credited locally " + (System.currentTimeMillis() - when) + " ms ago; "
                + "peer also consumed). Reversal "
                + (ok ? "OK" : "FAILED — manual adjust needed."));
            return ok;
        } catch (Throwable t) {
            getLogger().warning("[Pay/race] race detected but reversal threw: " + t.getMessage());
            return false;
        }
    }

    // Players flagged for a pending voice reconnect; each flag is consumed once.
    private final java.util.Set<java.util.UUID> pendingVoiceReconnect =
        java.util.concurrent.ConcurrentHashMap.newKeySet();

    public void markPendingVoiceReconnect(java.util.UUID uuid) {
        if (uuid == null) return;
        pendingVoiceReconnect.add(uuid);
    }

    /**
     * remove returns true only on the first call after a mark, so one mark yields at most one
     * reconnect.
     */
    public boolean consumePendingVoiceReconnect(java.util.UUID uuid) {
        if (uuid == null) return false;
        return pendingVoiceReconnect.remove(uuid);
    }

    // Shows an announcement to every online player: title + subtitle,
    // action bar, chat line and a sound cue. Text is capped at 200 chars.
    public void broadcastVoiceAnnouncement(String text, boolean fromPeer) {
        if (text == null || text.isEmpty()) return;
        // A 250-character text keeps its first 200 characters; shorter text is used as is, and
        // null or empty text was already ignored.
        String safe = text.length() > 200 ? text.substring(0, 200) : text;
        String title = ChatColor.RED + "\uD83D\uDD0A ANNOUNCEMENT";
        String subtitle = ChatColor.YELLOW + safe;
        String chatLine = ChatColor.RED + "" + ChatColor.BOLD + "[BROADCAST] "
            + ChatColor.RESET + ChatColor.YELLOW + safe;
        // Build the action-bar component once, outside the loop.
        Component actionbarComp = Component.text(subtitle);
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Each player gets their own try, so one failing delivery is logged at fine level and
            // the rest still receive the announcement.
            try {
                // Fade-in 5, stay 60 and fade-out 10 ticks: a quarter second, three seconds and
                // half a second.
                p.sendTitle(title, subtitle, 5, 60, 10);
                p.sendActionBar(actionbarComp);
                p.sendMessage(chatLine);
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1.0f, 1.0f);
            } catch (Throwable t) {
                getLogger().fine("[VoiceBroadcast] delivery failed for "
                    + p.getName() + ": " + t.getMessage());
            }
        }
        // The count is read again after the loop and includes players whose delivery failed.
        getLogger().info("[VoiceBroadcast] " + (fromPeer ? "relayed from peer" : "local-origin")
            + " — delivered to " + Bukkit.getOnlinePlayers().size()
            + " players. text='" + safe + "'");
    }
}
