// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Fired when an entity would die and may be saved by a totem. The server fires it cancelled when the entity
 * holds no totem ({@code hand} is then null); un-cancelling saves it.
 */
public class EntityResurrectEvent extends EntityEvent implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private final EquipmentSlot hand;
    private boolean cancelled;

    public EntityResurrectEvent(LivingEntity what, EquipmentSlot hand) {
        super(what);
        this.hand = hand;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
