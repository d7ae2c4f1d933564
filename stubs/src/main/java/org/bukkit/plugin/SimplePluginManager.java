// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class SimplePluginManager implements PluginManager {
    private record Registration(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {}

    private final Server server;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public SimplePluginManager(Server server) { this.server = server; }

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase()); }
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }
    public void enablePlugin(Plugin plugin) { if (plugin instanceof JavaPlugin jp) JavaPluginLoader.enable(jp); }
    public void disablePlugin(Plugin plugin) { if (plugin instanceof JavaPlugin jp) JavaPluginLoader.disable(jp); }

    /**
     * Registers even for a plugin that is not enabled, unlike Bukkit, which throws
     * IllegalPluginAccessException.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) methods.addAll(List.of(c.getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            registerEvent(m.getParameterTypes()[0].asSubclass(Event.class), listener, h.priority(), (l, e) -> {
                try { m.invoke(l, e); } catch (InvocationTargetException ex) { throw ex.getCause() instanceof Exception x ? x : new RuntimeException(ex.getCause()); }
            }, plugin, h.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        registrations.add(new Registration(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    public void unregisterListeners(Plugin plugin) { registrations.removeIf(r -> r.plugin() == plugin); }

    /**
     * Runs on any thread, unlike Bukkit, which throws IllegalStateException for a synchronous
     * event called off the main thread.
     */
    public void callEvent(Event event) {
        List<Registration> matching = registrations.stream().filter(r -> r.type().isInstance(event))
                .sorted(Comparator.comparing(Registration::priority)).toList();
        for (Registration r : matching) {
            if (!r.plugin().isEnabled()) continue;
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try { r.executor().execute(r.listener(), event); }
            catch (Throwable t) {
                r.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + r.plugin().getName(), t);
            }
        }
    }
}
