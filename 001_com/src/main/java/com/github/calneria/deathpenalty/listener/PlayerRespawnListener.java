/*
 * Applies the respawn side of the death penalty: it reads the player's recorded death, settles the
 * lost money, then shows the loss and queues respawn effects. On Folia, the death event schedules
 * the work through `runAfterRespawn`. Elsewhere, the respawn event calls `handleRespawn` directly,
 * so each platform reaches it along a single path. `pendingRespawns` holds at most one scheduled
 * task per player. A new death replaces the entry, and running, quitting or `shutdown` removes it.
 * Database access runs async, and every player action hops back to the player's entity scheduler.
 */
package com.github.calneria.deathpenalty.listener;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.database.ProcessDB;
import com.github.calneria.deathpenalty.runner.RespawnRunner;
import com.github.calneria.deathpenalty.scheduler.TaskHandle;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import com.github.calneria.deathpenalty.utils.actionbar.CreateActionBar;
import com.github.calneria.deathpenalty.utils.bossbar.BossBarHandler;
import com.github.calneria.deathpenalty.utils.bossbar.CreateBossBar;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.NamespacedKey;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PlayerRespawnListener implements Listener {
    private final DeathPenaltyPlugin plugin;
    /**
     * Maps player UUID to its one outstanding Folia respawn task; concurrent because scheduler
     * callbacks, event handlers and shutdown touch it from different threads.
     */
    private final Map<UUID, PendingRespawn> pendingRespawns = new ConcurrentHashMap<>();

    public PlayerRespawnListener(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        // On Folia, this event is ignored because the death handler already scheduled the same
        // work; handling both would settle the money twice.
        if (plugin.getPluginScheduler().isFolia()) return;
        handleRespawn(event.getPlayer());
    }

    /**
     * MONITOR priority makes this run after every other handler has seen the death.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!plugin.getPluginScheduler().isFolia()) return;

        scheduleRespawn(event.getEntity().getUniqueId());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cancelPending(event.getPlayer().getUniqueId());
    }

    /**
     * Cancels every queued respawn task and empties the map; any callback that still fires finds
     * its entry claimed and does nothing.
     */
    public void shutdown() {
        for (PendingRespawn pending : pendingRespawns.values()) {
            pending.cancel();
        }

        pendingRespawns.clear();
    }

    private void scheduleRespawn(UUID uuid) {

        PendingRespawn pending = new PendingRespawn();
        // A second death before respawning replaces the entry, and the older task is cancelled so
        // only the latest one runs.
        PendingRespawn previous = pendingRespawns.put(uuid, pending);

        if (previous != null) {
            previous.cancel();
        }

        pending.attach(plugin.getPluginScheduler().runAfterRespawn(uuid, 0L, player -> {
            // `claim` makes sure this body runs at most once even if `cancel` races it. The
            // two-argument remove succeeds only while the map still holds this exact entry, so a
            // newer death's entry is never dropped.
            if (!pending.claim() || !pendingRespawns.remove(uuid, pending)) {
                return;
            }

            handleRespawn(player);
        }));
    }

    private void cancelPending(UUID uuid) {

        PendingRespawn pending = pendingRespawns.remove(uuid);
        if (pending != null) {
            pending.cancel();
        }
    }

    /**
     * Op or bypass holders skip everything, including the database lookup, so their recorded death
     * is left untouched.
     */
    private void handleRespawn(Player player) {

        if (player.isOp() || player.hasPermission("deathpenalty.bypassALL")) {
            DeathPenaltyPlugin.debug(player.getName()+" isOp or has permission deathpenalty.bypassALL, and not affected by Deathpenalty feature");
            return;
        }

        UUID uuid = player.getUniqueId();
        String playerName = player.getName();
        // Config values are read here, before going async, and captured in locals for the
        // background task.
        List<String> enabledWorlds = plugin.getConfig().getStringList("EnabledWorlds");
        boolean recoveryEnabled = plugin.getRecoveryService() != null && plugin.getRecoveryService().isAvailable() && plugin.getConfig().getBoolean("RecoverySystem.Enable", true);
        boolean applyRespawnEffects = Settings.getBoolean("ModifyFoodandHealth") || Settings.getBoolean("ApplyPotionOnRespawn");

        plugin.getPluginScheduler().runAsync(() -> {
            ProcessDB processDB = new ProcessDB(plugin);
            String deathWorld = processDB.getWorldLocation(uuid);
            // A null world means no recorded death for this player, so there is nothing to settle
            // or show.
            if (deathWorld == null) return;
            DeathPenaltyPlugin.debug(playerName + " recently died on " + deathWorld);
            if (!enabledWorlds.contains(deathWorld)) return;

            // The loss is read before the row is cleared or restored, because both calls below
            // change what `getMoneyLost` would return.
            double lostMoney = processDB.getMoneyLost(uuid);
            // With a usable recovery service and `RecoverySystem.Enable` (default true), only the
            // lost-money record is cleared; otherwise `restoreAndDelete` is called for this world.
            if (recoveryEnabled) {
                processDB.clearMoneyLost(uuid, playerName, deathWorld);
            } else {
                processDB.restoreAndDelete(uuid, playerName, deathWorld);
            }

            plugin.getPluginScheduler().runEntity(player, () -> {
                // The player may have left while the database work ran, so the online and UUID
                // checks guard every player action below.
                if (!player.isOnline() || !player.getUniqueId().equals(uuid)) return;
                // A loss of exactly 0 sends no death message, but respawn effects are still
                // queued.
                if (lostMoney != 0) sendMessageDeath(player, lostMoney);
                if (applyRespawnEffects) {
                    plugin.getPluginScheduler().runEntityLater(player, 5L, new RespawnRunner(player, plugin));
                }
            });
        });
    }

    // Tracks a scheduled respawn task so it runs at most once and can be cancelled before or after scheduling.
    private static final class PendingRespawn {
        /**
         * Set by whichever of `claim` or `cancel` comes first; after that, the task body never
         * runs.
         */
        private final AtomicBoolean claimed = new AtomicBoolean(false);
        private volatile TaskHandle handle;

        /**
         * Cancel can happen before the scheduler returns a handle; if it already has, the new
         * handle is cancelled here at once, so whichever of attach and cancel comes second stops
         * the task.
         */
        void attach(TaskHandle handle) {
            this.handle = handle;
            if (claimed.get()) {
                handle.cancel();
            }
        }

        boolean claim() {
            return claimed.compareAndSet(false, true);
        }

        void cancel() {
            claimed.set(true);
            TaskHandle current = handle;
            if (current != null) {
                current.cancel();
            }
        }
    }

    /**
     * Reads each key under `RespawnPotionEffect` as an effect name; Duration is in seconds and
     * Amplifier counts from 1. For example, Duration 10 and Amplifier 2 give 200 ticks at
     * amplifier 1. An amplifier of 0 or below is clamped to 0.
     */
    public static void addPotion(Player player) {
        ConfigurationSection section = Settings.getConfig().getConfigurationSection("RespawnPotionEffect");
        if (section == null) return;

        for (String potion : section.getKeys(false)) {
            int duration = Settings.getINT("RespawnPotionEffect." + potion + ".Duration") * 20;
            int amplifier = Settings.getINT("RespawnPotionEffect." + potion + ".Amplifier") - 1;

            // The legacy name is tried first, then the lowercase minecraft key. Any error from the
            // key lookup leaves the type null, and unknown names are skipped without a message.
            PotionEffectType type = PotionEffectType.getByName(potion);
            if (type == null) {
                try {
                    type = PotionEffectType.getByKey(NamespacedKey.minecraft(potion.toLowerCase(Locale.ROOT)));
                } catch (Throwable ignored) {
                }
            }
            if (type != null) {
                player.addPotionEffect(new PotionEffect(type, duration, Math.max(0, amplifier)));
            }
        }
    }

    /**
     * This can be called from any thread, because it schedules itself onto the player's entity
     * scheduler and rechecks that the player is online.
     */
    public void sendMessageDeath(Player player, double lostMoney) {
        plugin.getPluginScheduler().runEntity(player, () -> {
            if (!player.isOnline()) {
                return;
            }

            LanguageUtils.withContext(player, () -> {
                String message_type = GetMessageConfig.getConfigMsg(player).getString("MessageDeathType", "BOSSBAR");
                String deathMessage = MessageUtils.parsePlaceholders(player, GetMessageConfig.getDeathMessage(player, lostMoney));

                // The string match is exact and case-sensitive; a missing `MessageDeathType` means
                // BOSSBAR, and any other value sends nothing.
                if (Objects.equals(message_type, "CHAT")) {
                    player.sendMessage(deathMessage);
                } else if (Objects.equals(message_type, "BOSSBAR")) {
                    CreateBossBar bar = new CreateBossBar(BarColor.BLUE, BarStyle.SOLID).get().title(deathMessage);
                    // Both the boss bar and the action bar are given 7 as their duration argument.
                    new BossBarHandler(plugin).sendBar(bar.build(), 7, player);
                } else if (Objects.equals(message_type, "ACTION_BAR")) {
                    new CreateActionBar(plugin).sendActionbar(player, deathMessage, 7);
                }
            });
        });
    }
}
