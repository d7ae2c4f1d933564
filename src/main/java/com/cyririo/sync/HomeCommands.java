/*
 * Handles the four home commands for players. onCommand turns away non-player senders and a null
 * or disabled PlayerHomeManager, then dispatches on the command's name to one handler per command.
 * Each handler checks its own permission and defaults the home name to "home" when no argument is
 * given. It then calls the manager and turns the manager's result into a chat message.
 * onTabComplete offers the sender's own home names that match the first argument as a prefix,
 * ignoring case.
 */
package com.cyririo.sync;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /home /sethome /delhome /homes commands. All four route through
 * PlayerHomeManager.
 *
 * Permissions:
 *   nova.home.use     — /home, /homes
 *   nova.home.create  — /sethome, /delhome
 *
 * Tab completion supports the home name argument by pulling the player's
 * homes from PlayerHomeManager. Completions are filtered to the player
 * and only the names they own.
 */
public class HomeCommands implements CommandExecutor, TabCompleter {

    private final NovaSyncPlugin plugin;

    public HomeCommands(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use home commands.");
            return true;
        }

        // Resolved on every call rather than cached in a field, so a manager that is null or
        // disabled at this moment stops the command before any handler runs.
        PlayerHomeManager hm = plugin.getPlayerHomeManager();
        if (hm == null || !hm.isEnabled()) {
            player.sendMessage(ChatColor.RED + "The home system is currently disabled.");
            return true;
        }

        // Switches on the command's registered name rather than the label the player typed. An
        // alias therefore reaches whichever case its command's name matches, and any name not
        // listed falls to the empty default.
        String cmd = command.getName().toLowerCase();
        switch (cmd) {
            case "home"     -> handleHome(player, hm, args);
            case "sethome"  -> handleSetHome(player, hm, args);
            case "delhome",
                 "deletehome" -> handleDelHome(player, hm, args);
            case "homes",
                 "listhomes"  -> handleListHomes(player, hm);
            default -> { /* not our command — ignore */ }
        }
        // Returning true in every branch, including the ignored default, means the server never
        // prints the command's configured usage text.
        return true;
    }

    // ============================================================
    // /home [name] — teleport to a home
    // ============================================================

    private void handleHome(Player player, PlayerHomeManager hm, String[] args) {
        if (!player.hasPermission("nova.home.use")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use homes.");
            return;
        }

        // With no argument the name "home" is used, the same default as /sethome and /delhome, so
        // the three commands pair up when typed bare.
        String name = args.length > 0 ? args[0] : "home";

        // The cooldown is checked before teleporting so the message can show the seconds left; the
        // COOLDOWN result from teleportTo carries no count.
        int remaining = hm.getRemainingCooldown(player);
        if (remaining > 0) {
            player.sendMessage(ChatColor.RED + "Home teleport on cooldown: "
                    + ChatColor.YELLOW + remaining + "s" + ChatColor.RED + " remaining.");
            return;
        }

        PlayerHomeManager.TeleportOutcome result = hm.teleportTo(player, name);
        // Each result constant gets its own message. The switch has no default, so a result
        // constant not listed here would send nothing.
        switch (result) {
            case OK -> {
                player.sendMessage(ChatColor.GRAY + "Teleporting to home "
                        + ChatColor.YELLOW + name + ChatColor.GRAY + "...");
            }
            case NOT_FOUND -> {
                player.sendMessage(ChatColor.RED + "Home '" + name + "' not found. "
                        + "Use /homes to see your homes.");
            }
            case WORLD_MISSING -> {
                player.sendMessage(ChatColor.RED + "The world for that home isn't loaded.");
            }
            case COOLDOWN -> {
                // Shouldn't fire because we checked above, but safety net.
                player.sendMessage(ChatColor.RED + "Home teleport on cooldown.");
            }
            case DISABLED -> {
                player.sendMessage(ChatColor.RED + "The home system is disabled.");
            }
            // The home exists but belongs to another server; only a message is sent.
            case DIFFERENT_NODE -> {
                player.sendMessage(ChatColor.RED + "That home is on a different server. "
                        + "Cross-server homes not yet supported.");
            }
        }
    }

    // ============================================================
    // /sethome [name] [radius] — set a home at current location
    // ============================================================

    private void handleSetHome(Player player, PlayerHomeManager hm, String[] args) {
        if (!player.hasPermission("nova.home.create")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to set homes.");
            return;
        }

        // A single argument only names the home, and the radius then defaults to 0.
        String name = args.length > 0 ? args[0] : "home";
        int radius;
        // "/sethome base 10" gives radius 10, while "/sethome base x" sends the usage line and
        // returns before createHome, so no home is made.
        try { radius = args.length > 1 ? Integer.parseInt(args[1]) : 0; }
        catch (NumberFormatException e) { player.sendMessage(ChatColor.RED + "Usage: /sethome [name] [radius]"); return; }

        // The home is created at the player's location at this moment; the returned result alone
        // decides which message follows.
        PlayerHomeManager.CreateOutcome result = hm.createHome(player, name,
                player.getLocation(), null, null, null);

        switch (result) {
            case OK -> {
                // The optional radius opts the new home into protection (default permissions, group inheritance).
                if (args.length > 1) hm.updateProtection(player.getUniqueId().toString(), name, radius, null, true);
                // Block coordinates are integers, so a player standing at x = 12.6 is reported at
                // 12.
                player.sendMessage(ChatColor.GREEN + "Home set: "
                        + ChatColor.YELLOW + name + ChatColor.GREEN
                        + " at " + ChatColor.GRAY
                        + String.format("%d, %d, %d",
                            player.getLocation().getBlockX(),
                            player.getLocation().getBlockY(),
                            player.getLocation().getBlockZ()));
            }
            case ALREADY_EXISTS -> {
                player.sendMessage(ChatColor.RED + "You already have a home named '"
                        + name + "'. Delete it first with /delhome " + name);
            }
            case LIMIT_REACHED -> {
                // The limit only drives the wording: a max of 1 prints "1 home" and a max of 3
                // prints "3 homes".
                int max = hm.getMaxPerPlayer();
                player.sendMessage(ChatColor.RED + "You already have "
                        + max + " home" + (max != 1 ? "s" : "")
                        + ". Use /delhome to remove one first.");
            }
            case INVALID_NAME -> {
                player.sendMessage(ChatColor.RED
                        + "Invalid home name. Use letters, numbers, dashes, underscores (max 32 chars).");
            }
            case DISABLED -> {
                player.sendMessage(ChatColor.RED + "The home system is disabled.");
            }
            case DB_ERROR -> {
                player.sendMessage(ChatColor.RED + "Database error — couldn't save home.");
            }
        }
    }

    // ============================================================
    // /delhome [name] — delete a home
    // ============================================================

    private void handleDelHome(Player player, PlayerHomeManager hm, String[] args) {
        if (!player.hasPermission("nova.home.create")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to manage homes.");
            return;
        }

        String name = args.length > 0 ? args[0] : "home";
        // The home is looked up by the player's UUID string plus the name, and a false return is
        // reported as not found.
        boolean deleted = hm.deleteHome(player.getUniqueId().toString(), name);
        if (deleted) {
            player.sendMessage(ChatColor.YELLOW + "Home '" + name + "' deleted.");
        } else {
            player.sendMessage(ChatColor.RED + "Home '" + name + "' not found.");
        }
    }

    // ============================================================
    // /homes — list all of a player's homes
    // ============================================================

    private void handleListHomes(Player player, PlayerHomeManager hm) {
        if (!player.hasPermission("nova.home.use")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use homes.");
            return;
        }

        java.util.List<PlayerHomeManager.Home> homes =
                hm.listHomes(player.getUniqueId().toString());

        // An empty list ends early with a hint naming both ways to create a home.
        if (homes.isEmpty()) {
            player.sendMessage(ChatColor.GRAY
                    + "You have no homes. Place a sign with "
                    + ChatColor.YELLOW + "[home]" + ChatColor.GRAY
                    + " or use " + ChatColor.YELLOW + "/sethome" + ChatColor.GRAY + ".");
            return;
        }

        // The header shows the count against the limit, e.g. "Your Homes (2/5):".
        player.sendMessage(ChatColor.DARK_AQUA + "Your Homes (" + homes.size() + "/"
                + hm.getMaxPerPlayer() + "):");
        for (PlayerHomeManager.Home h : homes) {
            // Casting to int truncates toward zero, so a stored x of -3.7 is shown as -3.
            player.sendMessage(ChatColor.YELLOW + " " + h.homeName()
                    + ChatColor.GRAY + " — "
                    + h.world() + " "
                    + String.format("%d, %d, %d", (int) h.x(), (int) h.y(), (int) h.z()));
        }
    }

    // ============================================================
    // Tab completion
    // ============================================================

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // Consoles and other non-player senders, as well as a missing manager, get no suggestions.
        if (!(sender instanceof Player player)) return List.of();

        PlayerHomeManager hm = plugin.getPlayerHomeManager();
        if (hm == null) return List.of();

        // Complete the home name argument
        if (args.length == 1) {
            // Both the prefix and each name are lowercased, so "Ba" offers both "base" and "BARN".
            String prefix = args[0].toLowerCase();
            return hm.listHomes(player.getUniqueId().toString()).stream()
                    .map(PlayerHomeManager.Home::homeName)
                    .filter(n -> n.toLowerCase().startsWith(prefix))
                    .collect(Collectors.toList());
        }
        // Arguments after the first get no suggestions.
        return List.of();
    }
}
