// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    /**
     * Before scheduling, this returns false and cancel does nothing; Bukkit throws
     * IllegalStateException for both.
     */
    public synchronized boolean isCancelled() { return task != null && task.isCancelled(); }
    public synchronized void cancel() { if (task != null) task.cancel(); }
    public synchronized int getTaskId() { if (task == null) throw new IllegalStateException("Not scheduled yet"); return task.getTaskId(); }

    public synchronized BukkitTask runTask(Plugin plugin) { check(); return task = Bukkit.getScheduler().runTask(plugin, (Runnable) this); }
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin) { check(); return task = Bukkit.getScheduler().runTaskAsynchronously(plugin, (Runnable) this); }
    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) { check(); return task = Bukkit.getScheduler().runTaskLater(plugin, (Runnable) this, delay); }
    public synchronized BukkitTask runTaskLaterAsynchronously(Plugin plugin, long delay) { check(); return task = Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, (Runnable) this, delay); }
    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) { check(); return task = Bukkit.getScheduler().runTaskTimer(plugin, (Runnable) this, delay, period); }
    public synchronized BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) { check(); return task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, (Runnable) this, delay, period); }

    private void check() { if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId()); }
}
