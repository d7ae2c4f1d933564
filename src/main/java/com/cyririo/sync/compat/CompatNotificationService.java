package com.cyririo.sync.compat;

import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.WhatsAppNotifier;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Tells admins about compatibility transitions only: new issues and severity changes go to the
 * log, to online players with {@code nova.admin} and, as one message per scan, to WhatsApp;
 * resolved issues go to the log and to online admins.
 */
public final class CompatNotificationService {

    private final NovaSyncPlugin plugin;
    /** May be null when WhatsApp is not set up. */
    private final WhatsAppNotifier whatsApp;

    public CompatNotificationService(NovaSyncPlugin plugin, WhatsAppNotifier whatsApp) {
        this.plugin = plugin;
        this.whatsApp = whatsApp;
    }

    public void dispatch(CompatIssueManager.Transitions tr) {
        if (tr == null || tr.isEmpty()) return;
        List<String> lines = new ArrayList<>();
        List<CompatIssue> raised = new ArrayList<>(tr.appeared);
        raised.addAll(tr.severityChanged);
        for (CompatIssue i : raised) {
            String text = i.severity() + ": " + i.title()
                + (i.fixText() != null && !i.fixText().isEmpty() ? " — " + i.fixText() : "");
            if (i.severity() == Severity.BLOCKER) plugin.getLogger().warning("[Compat] " + text);
            else plugin.getLogger().info("[Compat] " + text);
            lines.add((i.severity() == Severity.BLOCKER ? "§c" : "§e") + "[Compat] " + text);
        }
        for (String title : tr.resolved) {
            plugin.getLogger().info("[Compat] Resolved: " + title);
            lines.add("§a[Compat] Resolved: " + title);
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!p.hasPermission("nova.admin")) continue;
                for (String l : lines) p.sendMessage(l);
            }
        });
        if (whatsApp != null && !raised.isEmpty()) {
            StringBuilder sb = new StringBuilder("⚠ *Compatibility check*");
            for (CompatIssue i : raised) sb.append("\n").append(i.severity()).append(": ").append(i.title());
            try { whatsApp.send(sb.toString()); } catch (Throwable ignored) {}
        }
    }
}
