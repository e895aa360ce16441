package com.github.calneria.deathpenalty.stability;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.scheduler.TaskHandle;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit event listener and scheduler for the Soul Instability system.
 *
 * <h2>Events handled</h2>
 * <ul>
 *   <li>{@link PlayerJoinEvent} - loads player data, starts the survival ticker.</li>
 *   <li>{@link PlayerQuitEvent} - unloads player data, cancels the survival ticker.</li>
 *   <li>{@link PlayerBedLeaveEvent} - awards instability reduction after sleeping.</li>
 *   <li>{@link PlayerInteractEvent} - consumes Soul Shards for instability reduction.</li>
 * </ul>
 *
 * <h2>Survival ticker</h2>
 * When the survival ticker is enabled, a per-player repeating task reduces
 * instability points by the configured amount at the configured interval.
 *
 * <h2>Bed recovery</h2>
 * After sleeping in a bed for at least 100 ticks (or sleeping deeply), the
 * player recovers the configured number of instability points. A per-player
 * 1-minute cooldown prevents repeated recovery by entering/exiting the bed.
 */
public class StabilityListener implements Listener {

    private final DeathPenaltyPlugin plugin;
    private final StabilityManager stabilityManager;

    /** One repeating survival-ticker task per online player. */
    private final Map<UUID, TaskHandle> survivalTasks = new ConcurrentHashMap<>();

    /** Tracks the last bed-recovery timestamp per player to enforce the 60 s cooldown. */
    private final Map<UUID, Long> lastBedRecovery = new ConcurrentHashMap<>();

    public StabilityListener(DeathPenaltyPlugin plugin, StabilityManager stabilityManager) {
        this.plugin = plugin;
        this.stabilityManager = stabilityManager;
        // Construction registers the handlers, so building a second instance registers them twice.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // Start tickers for players already online
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            // No join event fires for players who are already online, so their tickers are started
            // here.
            startSurvivalTicker(p);
        }
    }

    // ======================== Public API ========================

    public void cancelAllTasks() {
        // Clears the bed cooldowns as well, so the next bed exit qualifies at once.
        for (TaskHandle task : survivalTasks.values()) {
            if (task != null) task.cancel();
        }
        survivalTasks.clear();
        lastBedRecovery.clear();
    }

    public void restartAllTasks() {
        for (TaskHandle task : survivalTasks.values()) {
            if (task != null) task.cancel();
        }
        // Bed cooldowns are kept across a restart. If the system or ticker is off, all tickers
        // stay cancelled.
        survivalTasks.clear();
        if (!stabilityManager.isEnabled() || !stabilityManager.isSurvivalTickerEnabled()) return;
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            startSurvivalTicker(p);
        }
    }

    // ======================== Events ========================

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Data is loaded even when the ticker is disabled; startSurvivalTicker then returns early.
        stabilityManager.loadPlayer(player.getUniqueId(), player.getName());
        startSurvivalTicker(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();

        // The task is removed before unloading, so it cannot tick for a player whose data is gone.
        TaskHandle task = survivalTasks.remove(uuid);
        if (task != null) task.cancel();

        lastBedRecovery.remove(uuid);
        stabilityManager.unloadPlayer(uuid);
    }

    // ------------------------------------------------------------------
    // Survival ticker
    // ------------------------------------------------------------------

    /**
     * Starts (or restarts) the per-player repeating survival ticker. The
     * interval and reduction amount come from {@link StabilityManager}.
     */
    private void startSurvivalTicker(Player player) {
        if (!stabilityManager.isEnabled() || !stabilityManager.isSurvivalTickerEnabled()) return;

        UUID uuid = player.getUniqueId();
        // Cancelling any existing task keeps one ticker per player, even on repeated joins or
        // restarts.
        TaskHandle old = survivalTasks.remove(uuid);
        if (old != null) old.cancel();

        // Converts seconds to ticks at 20 per second, e.g. 30 s gives 600. The same value is used
        // as the first delay, so the first reduction comes after one full interval.
        long intervalTicks = stabilityManager.getSurvivalTickerIntervalSeconds() * 20L;
        TaskHandle newTask = plugin.getPluginScheduler().repeatEntity(player, intervalTicks, intervalTicks, task -> {
            // The task is not cancelled while the player is dead; it resumes after respawn and
            // ends only on quit or restart.
            if (!player.isOnline() || player.isDead()) return;
            int current = stabilityManager.getInstability(uuid);
            // Players who are already stable get no reduction and no message.
            if (current <= 0) return;
            int recoverPoints = stabilityManager.getSurvivalTickerPoints();
            int remaining = stabilityManager.reduceInstability(uuid, recoverPoints);
            // %points% shows the configured amount, not the amount actually removed. With 2 points
            // left and 5 configured, it reports 5 and a current value of 0.
            String msg = stabilityManager.getMsgRecoveredPassive()
                    .replace("%points%", String.valueOf(recoverPoints))
                    .replace("%current%", String.valueOf(remaining))
                    .replace("%max%", String.valueOf(stabilityManager.getMaxInstability()));
            if (msg != null && !msg.isEmpty()) MessageUtils.sendMessage(player, msg);
        });
        // If the scheduler returns null, nothing is tracked for this player.
        if (newTask != null) survivalTasks.put(uuid, newTask);
    }

    // ------------------------------------------------------------------
    // Bed recovery
    // ------------------------------------------------------------------

    /**
     * Awards an instability reduction when the player leaves a bed.
     * A 60-second cooldown per player prevents rapid bed-based farming.
     * The player must have slept for at least 100 ticks or be deeply
     * sleeping to qualify.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerBedLeave(PlayerBedLeaveEvent event) {
        if (!stabilityManager.isEnabled() || !stabilityManager.isBedSleepEnabled()) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        int current = stabilityManager.getInstability(uuid);
        // A stable player does not use up the cooldown.
        if (current <= 0) return;

        // Require at least 5 seconds of actual sleep (100 ticks)
        if (player.getSleepTicks() < 100 && !player.isDeeplySleeping()) return;

        // 1-minute per-player cooldown
        long now = System.currentTimeMillis();
        Long lastRecovery = lastBedRecovery.get(uuid);
        // Uses wall-clock milliseconds; 60_000 is 60 s. The timestamp is recorded before the
        // reduction, so the cooldown starts even if reducing fails.
        if (lastRecovery != null && now - lastRecovery < 60_000L) return;
        lastBedRecovery.put(uuid, now);

        int pointsRecovered = stabilityManager.getBedSleepPoints();
        // The return value is unused; the bed message has no %current% placeholder.
        stabilityManager.reduceInstability(uuid, pointsRecovered);

        // Feedback
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.7f, 1.2f);
        // A particle failure is swallowed so that the message is still sent.
        try {
            player.getWorld().spawnParticle(Particle.HEART,
                    player.getLocation().add(0, 1.2, 0), 4, 0.2, 0.2, 0.2, 0.05);
        } catch (Throwable ignored) {}

        String msg = stabilityManager.getMsgRecoveredBed()
                .replace("%points%", String.valueOf(pointsRecovered))
                .replace("%max%", String.valueOf(stabilityManager.getMaxInstability()));
        MessageUtils.sendMessage(player, msg);
    }

    // ------------------------------------------------------------------
    // Soul Shard consumption
    // ------------------------------------------------------------------

    /**
     * Intercepts right-clicks with a Soul Shard item, consumes one shard,
     * and reduces the player's instability by the shard's point value.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!stabilityManager.isEnabled() || !stabilityManager.isItemRecoveryEnabled()) return;

        org.bukkit.inventory.EquipmentSlot hand = event.getHand();
        // The event can fire once for each hand; only the hand that holds a shard passes the shard
        // check below.
        if (hand == null || (hand != org.bukkit.inventory.EquipmentSlot.HAND
                && hand != org.bukkit.inventory.EquipmentSlot.OFF_HAND)) return;

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack item = event.getItem();
        if (item == null || !stabilityManager.isSoulShardItem(item)) return;

        // Cancelled at HIGH priority whenever a shard is used, so the item's default action never
        // happens. This includes the already-stable case below.
        event.setCancelled(true);

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        int current = stabilityManager.getInstability(uuid);
        // An already-stable player keeps the shard, because consumption happens only after this
        // check.
        if (current <= 0) {
            MessageUtils.sendMessage(player, "<green>Your soul is already fully stabilized! Save this shard for later.");
            return;
        }

        // The point value is read while the stack is still intact, before the last shard can be
        // cleared from the slot.
        int shardPoints = stabilityManager.getSoulShardPoints(item);

        // Consume one shard
        if (item.getAmount() > 1) {
            item.setAmount(item.getAmount() - 1);
        } else {
            // The last shard is removed from the slot the event reported, not from whichever hand
            // is checked first.
            if (hand == org.bukkit.inventory.EquipmentSlot.HAND) {
                player.getInventory().setItemInMainHand(null);
            } else {
                player.getInventory().setItemInOffHand(null);
            }
        }

        // The shard is taken before the reduction is applied.
        stabilityManager.reduceInstability(uuid, shardPoints);

        // Feedback
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.7f, 1.6f);
        try {
            player.getWorld().spawnParticle(Particle.SOUL,
                    player.getLocation().add(0, 1.0, 0), 15, 0.3, 0.4, 0.3, 0.05);
        } catch (Throwable ignored) {}

        String msg = stabilityManager.getMsgItemConsumed()
                .replace("%points%", String.valueOf(shardPoints))
                .replace("%max%", String.valueOf(stabilityManager.getMaxInstability()));
        MessageUtils.sendMessage(player, msg);
    }
}
