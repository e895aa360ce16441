// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.entity;

import org.bukkit.attribute.Attributable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Attributable, Damageable {
    int getRemainingAir();

    /** The player who killed this entity, or null. */
    Player getKiller();

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    EntityEquipment getEquipment();

    void setRemoveWhenFarAway(boolean remove);

    void setAI(boolean ai);

    void setCollidable(boolean collidable);

    boolean isSleeping();
}
