// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Runs one handler of a listener for an event. */
public interface EventExecutor {

    void execute(Listener listener, Event event) throws EventException;
}
