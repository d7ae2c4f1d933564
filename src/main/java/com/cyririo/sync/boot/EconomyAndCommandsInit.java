package com.cyririo.sync.boot;

import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.EconomyCommands;
import com.cyririo.sync.EconomyEventManager;
import com.cyririo.sync.EconomyManager;
import com.cyririo.sync.EconomyRewards;
import com.cyririo.sync.EmailSender;
import com.cyririo.sync.MsgCommand;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.TeleportCommands;
import com.cyririo.sync.VoiceBonusManager;

import org.bukkit.command.PluginCommand;

/**
 * Wires the economy core and player-facing commands:
 *
 *   - EconomyManager + EconomyCommands (/bal, /pay, /baltop, /eco)
 *   - EconomyRewards (mob-kill + playtime + daily-login rewards)
 *   - EconomyEventManager (server-wide events)
 *   - VoiceBonusManager
 *   - EmailSender
 *   - MsgCommand (/msg and aliases)
 *   - TeleportCommands (/tpa, /rtp, /tpaccept, etc.)
 *
 * Optional components that fail to start are logged and returned as null.
 */
public final class EconomyAndCommandsInit {

    private EconomyAndCommandsInit() {}

    /**
     * economyRewards, economyEventManager and voiceBonusManager are null when their setup threw.
     * economyManager and emailSender are always set, because their construction is not guarded.
     */
    public record Result(
            EconomyManager economyManager,
            EconomyRewards economyRewards,
            EconomyEventManager economyEventManager,
            VoiceBonusManager voiceBonusManager,
            EmailSender emailSender
    ) { }

    /**
     * The economy manager is built unguarded on purpose, since every economy command and reward
     * hook depends on it. If it throws, the whole init fails.
     */
    public static Result init(NovaSyncPlugin plugin, DatabaseManager databaseManager) {
        EconomyManager economyManager = new EconomyManager(plugin, databaseManager);
        EconomyCommands econCommands = new EconomyCommands(plugin, economyManager);
        // One executor serves every economy label; labels missing from
        // plugin.yml are skipped.
        for (String cmd : new String[]{"bal", "balance", "money", "pay", "baltop", "eco"}) {
            // getCommand returns null for a label not declared in plugin.yml. Such labels are
            // skipped quietly rather than failing startup.
            PluginCommand pc = plugin.getCommand(cmd);
            if (pc != null) pc.setExecutor(econCommands);
        }

        // Earn-currency hooks. Wrapped in try/catch so a broken economy
        // hook never takes the plugin down.
        EconomyRewards economyRewards = null;
        // Registration happens before start(). If start() throws, the listener is still
        // registered, but the result field stays null.
        try {
            economyRewards = new EconomyRewards(plugin, economyManager);
            plugin.getServer().getPluginManager().registerEvents(economyRewards, plugin);
            economyRewards.start();
            plugin.getLogger().info("[Economy] Earn hooks registered (mob-kill + playtime + daily-login; see economy.earn.* in config)");
        } catch (Throwable t) {
            // Only the message is logged, not the stack trace, so a null message gives "Failed to
            // register earn hooks: null".
            plugin.getLogger().warning("[Economy] Failed to register earn hooks: " + t.getMessage());
        }

        // Server-wide events scheduler.
        EconomyEventManager economyEventManager = null;
        try {
            economyEventManager = new EconomyEventManager(plugin);
            economyEventManager.start();
        } catch (Throwable t) {
            plugin.getLogger().warning("[EconomyEvents] Failed to start: " + t.getMessage());
        }

        // Voice chat bonus.
        VoiceBonusManager voiceBonusManager = null;
        // The same pattern applies here: a failure in start() leaves the listener registered while
        // the returned reference is null.
        try {
            voiceBonusManager = new VoiceBonusManager(plugin);
            plugin.getServer().getPluginManager().registerEvents(voiceBonusManager, plugin);
            voiceBonusManager.start();
        } catch (Throwable t) {
            plugin.getLogger().warning("[VoiceBonus] Failed to start: " + t.getMessage());
        }

        // Email notifications.
        EmailSender emailSender = new EmailSender(plugin);

        // Direct-message command and its aliases.
        MsgCommand msgCommand = new MsgCommand(plugin);
        for (String cmd : new String[]{"msg", "tell", "w", "whisper", "pm"}) {
            PluginCommand pc = plugin.getCommand(cmd);
            if (pc != null) pc.setExecutor(msgCommand);
        }

        // /tpa teleport-request system + /rtp. Always enabled; does not
        // depend on the economy layer.
        TeleportCommands teleCommands = new TeleportCommands(plugin);
        // Teleport commands are wired whether or not the earlier economy pieces failed, because
        // they take no economy reference.
        for (String cmd : new String[]{"tpa", "tpaccept", "tpadeny", "tpacancel",
                                        "tpatoggle", "tpaauto", "rtp"}) {
            PluginCommand pc = plugin.getCommand(cmd);
            if (pc != null) pc.setExecutor(teleCommands);
        }

        return new Result(economyManager, economyRewards, economyEventManager,
                          voiceBonusManager, emailSender);
    }
}
