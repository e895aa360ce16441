package com.github.calneria.deathpenalty.debuff;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.scheduler.TaskHandle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Respawn debuff: health and food are lowered once, then kept from regenerating above those caps
 * until the duration ends or the player dies again.
 */
public class DebuffManager implements Listener {

    private static final int FOOD_LEVEL_MAX_VALUE = 20;
    /** Health never drops below half a heart, so the debuff itself cannot kill. */
    public static final double MIN_HEALTH = 1.0;

    private static DeathPenaltyPlugin plugin;
    private static final Map<UUID, Debuff> debuffs = new ConcurrentHashMap<>();

    /** Caps held for one player; timer is null for a debuff that lasts until the next death. */
    private record Debuff(double healthCap, int foodCap, TaskHandle timer) {
    }

    public DebuffManager(DeathPenaltyPlugin plugin) {
        DebuffManager.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Sets health to max health minus removeHealth, food to 20 minus removeFood and saturation to
     * the target. durationSeconds of 0 (or less) keeps the caps until the next death.
     */
    public static void applyDebuff(Player player, double removeHealth, int removeFood, float saturation, int durationSeconds) {
        UUID uuid = player.getUniqueId();
        end(uuid);

        double maxHealth = getMaxHealth(player);
        double health = Math.min(maxHealth, Math.max(MIN_HEALTH, maxHealth - Math.max(0.0, removeHealth)));
        int food = Math.min(FOOD_LEVEL_MAX_VALUE, Math.max(0, FOOD_LEVEL_MAX_VALUE - removeFood));
        player.setHealth(health);
        player.setFoodLevel(food);
        player.setSaturation(Math.max(0F, saturation));

        if (removeHealth <= 0 && removeFood <= 0) {
            return;
        }
        TaskHandle timer = null;
        if (durationSeconds > 0) {
            timer = plugin.getPluginScheduler().runEntityLater(player, durationSeconds * 20L, () -> debuffs.remove(uuid));
        }
        debuffs.put(uuid, new Debuff(health, food, timer));
    }

    /** Ends every debuff and cancels its timer. */
    public static void cancelAll() {
        for (UUID uuid : debuffs.keySet()) {
            end(uuid);
        }
    }

    private static void end(UUID uuid) {
        Debuff debuff = debuffs.remove(uuid);
        if (debuff != null && debuff.timer() != null) {
            debuff.timer().cancel();
        }
    }

    private static double getMaxHealth(Player player) {
        AttributeInstance attr = player.getAttribute(Attribute.MAX_HEALTH);
        return attr == null ? 20.0 : attr.getValue();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRegainHealth(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        Debuff debuff = debuffs.get(player.getUniqueId());
        if (debuff == null) return;
        double room = debuff.healthCap() - player.getHealth();
        if (room <= 0) {
            event.setCancelled(true);
        } else if (event.getAmount() > room) {
            event.setAmount(room);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        Debuff debuff = debuffs.get(player.getUniqueId());
        // Only a rise past the cap is held back; hunger still drains as usual.
        if (debuff != null && event.getFoodLevel() > debuff.foodCap()) {
            event.setFoodLevel(Math.max(debuff.foodCap(), player.getFoodLevel()));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        end(event.getEntity().getUniqueId());
    }
}
