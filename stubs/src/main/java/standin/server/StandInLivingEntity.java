// Stand-in of the Paper server (not the real server): only what DeathPenalty and its libraries call.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import standin.server.inventory.StandInEntityEquipment;

/**
 * A living entity: health under the max-health attribute (its only attribute here), potion effects,
 * equipment and the player who killed it.
 */
public abstract class StandInLivingEntity extends StandInEntity implements LivingEntity {

    private final MaxHealth maxHealth;
    private double health;
    private final Map<PotionEffectType, ActiveEffect> effects = new LinkedHashMap<>();
    private Player killer;

    protected StandInLivingEntity(StandInServer server, EntityType type, Location location, double maxHealth) {
        super(server, type, location);
        this.maxHealth = new MaxHealth(maxHealth);
        this.health = maxHealth;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + getMaxHealth());
        }
        boolean alive = !isDead();
        this.health = health;
        if (health == 0 && alive) {
            die(null);
        }
    }

    public double getMaxHealth() {
        return maxHealth.getValue();
    }

    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0;
    }

    /** Death with its event, drops and experience; {@code killerEntity} may be null. */
    protected abstract void die(StandInEntity killerEntity);

    /** Sets the health as the game does after a death or a respawn, without the range check. */
    protected void restoreHealth(double value) {
        health = Math.min(value, getMaxHealth());
    }

    /** Max health for MAX_HEALTH; null for other attributes. */
    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    /** Always full: nothing in the stand-in uses up air (no water, no EntityAirChangeEvent). */
    @Override
    public int getRemainingAir() {
        return 300;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    /**
     * As the game does: an effect replaces the one of its type when stronger, or as strong and longer. Effects run
     * out with the server's ticks (their duration counts from when they were added).
     */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = getPotionEffect(effect.getType());
        if (old != null && (effect.getAmplifier() < old.getAmplifier() || effect.getAmplifier() == old.getAmplifier()
                && (old.getDuration() < 0 || effect.getDuration() >= 0 && effect.getDuration() <= old.getDuration()))) {
            return false;
        }
        effects.put(effect.getType(), new ActiveEffect(effect, server.currentTick()));
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    /** The effect with its remaining duration, or null. */
    public PotionEffect getPotionEffect(PotionEffectType type) {
        ActiveEffect active = effects.get(type);
        PotionEffect now = active == null ? null : active.remaining(server.currentTick());
        if (active != null && now == null) {
            effects.remove(type, active);
        }
        return now;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        List<PotionEffect> active = new ArrayList<>();
        for (PotionEffectType type : new ArrayList<>(effects.keySet())) {
            PotionEffect effect = getPotionEffect(type);
            if (effect != null) {
                active.add(effect);
            }
        }
        return active;
    }

    protected void clearPotionEffects() {
        effects.clear();
    }

    /** An effect and the tick it was added at; a negative duration never runs out. */
    private record ActiveEffect(PotionEffect effect, long since) {
        PotionEffect remaining(long tick) {
            if (effect.getDuration() < 0) {
                return effect;
            }
            int left = (int) (effect.getDuration() - (tick - since));
            return left <= 0 ? null : new PotionEffect(effect.getType(), left, effect.getAmplifier(),
                    effect.isAmbient(), effect.hasParticles(), effect.hasIcon());
        }
    }

    @Override
    public abstract EntityEquipment getEquipment();

    /** What the entity drops on death besides its inventory: guaranteed equipment (drop chance 1 or more). */
    protected List<ItemStack> equipmentDrops() {
        List<ItemStack> drops = new ArrayList<>();
        if (getEquipment() instanceof StandInEntityEquipment equipment && equipment.getHelmet() != null
                && equipment.getHelmetDropChance() >= 1f) {
            drops.add(equipment.getHelmet().clone());
        }
        return drops;
    }

    @Override
    public void setRemoveWhenFarAway(boolean remove) {
        trait("kept-when-far", !remove);
    }

    @Override
    public void setAI(boolean ai) {
        trait("no-ai", !ai);
    }

    @Override
    public void setCollidable(boolean collidable) {
        trait("not-collidable", !collidable);
    }

    /** Never asleep here, so menus always open. */
    @Override
    public boolean isSleeping() {
        return false;
    }

    /** The max-health attribute: a base value and no modifiers; lowering it lowers the health with it. */
    private final class MaxHealth implements AttributeInstance {
        private double base;

        MaxHealth(double base) {
            this.base = base;
        }

        @Override
        public void setBaseValue(double value) {
            base = value;
            if (health > value) {
                health = value;
            }
        }

        @Override
        public double getValue() {
            return base;
        }
    }
}
