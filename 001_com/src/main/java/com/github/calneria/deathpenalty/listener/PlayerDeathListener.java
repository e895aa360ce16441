/*
 * Applies the death penalty when a player dies in a world listed in settings: money loss, an
 * optional money drop, statistics and location records, a recovery record, a summoned monster,
 * random item removal, console commands and an experience-drop change. Operators and holders of
 * deathpenalty.bypassALL skip all of it; when WorldGuard is loaded the player must also have the
 * main flag. The cost is settled first, then each feature runs in a fixed order behind its own
 * config switch and bypass permission. Withdrawal and the money and stats database writes run
 * asynchronously, commands on the main thread.
 */
package com.github.calneria.deathpenalty.listener;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.Group;
import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.database.ProcessDB;
import com.github.calneria.deathpenalty.misc.DropItems;
import com.github.calneria.deathpenalty.misc.DropLevelEXP;
import com.github.calneria.deathpenalty.misc.SummonMonster;
import com.github.calneria.deathpenalty.runner.ConsoleCommand;
import com.github.calneria.deathpenalty.worldguard.WorldGuardManager;
import com.github.calneria.deathpenalty.worldguard.WorldGuardUtils;

import java.util.List;
import java.util.Objects;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.jetbrains.annotations.NotNull;

public class PlayerDeathListener implements Listener {
    private final DeathPenaltyPlugin plugin;
    /**
     * Read from the plugin singleton when the listener is constructed, so the economy must already
     * be set up before this class is created.
     */
    private final Economy eco = DeathPenaltyPlugin.getInstance().getEco();

    public PlayerDeathListener(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (!(player.isOp() || player.hasPermission("deathpenalty.bypassALL"))) {
            @NotNull String playerWorld = Objects.requireNonNull(Objects.requireNonNull(player.getPlayer()).getLocation().getWorld()).getName();
            List<String> enabledWorlds = Settings.getEnableWorld();
            // Deaths in worlds missing from the list get no penalty and log no debug message.
            if (enabledWorlds.contains(playerWorld)) {
                FileConfiguration config = plugin.getConfig();
                double balance = eco.getBalance(player);
                double cost = 0.0;
                double x = player.getLocation().getX();
                double y = Objects.requireNonNull(player.getPlayer()).getLocation().getY();
                double z = player.getPlayer().getLocation().getZ();
                World deathworld = player.getWorld();
                // Built from the death coordinates in the death world with yaw and pitch left at
                // zero; money drop, recovery, monster spawn and item removal all use this point.
                Location loc = new Location(deathworld, x, y, z);
                String playerGroup = Group.getGroup(player);
                // Without WorldGuard the penalty applies anywhere in an enabled world; with it,
                // only where hasMainFlag is true for the player.
                if (!WorldGuardUtils.isWorldGuardLoaded() || WorldGuardManager.getInstance().hasMainFlag(player)) {
                    DeathPenaltyPlugin.debug(player.getName() + " Death on World : " + playerWorld);
                    double min_money_global;
                    // With UserPerPermission, keys are read under the player's group, e.g. group
                    // vip reads Group.vip.DeathMoneyMin and Group.vip.MoneyLost. The comparison is
                    // strictly greater, so a balance equal to the minimum counts as below it and
                    // cost stays 0.
                    if (config.getBoolean("UserPerPermission")) {
                        double min_money_group = config.getDouble("Group." + playerGroup + ".DeathMoneyMin");
                        DeathPenaltyPlugin.debug(player.getName() + " Death with group " + playerGroup);
                        if (balance > min_money_group) {
                            cost = config.getDouble("Group." + playerGroup + ".MoneyLost");
                        } else {
                            DeathPenaltyPlugin.debug(player.getName() + " Below money min");
                        }
                    } else {
                        min_money_global = config.getDouble("DeathMoneyMin");
                        DeathPenaltyPlugin.debug(player.getName() + " Death penalty without group");
                        if (balance > min_money_global) {
                            cost = config.getDouble("MoneyLost");
                        } else {
                            DeathPenaltyPlugin.debug(player.getName() + " Below money min");
                        }
                    }

                    if (config.getBoolean("IsPercent")) {
                        DeathPenaltyPlugin.debug(player.getName() + " Death with %" + cost);
                        // Here cost is a percentage of the balance: balance 500 with MoneyLost 10
                        // gives 500 / 100 * 10 = 50, and min() caps values above 100 percent at
                        // the whole balance.
                        cost = Math.min(balance / 100.0 * cost, balance);
                    }

                    // Checked after the percentage step so this permission zeroes the cost
                    // whatever was computed above.
                    if (player.hasPermission("deathpenalty.bypassMoney")) {
                        cost = 0.0;
                    }

                    // A zero cost, from a low balance, the bypass or a configured 0, skips
                    // withdrawal, the total-money update and the money drop.
                    if (cost != 0.0) {
                        double money_player = balance - cost;
                        // Fixed amounts larger than the balance are cut to the current balance,
                        // e.g. balance 30 with MoneyLost 50 withdraws 30.
                        if (money_player < 0.0) {
                            cost = eco.getBalance(player);
                        }

                        // The withdrawal is scheduled asynchronously and happens after this
                        // handler returns; the money drop below uses the same cost.
                        this.takeMoney(cost, player);
                        this.updateQueriesTotalMoney(cost, playerWorld);
                        if (config.getBoolean("DropMoney.Enable") && !player.hasPermission("deathpenalty.bypassDropMoney")) {
                            DeathPenaltyPlugin.debug(player.getName() + " Drop money");
                            DropItems.dropMoney(cost, loc, player);
                        }
                    }

                    // Runs for every penalized death, including cost 0; the location save runs on
                    // the main thread, the stats update and the recovery record asynchronously.
                    this.saveQueries(player, playerWorld, cost);
                    this.updateQueriesStats(player, cost);
                    plugin.getRecoveryService().recordDeath(player, loc, cost);
                    if (config.getBoolean("SpawnMobs.Enable") && !player.hasPermission("deathpenalty.bypassMonster")) {
                        DeathPenaltyPlugin.debug(player.getName() + " Death and spawn monster");
                        SummonMonster.Spawn(player, loc);
                    }

                    if (config.getBoolean("RandomRemoveItem.Enable") && !player.hasPermission("deathpenalty.bypassInvDrop")) {
                        DeathPenaltyPlugin.debug(player.getName() + " Death delete some item's");
                        // The RemoveSlot value from config is passed straight through together
                        // with the death location and the event.
                        DropItems.randomDeletedItems(player, config.getInt("RandomRemoveItem.RemoveSlot"), loc, event);
                    }

                    // getKiller() is null unless a player caused the death, so the killer command
                    // runs only for player kills and the lambda always gets a non-null killer.
                    if (Settings.getBoolean("PlayerKilledCommand.Enable") && !player.hasPermission("deathpenalty.bypassDeathKillerCmd") && event.getEntity().getKiller() != null) {
                        Player killer = event.getEntity().getKiller();
                        DeathPenaltyPlugin.debug(" Try to run command Player Killer ");
                        this.runCommandKiller(player, killer);
                    }

                    if (Settings.getBoolean("RunCommandWhenDeath.Enable") && !player.hasPermission("deathpenalty.bypassDeathCommand")) {
                        DeathPenaltyPlugin.debug(" Try to run command Player death ");
                        this.runCommandDeath(player);
                    }
                    // The percentage comes from Group.<group>.EXPDropPercent when
                    // UserPerPermission is on, otherwise from EXPDropModifier.EXPDropPercent;
                    // either value is narrowed to float.
                    if (Settings.getBoolean("EXPDropModifier.Enable") && !player.hasPermission("deathpenalty.bypassExpDrop")) {
                        if (config.getBoolean("UserPerPermission")) {
                            float percent = (float) (config.getDouble("Group." + playerGroup + ".EXPDropPercent"));
                            DropLevelEXP.dropingLevelEXP(player, event, percent);
                        } else {
                            float percent = (float) (config.getDouble("EXPDropModifier.EXPDropPercent"));
                            DropLevelEXP.dropingLevelEXP(player, event, percent);
                        }
                    }
                }
            }
        } else {
            DeathPenaltyPlugin.debug(player.getName() + " isOp or has permission deathpenalty.bypassALL, and not effected by Deathpenalty feature");
        }

    }

    /**
     * Scheduled on the main thread for the next tick; only the plain names and display names reach
     * the command runner.
     */
    private void runCommandKiller(Player player, Player killer) {
        plugin.getServer().getScheduler().runTask(plugin,() -> ConsoleCommand.deathKillerCommand(player.getName(), player.getDisplayName(), killer.getName(), killer.getDisplayName()));
    }

    private void runCommandDeath(Player player) {
        plugin.getServer().getScheduler().runTask(plugin,() -> ConsoleCommand.deathSoloCommand(player.getName(), player.getDisplayName()));
    }

    /**
     * Runs the Vault withdrawal off the main thread, so the balance changes after the death
     * handler has finished.
     */
    private void takeMoney(double cost, Player player) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin,() -> eco.withdrawPlayer(player, cost));
    }

    /**
     * Each database helper creates a fresh ProcessDB for its single update.
     */
    private void updateQueriesTotalMoney(double cost, @NotNull String playerWorld) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin,() -> new ProcessDB(plugin).updateTotalMoney(cost, playerWorld));
    }

    private void updateQueriesStats(Player player, Double cost) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin,() -> new ProcessDB(plugin).updateStatsPlayer(player, cost));
    }

    private void saveQueries(Player player, String playerWorld, double cost) {
        plugin.getServer().getScheduler().runTask(plugin,() -> new ProcessDB(DeathPenaltyPlugin.getInstance()).updateLocationForPlayer(player, playerWorld, cost));
    }
}
