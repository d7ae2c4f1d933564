/*
 * Handles the /zone chat command, which reads zones from the plugin's ZoneManager and can teleport
 * the calling player. onCommand checks the nova.admin permission and that the manager exists, then
 * picks a handler from the first argument, case-insensitively and with aliases. An empty or
 * unknown subcommand prints help. Every path returns true, so Bukkit never adds its own usage
 * message.
 */
package com.cyririo.sync;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /zone — in-game shortcuts for ZoneManager. Zones are created from the
 * dashboard; these are convenience quick-actions admins can run from chat.
 *
 *   /zone tp <name>     — teleport to zone center
 *   /zone list          — zone list with type + type color
 *   /zone info <name>   — details (world, coords, shape, type, enter/exit msg)
 *
 * Permission: nova.admin.
 */
public final class ZoneCommand implements CommandExecutor {

  private final NovaSyncPlugin plugin;

  public ZoneCommand(NovaSyncPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // Permission is checked first, so a sender without nova.admin gets the permission message even
    // when the zone system is not initialized.
    if (!sender.hasPermission("nova.admin")) {
      sender.sendMessage("§cYou don't have permission to use /zone.");
      return true;
    }
    ZoneManager zm = plugin.getZoneManager();
    // The manager can be null, so this check lets every handler treat zm as non-null.
    if (zm == null) {
      sender.sendMessage("§cZone system not initialized.");
      return true;
    }

    if (args.length == 0) {
      sendHelp(sender);
      return true;
    }
    // Only the subcommand is lowercased; the zone name in args[1] is passed through as typed, so
    // name matching is whatever findByName does.
    String sub = args[0].toLowerCase();
    switch (sub) {
      case "tp", "teleport" -> handleTp(sender, args, zm);
      case "list", "ls"     -> handleList(sender, zm);
      case "info"            -> handleInfo(sender, args, zm);
      default                -> { sendHelp(sender); }
    }
    return true;
  }

  private void handleTp(CommandSender sender, String[] args, ZoneManager zm) {
    // Teleporting needs a Player, so the console and other senders stop here.
    if (!(sender instanceof Player player)) {
      sender.sendMessage("§cOnly players can teleport.");
      return;
    }
    if (args.length < 2) { sender.sendMessage("§eUsage: /zone tp <name>"); return; }
    String name = args[1];
    ZoneManager.Zone z = zm.findByName(name);
    if (z == null) {
      sender.sendMessage("§cZone '§f" + name + "§c' not found.");
      return;
    }
    // Zones store their world by name, and Bukkit.getWorld returns null when no world of that name
    // is loaded on this server.
    World w = Bukkit.getWorld(z.world());
    if (w == null) {
      sender.sendMessage("§cWorld '§f" + z.world() + "§c' is not loaded on this node. " +
          "The zone exists but you need to be on the server that hosts that world.");
      return;
    }
    // The player's current yaw and pitch are kept, so only the position changes.
    Location loc = new Location(w, z.cx(), z.cy(), z.cz(),
        player.getLocation().getYaw(), player.getLocation().getPitch());
    player.teleport(loc);
    // The int casts truncate toward zero, so a center of (-3.7, 64.2, 10.9) is shown as (-3, 64,
    // 10).
    player.sendMessage("§aTeleported to zone §f" + z.name() + " §7(" + (int) z.cx() + ", "
        + (int) z.cy() + ", " + (int) z.cz() + ")");
  }

  private void handleList(CommandSender sender, ZoneManager zm) {
    List<ZoneManager.Zone> all = zm.getZones();
    if (all.isEmpty()) {
      sender.sendMessage("§7No zones defined yet. Use the dashboard to create one.");
      return;
    }
    sender.sendMessage("§e── Zones (" + all.size() + ") ──");
    for (ZoneManager.Zone z : all) {
      // This switch has no default branch. Adding a zone type without a case here stops the code
      // from compiling.
      String typeColor = switch (z.type()) {
        case SAFE     -> "§a";
        case PVP      -> "§c";
        case CREATIVE -> "§d";
      };
      sender.sendMessage("  §7#" + z.id() + " " + typeColor + z.type().name() +
          " §f" + z.name() + " §8@ " + z.world() +
          " §7(" + (int) z.cx() + ", " + (int) z.cy() + ", " + (int) z.cz() + ")");
    }
    sender.sendMessage("§8Use §f/zone tp <name> §8to teleport.");
  }

  private void handleInfo(CommandSender sender, String[] args, ZoneManager zm) {
    if (args.length < 2) { sender.sendMessage("§eUsage: /zone info <name>"); return; }
    ZoneManager.Zone z = zm.findByName(args[1]);
    if (z == null) { sender.sendMessage("§cZone '§f" + args[1] + "§c' not found."); return; }
    sender.sendMessage("§e── Zone " + z.name() + " ──");
    sender.sendMessage("  §7id:        §f" + z.id());
    sender.sendMessage("  §7type:      §f" + z.type().name());
    sender.sendMessage("  §7world:     §f" + z.world());
    sender.sendMessage("  §7shape:     §f" + z.shape());
    sender.sendMessage("  §7center:    §f(" + z.cx() + ", " + z.cy() + ", " + z.cz() + ")");
    // Sphere zones keep their radius in width. Any other shape, including a "Sphere" with
    // different case, prints width x height x depth.
    if ("sphere".equals(z.shape())) {
      sender.sendMessage("  §7radius:    §f" + z.width());
    } else {
      sender.sendMessage("  §7size:      §f" + z.width() + " x " + z.height() + " x " + z.depth());
    }
    sender.sendMessage("  §7priority:  §f" + z.priority());
    // Enter and exit lines are printed only when the message is non-null and non-empty.
    if (z.enterMessage() != null && !z.enterMessage().isEmpty()) {
      sender.sendMessage("  §7enter msg: §f" + z.enterMessage());
    }
    if (z.exitMessage() != null && !z.exitMessage().isEmpty()) {
      sender.sendMessage("  §7exit msg:  §f" + z.exitMessage());
    }
  }

  private void sendHelp(CommandSender sender) {
    sender.sendMessage("§e── /zone ──");
    sender.sendMessage("  §f/zone tp <name>   §7— teleport to zone center");
    sender.sendMessage("  §f/zone list        §7— list all zones");
    sender.sendMessage("  §f/zone info <name> §7— show zone details");
  }
}
