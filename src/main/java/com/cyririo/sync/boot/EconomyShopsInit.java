package com.cyririo.sync.boot;

import com.cyririo.sync.GuiShopManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.PlayerShopManager;
import com.cyririo.sync.RewardSignManager;
import com.cyririo.sync.ShopBuyGUI;
import com.cyririo.sync.SignShopManager;
import com.cyririo.sync.TradeGUI;
import com.cyririo.sync.TradeManager;
import com.cyririo.sync.VoteReward;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;

/**
 * Wires shop / trade / vote-reward registrations:
 *
 *   - SignShopManager + RewardSignManager (sign-based shops and rewards)
 *   - GuiShopManager (/shop GUI)
 *   - TradeManager + TradeGUI (/trade interface)
 *   - VoteReward (Votifier/NuVotifier integration via reflection — soft dep)
 *   - PlayerShopManager (chest-backed [buy]/[sell] signs)
 *   - ShopBuyGUI (GUI buying from player shops)
 *
 * Each registration is isolated in its own try/catch; failures are logged
 * and the corresponding result is left null.
 */
public final class EconomyShopsInit {

    private EconomyShopsInit() {}

    /**
     * Every field can be null; each one is set only when its whole try block completed.
     */
    public record Result(
            TradeManager tradeManager,
            PlayerShopManager playerShopManager,
            ShopBuyGUI shopBuyGUI
    ) { }

    /**
     * Wire all shop / trade / vote-reward subsystems using the plugin's
     * database and economy managers.
     */
    public static Result init(NovaSyncPlugin plugin) {
        // Sign-shops: [nova buy] / [nova sell] signs.
        try {
            // The shop managers read the database and economy managers from the plugin, so this
            // must run after those are set on the plugin. A null manager would only show up as a
            // failure inside these guarded blocks.
            plugin.getServer().getPluginManager().registerEvents(
                    new SignShopManager(plugin, plugin.getDatabaseManager(), plugin.getEconomyManager()),
                    plugin);
            plugin.getLogger().info("[Economy] Sign-shop listener registered — [nova buy]/[nova sell] signs recognised");
        } catch (Throwable t) {
            plugin.getLogger().warning("[Economy] Failed to register sign-shop listener: " + t.getMessage());
        }

        // Reward-signs: [nova reward] signs.
        try {
            plugin.getServer().getPluginManager().registerEvents(
                    new RewardSignManager(plugin, plugin.getDatabaseManager(), plugin.getEconomyManager()),
                    plugin);
            plugin.getLogger().info("[Economy] Reward-sign listener registered — [nova reward] signs recognised");
        } catch (Throwable t) {
            plugin.getLogger().warning("[Economy] Failed to register reward-sign listener: " + t.getMessage());
        }

        // GUI shop: /shop opens a chest GUI.
        try {
            GuiShopManager guiShop = new GuiShopManager(plugin, plugin.getDatabaseManager(), plugin.getEconomyManager());
            plugin.getServer().getPluginManager().registerEvents(guiShop, plugin);
            PluginCommand shopCmd = plugin.getCommand("shop");
            if (shopCmd != null) shopCmd.setExecutor(guiShop);
            plugin.getLogger().info("[Economy] GUI shop registered — /shop ready (configure items under economy.gui-shop.items in config.yml)");
        } catch (Throwable t) {
            plugin.getLogger().warning("[Economy] Failed to register /shop: " + t.getMessage());
        }

        // Player-to-player trades via /trade.
        TradeManager tradeManager = null;
        // The ordering inside this block matters. An exception partway through keeps earlier
        // registrations, such as the event listener and the /trade executor, while the local
        // reference is still assigned. In that case the returned tradeManager is non-null even
        // though the warning was logged.
        try {
            tradeManager = new TradeManager(plugin, plugin.getDatabaseManager(), plugin.getEconomyManager());
            plugin.getServer().getPluginManager().registerEvents(tradeManager, plugin);
            PluginCommand tradeCmd = plugin.getCommand("trade");
            if (tradeCmd != null) tradeCmd.setExecutor(tradeManager);
            // Once-per-second check for expired trades
            plugin.getServer().getScheduler().runTaskTimer(plugin, tradeManager::tickTimeouts, 20L, 20L);
            // Drag-and-drop chest interface attached to the trade manager.
            TradeGUI tradeGUI =
                    new TradeGUI(plugin, tradeManager, plugin.getEconomyManager());
            plugin.getServer().getPluginManager().registerEvents(tradeGUI, plugin);
            // The GUI is attached only after it is registered, so the manager never holds a GUI
            // that is receiving no events.
            tradeManager.setTradeGUI(tradeGUI);
            plugin.getLogger().info("[Economy] Trade command + GUI registered — /trade opens 9x6 drag-and-drop chest");
        } catch (Throwable t) {
            plugin.getLogger().warning("[Economy] Failed to register /trade: " + t.getMessage());
        }

        // Voting rewards. Votifier/NuVotifier is a soft dependency, so the
        // event class is loaded via reflection.
        try {
            // Either plugin name counts as present. Class.forName below then confirms that the
            // event class is actually loadable.
            boolean hasVotifier = plugin.getServer().getPluginManager().getPlugin("Votifier") != null
                    || plugin.getServer().getPluginManager().getPlugin("NuVotifier") != null;
            if (hasVotifier) {
                // Loading the class by name keeps compile-time dependencies off Votifier. A
                // missing class goes to the ClassNotFoundException branch, not the general one.
                Class<?> eventClass = Class.forName("com.vexsoftware.votifier.model.VotifierEvent");
                VoteReward voteReward = new VoteReward(plugin, plugin.getDatabaseManager(), plugin.getEconomyManager());
                // Register with an EventExecutor that routes VotifierEvent
                // instances to the reward handler.
                @SuppressWarnings("unchecked")
                Class<? extends Event> eventClassCast = (Class<? extends Event>) eventClass;
                // MONITOR priority runs after all other handlers. Passing true ignores cancelled
                // events. The isInstance check guards against subclasses or unrelated events
                // reaching the executor.
                plugin.getServer().getPluginManager().registerEvent(
                        eventClassCast,
                        voteReward,
                        EventPriority.MONITOR,
                        (listener, event) -> {
                            if (eventClassCast.isInstance(event)) {
                                voteReward.handle(event);
                            }
                        },
                        plugin,
                        true);
                plugin.getLogger().info("[Economy] NuVotifier detected — voting rewards listener registered");
            } else {
                plugin.getLogger().info("[Economy] NuVotifier not installed — voting rewards feature inert (install NuVotifier + configure vote sites to enable)");
            }
        } catch (ClassNotFoundException cnfe) {
            // This branch only triggers when a Votifier plugin is installed, because forName is
            // reached only inside hasVotifier.
            plugin.getLogger().info("[Economy] NuVotifier plugin present but VotifierEvent class not found — voting rewards feature inert");
        } catch (Throwable t) {
            plugin.getLogger().warning("[Economy] Failed to register voting-rewards listener: " + t.getMessage());
        }

        // Chest-backed player shops.
        PlayerShopManager playerShopManager = null;
        try {
            playerShopManager = new PlayerShopManager(plugin, plugin.getDatabaseManager(), plugin.getEconomyManager());
            plugin.getServer().getPluginManager().registerEvents(playerShopManager, plugin);
            plugin.getLogger().info("[Economy] Player-shop listener registered — chest-backed [buy]/[sell] signs recognised");
        } catch (Throwable t) {
            plugin.getLogger().warning("[Economy] Failed to register player-shop listener: " + t.getMessage());
        }

        // GUI buying for the Player Shops menu.
        ShopBuyGUI shopBuyGUI = null;
        try {
            // Argument order differs from the other managers: economy comes before database here.
            shopBuyGUI = new ShopBuyGUI(plugin, plugin.getEconomyManager(), plugin.getDatabaseManager());
            plugin.getServer().getPluginManager().registerEvents(shopBuyGUI, plugin);
            plugin.getLogger().info("[Economy] ShopBuyGUI registered — Player Shops menu now supports GUI buying");
        } catch (Throwable t) {
            plugin.getLogger().warning("[Economy] Failed to register ShopBuyGUI: " + t.getMessage());
        }

        return new Result(tradeManager, playerShopManager, shopBuyGUI);
    }
}
