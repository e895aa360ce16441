// Stand-in of the Paper API (not the real server): only what DeathPenalty and its libraries call.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Paper's chat event, fired off the main thread when {@code async} is true. */
public final class AsyncChatEvent extends AbstractChatEvent {

    private static final HandlerList handlers = new HandlerList();

    public AsyncChatEvent(boolean async, Player player, Component message) {
        super(async, player, message);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
