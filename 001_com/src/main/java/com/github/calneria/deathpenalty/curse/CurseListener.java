/*
 * Turns player deaths into curses and applies an active curse's gameplay penalties through Bukkit
 * events. A death records a curse type per player in recentDeathCauses. On Folia, a task scheduled
 * to run after respawn applies it; on other servers the respawn event picks it up and applies it
 * two ticks later. pendingRespawns holds the Folia tasks so that a new death, a quit or shutdown
 * can cancel them. Other handlers read the player's ActiveCurse from CurseManager to scale fire
 * damage, natural regeneration and air loss, to re-apply potion effects after milk, and to route
 * clicks on cleric NPCs to ClericGUI.
 */
package com.github.calneria.deathpenalty.curse;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.GetMessageConfig;
import com.github.calneria.deathpenalty.gui.ClericGUI;
import com.github.calneria.deathpenalty.scheduler.TaskHandle;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityAirChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class CurseListener implements Listener {

    private final DeathPenaltyPlugin plugin;
    private final CurseManager curseManager;

    // Track recent death causes to determine curse type when respawning
    private final Map<UUID, DeathCurseType> recentDeathCauses = new ConcurrentHashMap<>();
    /**
     * Maps each player to the Folia respawn task still waiting to apply their curse.
     */
    private final Map<UUID, PendingRespawn> pendingRespawns = new ConcurrentHashMap<>();

    public CurseListener(DeathPenaltyPlugin plugin, CurseManager curseManager) {
        this.plugin = plugin;
        this.curseManager = curseManager;
        // The constructor registers itself, so constructing a second instance would handle every
        // event twice.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        UUID uuid = event.getEntity().getUniqueId();
        // Any task left from an earlier death is cancelled and the old cause dropped before the
        // enabled check, so no stale curse carries into this life even when curses are disabled.
        cancelPending(uuid);
        recentDeathCauses.remove(uuid);

        if (!curseManager.isEnabled()) {
            return;
        }

        Player player = event.getEntity();

        EntityDamageEvent lastDamage = player.getLastDamageCause();
        EntityDamageEvent.DamageCause cause = lastDamage != null ? lastDamage.getCause() : null;
        Entity damager = null;
        if (lastDamage instanceof EntityDamageByEntityEvent edbe) {
            damager = edbe.getDamager();
        }

        // A null type (suicide or custom death) stores nothing, so the player respawns uncursed.
        DeathCurseType curseType = DeathCurseType.fromCause(cause, damager);
        if (curseType != null) {
            recentDeathCauses.put(uuid, curseType);
            // On Folia the curse is scheduled from here; on other servers onPlayerRespawn consumes
            // the stored type instead.
            if (plugin.getPluginScheduler().isFolia()) {
                scheduleCurse(uuid, curseType);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        // Folia is skipped because the death handler already scheduled the curse.
        if (plugin.getPluginScheduler().isFolia()) {
            return;
        }
        if (!curseManager.isEnabled()) return;

        Player player = event.getPlayer();
        // The type is removed rather than read, so only one respawn uses it.
        DeathCurseType curseType = recentDeathCauses.remove(player.getUniqueId());

        if (curseType == null) return;

        // Apply curse after a 2-tick delay
        plugin.getPluginScheduler().runEntityLater(player, 2L, () -> applyCurseAfterRespawn(player, curseType));
    }

    /**
     * Any earlier pending task for the player is replaced and cancelled, so at most one curse
     * application per player is queued.
     */
    private void scheduleCurse(UUID uuid, DeathCurseType curseType) {
        PendingRespawn pending = new PendingRespawn();
        PendingRespawn previous = pendingRespawns.put(uuid, pending);
        if (previous != null) {
            previous.cancel();
        }
        // attach runs only after runAfterRespawn returns, so the entry may already be cancelled by
        // then; PendingRespawn.attach cancels the handle in that case.
        pending.attach(plugin.getPluginScheduler().runAfterRespawn(uuid, 2L, player -> {
            // claim lets the body run at most once per entry, and the two-argument remove succeeds
            // only if this entry is still the mapped one, so a task superseded by a newer death
            // does nothing.
            if (pending.claim() && pendingRespawns.remove(uuid, pending)) {
                // The cause is removed only if it still equals this type, leaving a newer death's
                // value in place.
                recentDeathCauses.remove(uuid, curseType);
                applyCurseAfterRespawn(player, curseType);
            }
        }));
    }

    private void applyCurseAfterRespawn(Player player, DeathCurseType curseType) {
        // This is rechecked at run time because during the delay the player may quit or die again,
        // or the feature may be disabled.
        if (curseManager.isEnabled() && player.isOnline() && !player.isDead()) {
            curseManager.applyCurse(player, curseType);
        }
    }

    private void cancelPending(UUID uuid) {
        PendingRespawn pending = pendingRespawns.remove(uuid);
        if (pending != null) {
            pending.cancel();
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMilkConsume(PlayerItemConsumeEvent event) {
        if (event.getItem() == null || event.getItem().getType() != Material.MILK_BUCKET)
            return;
        // When milk cleansing is allowed, nothing is done and milk behaves normally.
        if (!curseManager.isEnabled() || curseManager.isAllowCleanseWithMilk())
            return;

        Player player = event.getPlayer();
        ActiveCurse active = curseManager.getActiveCurse(player.getUniqueId());
        if (active == null)
            return;

        // Allow the milk vanilla effect behavior but then immediately re-apply our cursed effects on the next tick
        plugin.getPluginScheduler().runEntityLater(player, 1L, () -> {
            if (!player.isOnline() || active.isExpired()) return;

            // Re-apply the configured potion effects so that the milk doesn't wash away the curse
            for (Map.Entry<PotionEffectType, Integer[]> entry : active.getCurse().getPotionEffects().entrySet()) {
                PotionEffectType peType = entry.getKey();
                Integer[] val = entry.getValue();
                // Each effect is reissued for the curse's remaining time at 20 ticks per second;
                // for example, 30 seconds left gives 600 ticks.
                int durTicks = (int) (active.getRemainingSeconds() * 20L);
                // Index 1 of the configured array is the base amplifier, raised by one for each
                // level above 1: base 0 at level 3 gives amplifier 2. The result is floored at 0.
                int amp = val[1] + (active.getLevel() - 1);
                player.addPotionEffect(new PotionEffect(peType, durTicks, Math.max(0, amp), false, true, true));
            }
            
            String msg = LanguageUtils.getMessage(player, "Curse.MilkBlocked", "<red>Milk cannot wash away the lingering death curse! Visit the <yellow>Cleric NPC</yellow> or cleanse your soul.</red>");
            MessageUtils.sendMessage(player, GetMessageConfig.getPrefix(player, msg));
        });
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onFireDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;

        ActiveCurse active = curseManager.getActiveCurse(player.getUniqueId());
        if (active == null)
            return;

        double fireMult = active.getCurse().getModifier("FireDamageMultiplier", 1.0);
        // Only increases are applied; a multiplier at or below 1.0 leaves fire damage untouched.
        if (fireMult <= 1.0)
            return;

        EntityDamageEvent.DamageCause cause = event.getCause();
        // These are the same five causes that DeathCurseType groups into FIRE; a multiplier of 1.5
        // turns 4 damage into 6.
        if (cause == EntityDamageEvent.DamageCause.FIRE || cause == EntityDamageEvent.DamageCause.FIRE_TICK
                || cause == EntityDamageEvent.DamageCause.LAVA || cause == EntityDamageEvent.DamageCause.HOT_FLOOR
                || cause == EntityDamageEvent.DamageCause.CAMPFIRE) {
            event.setDamage(event.getDamage() * fireMult);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onNaturalRegen(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;

        ActiveCurse active = curseManager.getActiveCurse(player.getUniqueId());
        if (active == null)
            return;

        double regenMult = active.getCurse().getModifier("NaturalRegenMultiplier", 1.0);
        // Only reductions apply; a multiplier of 1.0 or more changes nothing.
        if (regenMult >= 1.0)
            return;

        // Only hunger-based regeneration is affected, and other healing passes through. A
        // multiplier of 0 or below cancels it; otherwise the amount is scaled, so 0.5 turns 1.0
        // health into 0.5.
        if (event.getRegainReason() == org.bukkit.event.entity.EntityRegainHealthEvent.RegainReason.SATIATED) {
            if (regenMult <= 0.0) {
                event.setCancelled(true);
            } else {
                event.setAmount(event.getAmount() * regenMult);
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onAirChange(EntityAirChangeEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;

        ActiveCurse active = curseManager.getActiveCurse(player.getUniqueId());
        if (active == null)
            return;

        double airLossMult = active.getCurse().getModifier("AirLossMultiplier", 1.0);
        if (airLossMult <= 1.0)
            return;

        // The event amount is the new air level; compare it with the current air to get the loss.
        int currentAir = player.getRemainingAir();
        int newAir = event.getAmount();
        if (newAir < currentAir) {
            int diff = currentAir - newAir;
            // The extra loss is the normal loss times (multiplier - 1), truncated. Going from 300
            // to 299 with multiplier 3.0 removes 2 more, giving 297, while 1.5 truncates 0.5 to 0
            // and adds nothing. Gains in air are left alone.
            int extraLoss = (int) (diff * (airLossMult - 1.0));
            event.setAmount(Math.max(0, newAir - extraLoss));
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Entity entity = event.getRightClicked();
        if (entity == null) return;

        if (curseManager.getClericNPCManager() != null && curseManager.getClericNPCManager().isClericNPC(entity)) {
            // The interaction is cancelled for every cleric click, even when the cleric id cannot
            // be resolved.
            event.setCancelled(true);
            Player player = event.getPlayer();
            ClericNPCManager npcManager = curseManager.getClericNPCManager();
            String clericId = npcManager.resolveClericIdForInteraction(entity);
            // An id that no longer resolves to a definition gets a message instead of the GUI.
            ClericNPCManager.ClericDefinition cleric = npcManager.getCleric(clericId).orElse(null);

            if (cleric == null) {
                String msg = LanguageUtils.getMessage(player, "Curse.ClericUnavailable", "<red>This cleric is no longer available. Please try another cleric.</red>");
                MessageUtils.sendMessage(player, GetMessageConfig.getPrefix(player, msg));
                return;
            }

            ClericGUI.open(player, new ClericContext(cleric.id(), cleric.name()));
        }
    }
    
    /**
     * LOWEST runs this before other handlers, so cleric NPCs take no damage and later handlers
     * with ignoreCancelled skip the event.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onClericDamage(EntityDamageEvent event) {
        if (curseManager.getClericNPCManager() != null && curseManager.getClericNPCManager().isClericNPC(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Start the curse ticker for the joining player
        curseManager.startTicker(event.getPlayer());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // The pending task and stored cause are cleared so nothing fires for a player who has
        // left; CurseManager then handles the rest.
        cancelPending(uuid);
        recentDeathCauses.remove(uuid);
        curseManager.handleQuit(uuid);
    }

    /**
     * Cancels every queued respawn task and empties both maps.
     */
    public void shutdown() {
        for (PendingRespawn pending : pendingRespawns.values()) {
            pending.cancel();
        }
        pendingRespawns.clear();
        recentDeathCauses.clear();
    }

    /**
     * One-shot guard for a scheduled respawn task. claimed is set by whichever comes first, the
     * running task through claim or a cancel, so the body and a cancel never both take effect.
     * handle is volatile because attach and cancel may run on different threads.
     */
    private static final class PendingRespawn {
        private final AtomicBoolean claimed = new AtomicBoolean(false);
        private volatile TaskHandle handle;

        void attach(TaskHandle handle) {
            this.handle = handle;
            // Covers a cancel that arrived before the handle existed: the handle is cancelled as
            // soon as it is attached.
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
}
