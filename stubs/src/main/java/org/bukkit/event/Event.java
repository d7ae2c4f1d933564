// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.event;

/**
 * Unlike Bukkit, subclasses here need no HandlerList or getHandlers.
 */
public abstract class Event {
    private final boolean async;
    public Event() { this(false); }
    public Event(boolean isAsync) { async = isAsync; }
    public final boolean isAsynchronous() { return async; }
}
