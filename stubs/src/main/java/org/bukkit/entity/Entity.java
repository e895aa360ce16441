// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataHolder;

import java.util.concurrent.CompletableFuture;

public interface Entity extends CommandSender, Nameable, PersistentDataHolder {
    Location getLocation();

    World getWorld();

    void setRotation(float yaw, float pitch);

    CompletableFuture<Boolean> teleportAsync(Location location);

    boolean isDead();

    boolean isValid();

    void remove();

    void setCustomNameVisible(boolean flag);

    void setInvulnerable(boolean flag);

    void setPersistent(boolean persistent);

    void setSilent(boolean flag);

    /** The last damage event that hit this entity, or null. */
    EntityDamageEvent getLastDamageCause();

    EntityScheduler getScheduler();
}
