// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.function.Predicate;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * The listeners of one event type, grouped by priority. Every instance is kept in a static registry so that
 * {@link #unregisterAll(Listener)} reaches all of them.
 */
public class HandlerList {

    private static final List<HandlerList> ALL = new ArrayList<>();

    private final EnumMap<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private RegisteredListener[] baked;

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) {
            slots.put(priority, new ArrayList<>());
        }
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> slot = slots.get(listener.getPriority());
        if (slot.contains(listener)) {
            throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        }
        slot.add(listener);
        baked = null;
    }

    public static void unregisterAll(Listener listener) {
        unregisterEverywhere(registered -> registered.getListener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        unregisterEverywhere(registered -> registered.getPlugin() == plugin);
    }

    private static void unregisterEverywhere(Predicate<RegisteredListener> match) {
        List<HandlerList> lists;
        synchronized (ALL) {
            lists = new ArrayList<>(ALL);
        }
        for (HandlerList list : lists) {
            list.unregisterIf(match);
        }
    }

    private synchronized void unregisterIf(Predicate<RegisteredListener> match) {
        boolean changed = false;
        for (List<RegisteredListener> slot : slots.values()) {
            changed |= slot.removeIf(match);
        }
        if (changed) {
            baked = null;
        }
    }

    /** The listeners sorted by priority, LOWEST first. The array must not be modified. */
    public synchronized RegisteredListener[] getRegisteredListeners() {
        if (baked == null) {
            List<RegisteredListener> all = new ArrayList<>();
            for (List<RegisteredListener> slot : slots.values()) {
                all.addAll(slot);
            }
            baked = all.toArray(new RegisteredListener[0]);
        }
        return baked;
    }
}
