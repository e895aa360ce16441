// Stand-in of the Paper API (not the real server): only what DeathPenalty and its libraries call.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** Paper's chat event base: the message is an adventure {@link Component}. */
public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {

    private final Component message;
    private boolean cancelled;

    AbstractChatEvent(boolean async, Player player, Component message) {
        super(player, async);
        this.message = message;
    }

    public final Component message() {
        return message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
