/*
 * Implements the recovery-service contract where only death logging does real work: recordDeath
 * copies the player's identity, position and the current time on the calling thread, then saves
 * them through a new ProcessDB on the plugin's async scheduler. The player-facing recovery actions
 * (teleport, compass, history menu, location marking) show a framed upgrade notice with a sound.
 * The query methods answer false, null or an empty list, and the rest do nothing. The only state
 * is the plugin reference.
 */
package com.github.calneria.deathpenalty.recovery.free;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.database.ProcessDB;
import com.github.calneria.deathpenalty.recovery.DeathRecord;
import com.github.calneria.deathpenalty.recovery.RecoveryService;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Community Free stub for RecoveryService.
 * Returns no-ops and shows a premium upgrade notice when recovery features are accessed.
 */
public class FreeRecoveryService implements RecoveryService {

    /**
     * Used only to reach the async scheduler and to build ProcessDB for each save.
     */
    private final DeathPenaltyPlugin plugin;

    public FreeRecoveryService(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void recordDeath(Player player, Location loc, double cost) {
        // Save location to database asynchronously.
        UUID uuid = player.getUniqueId();
        String playerName = player.getName();
        // A location with no world is saved under the name "world".
        String worldName = loc.getWorld() != null ? loc.getWorld().getName() : "world";
        // The lambda captures only these copied values, so the async task never touches the Player
        // or Location objects.
        double x = loc.getX(), y = loc.getY(), z = loc.getZ();
        float yaw = loc.getYaw(), pitch = loc.getPitch();
        // The time is taken when the death is recorded, not when the async write runs.
        long deathTime = System.currentTimeMillis();

        // Each death schedules its own task, and each task creates its own ProcessDB.
        plugin.getPluginScheduler().runAsync(() -> {
            new ProcessDB(plugin).saveDeathLocation(
                    uuid, playerName, worldName, x, y, z, yaw, pitch, Double.valueOf(cost), deathTime);
        });
    }

    @Override
    public void startRecoveryTeleport(Player player) {
        sendPremiumUpgradeNotice(player);
    }

    @Override
    public void giveCompass(Player player) {
        sendPremiumUpgradeNotice(player);
    }

    @Override
    public void giveDeathCompass(Player player, Location deathLoc) {
        // No-op in Free
    }

    @Override
    public void cancelWarmup(Player player, String reasonKey) {
        // No-op
    }

    @Override
    public boolean isWarmingUp(Player player) {
        // With no warmup ever started here, no player is ever reported as warming up.
        return false;
    }

    @Override
    public Location getWarmupStartLocation(Player player) {
        // Null means there is no warmup start point, so callers must handle null.
        return null;
    }

    @Override
    public boolean isDeathCompass(ItemStack item) {
        // No item is ever recognized as a death compass, since this class never creates one.
        return false;
    }

    @Override
    public void removeDeathCompass(Player player) {
        // No-op
    }

    @Override
    public void openDeathHistoryGUI(Player player) {
        sendPremiumUpgradeNotice(player);
    }

    @Override
    public void startRecoveryTeleportTo(Player player, DeathRecord record) {
        sendPremiumUpgradeNotice(player);
    }

    @Override
    public void startRecoveryTeleportFromCompass(Player player, ItemStack compass) {
        sendPremiumUpgradeNotice(player);
    }

    @Override
    public void markDeathLocation(Player player, DeathRecord record) {
        sendPremiumUpgradeNotice(player);
    }

    @Override
    public void markDeathLocationFromCompass(Player player, ItemStack compass) {
        sendPremiumUpgradeNotice(player);
    }

    @Override
    public List<DeathRecord> getRecentDeaths(Player player) {
        // The shared immutable empty list; adding to it throws UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public void clearAll() {
        // No-op
    }

    /**
     * Sends a framed chat block and then plays a refusal sound at the player's position with
     * volume 1 and pitch 1. Every line except the one with click and hover tags goes through
     * colorAll and player.sendMessage. That one line goes through MessageUtils.sendMessage
     * instead.
     */
    private void sendPremiumUpgradeNotice(Player player) {
        player.sendMessage(MessageUtils.colorAll("<dark_gray>+---------------------------------------------------+"));
        player.sendMessage(MessageUtils.colorAll("  <gold><bold>DeathPenalty <yellow>[Community Edition]"));
        player.sendMessage(MessageUtils.colorAll("  <red>✖ <white>Recovery System (<yellow>/dp back <white>& <yellow>Recovery Compass<white>)"));
        player.sendMessage(MessageUtils.colorAll("    <gray>is exclusive to <gold>DeathPenalty Premium<gray>!"));
        player.sendMessage(MessageUtils.colorAll(""));
        player.sendMessage(MessageUtils.colorAll("  <green>★ Unlock instant teleport, safe landing, lodestone"));
        MessageUtils.sendMessage(player, "    <green>compass & more at </green><yellow><underlined><click:open_url:'https://premium-site.example/'><hover:show_text:'<gray>Open Premium Website</gray>'>here</hover></click></underlined></yellow>");
        player.sendMessage(MessageUtils.colorAll("<dark_gray>+---------------------------------------------------+"));
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
    }
}
