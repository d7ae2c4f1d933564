// Stand-in for the Paper server implementation (CraftBukkit), written from the plug-in's calls; not the real server.
package org.bukkit.craftbukkit.scheduler;

import java.util.Comparator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class CraftScheduler implements BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner; final Runnable body; final boolean sync; final long period;
        long next; volatile boolean cancelled, running;
        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner; this.body = body; this.sync = sync; this.period = period; next = tick + Math.max(1, delay);
        }
        public int getTaskId() { return id; }
        public boolean isCancelled() { return cancelled; }
        public void cancel() { cancelTask(id); }
        void run() {
            running = true;
            try { body.run(); }
            catch (Throwable t) { (owner != null ? owner.getLogger() : java.util.logging.Logger.getLogger("Server")).log(Level.WARNING, "Task #" + id + (owner != null ? " for " + owner.getName() : "") + " generated an exception", t); }
            finally { running = false; if (period <= 0) tasks.remove(id); }
        }
    }

    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.<Task>comparingLong(t -> t.next).thenComparingInt(t -> t.id));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "Craft Scheduler Thread"); t.setDaemon(true); return t; });
    private final Thread main = new Thread(this::loop, "Server thread");
    private volatile long tick;
    private volatile boolean running;

    public CraftScheduler() {}

    public void start() { running = true; main.start(); }

    public void shutdown() {
        running = false;
        if (Thread.currentThread() != main && main.isAlive()) try { main.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        async.shutdown();
        try { if (!async.awaitTermination(5, TimeUnit.SECONDS)) async.shutdownNow(); } catch (InterruptedException e) { async.shutdownNow(); }
    }

    public boolean isMainThread() { return Thread.currentThread() == main; }
    public int getCurrentTick() { return (int) tick; }

    // Runs the call on the server thread (directly when already on it, or before the loop starts) and waits for it.
    public <T> T runAndWait(Callable<T> call) throws Exception {
        if (isMainThread() || !main.isAlive()) return call.call();
        CompletableFuture<T> f = new CompletableFuture<>();
        runTask(null, () -> { try { f.complete(call.call()); } catch (Throwable t) { f.completeExceptionally(t); } });
        try { return f.get(); } catch (ExecutionException e) { throw e.getCause() instanceof Exception x ? x : new RuntimeException(e.getCause()); }
    }

    private void loop() {
        long nextAt = System.nanoTime();
        while (running) {
            tick++;
            while (true) {
                Task t;
                synchronized (queue) {
                    t = queue.peek();
                    if (t == null || t.next > tick) break;
                    queue.poll();
                }
                if (t.cancelled) continue;
                if (t.sync) t.run();
                else if (!t.running) { t.running = true; async.execute(t::run); }
                if (t.period > 0 && !t.cancelled) { t.next = tick + t.period; synchronized (queue) { queue.add(t); } }
            }
            nextAt += 50_000_000L;
            long wait = nextAt - System.nanoTime();
            if (wait > 0) try { TimeUnit.NANOSECONDS.sleep(wait); } catch (InterruptedException e) { break; }
            else if (wait < -2_000_000_000L) nextAt = System.nanoTime();
        }
    }

    /**
     * Accepts a null plugin, which runAndWait relies on; the server rejects null and disabled
     * plugins.
     */
    private Task schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        Task t = new Task(plugin, body, sync, delay, period);
        tasks.put(t.id, t);
        if (!sync && delay <= 0 && period <= 0) { t.running = true; async.execute(t::run); return t; }
        synchronized (queue) { queue.add(t); }
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, 0); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, 0); }
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, 0); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, Math.max(1, period)); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, Math.max(1, period)); }
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return runTaskTimer(plugin, task, delay, period).getTaskId(); }

    public void cancelTask(int taskId) {
        Task t = tasks.remove(taskId);
        if (t == null) return;
        t.cancelled = true;
        synchronized (queue) { queue.remove(t); }
    }

    public void cancelTasks(Plugin plugin) { tasks.values().stream().filter(t -> t.owner == plugin).map(t -> t.id).toList().forEach(this::cancelTask); }
}
