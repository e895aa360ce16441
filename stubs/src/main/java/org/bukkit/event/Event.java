// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.event;

/**
 * Base of all events. Each concrete event with its own listeners declares a static {@code getHandlerList()}.
 */
public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    /**
     * @param isAsync true when the event is fired off the main thread
     */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public abstract HandlerList getHandlers();

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
