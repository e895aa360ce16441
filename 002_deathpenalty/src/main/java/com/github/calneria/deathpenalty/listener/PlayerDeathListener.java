/*
 * Applies a money penalty and other configured effects when a non-op player dies in an enabled
 * world. onPlayerDeath works out the cost from the player's balance, either per group or from
 * global settings, optionally as a percentage. It hands the withdrawal and database updates to
 * scheduler tasks, so they run after the handler returns rather than inline. The stored death
 * location and lost amount are what the respawn listener later reads back.
 */
package com.github.calneria.deathpenalty.listener;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.Group;
import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.database.ProcessDB;
import com.github.calneria.deathpenalty.misc.DropItems;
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
     * Read from the plugin's static instance when the listener is built, so the economy must
     * already be set up before this class is constructed.
     */
    private final Economy eco = DeathPenaltyPlugin.getInstance().getEco();

    public PlayerDeathListener(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        // The constructor registers itself, so creating the object is all that is needed to start
        // receiving death events.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (player.isOp())
            return; //skip penalty for op players
        // Each requireNonNull throws rather than continuing if the player or its world is null.
        @NotNull String playerWorld = Objects.requireNonNull(Objects.requireNonNull(player.getPlayer()).getLocation().getWorld()).getName();
        List<String> enabledWorlds = Settings.getEnableWorld();
        // Players dying in any other world get no penalty and no stored record.
        if (enabledWorlds.contains(playerWorld)) {
            FileConfiguration config = plugin.getConfig();
            // Get variables to the deathworld and location where die
            double balance = eco.getBalance(player);
            double x = player.getLocation().getX();
            double y = Objects.requireNonNull(player.getPlayer()).getLocation().getY();
            double z = player.getPlayer().getLocation().getZ();
            World deathworld = player.getWorld();
            Location loc = new Location(deathworld, x, y, z);
            // Get player group
            String playerGroup = Group.getGroup(player);
            // WorldGuard hook to get allow or not the player drop the money
            if (WorldGuardUtils.isWorldGuardLoaded() && !WorldGuardManager.getInstance().hasMainFlag(player))
                return; //without the main flag, the player death is not processed
            // If is true this flag, check every group permission and money that will remove
            DeathPenaltyPlugin.debug(player.getName() + " Death on World : " + playerWorld);
            // Cost stays 0 unless the balance is strictly above the minimum; a balance exactly
            // equal to the minimum loses nothing.
            double cost;
            if (config.getBoolean("UserPerPermission")) {
                double min_money_group = config.getDouble("Group." + playerGroup + ".DeathMoneyMin");
                DeathPenaltyPlugin.debug(player.getName() + " Death with group " + playerGroup);
                if (balance > min_money_group) {
                    cost = config.getDouble("Group." + playerGroup + ".MoneyLost");
                } else {
                    cost = 0.0;
                }
            } else {
                // If player dont have permission get the global settings money death minimum
                double min_money_global = config.getDouble("DeathMoneyMin");
                DeathPenaltyPlugin.debug(player.getName() + " Death penalty without group");
                if (balance > min_money_global) {
                    cost = config.getDouble("MoneyLost");
                } else {
                    cost = 0.0;
                }
            }

            // If the configuration is set to true, the cost will get a percent
            if (config.getBoolean("IsPercent")) {
                DeathPenaltyPlugin.debug(player.getName() + " Death with %" + cost);
                cost = Math.min((balance / 100) * cost, balance);
            }

            // if cost is not equal to zero, run this process otherwise not
            if (cost != 0d) {
                double money_player = balance - cost;
                // Only a flat cost can exceed the balance, since the percent path is already
                // capped; in that case the whole current balance is taken instead, e.g. balance 30
                // and cost 50 withdraw 30.
                if (money_player < 0d) {
                    cost = eco.getBalance(player);
                }
                // The withdrawal and the total update run off the main thread after this handler
                // returns, so the balance is not yet reduced when the drop below happens.
                takeMoney(cost, player);
                updateQueriesTotalMoney(cost, playerWorld);
                // Drop the lost money at the death location if this option is true
                if (config.getBoolean("DropMoney.Enable")) {
                    DeathPenaltyPlugin.debug(player.getName() + " Drop money");
                    DropItems.dropMoney(cost, loc, player);
                }
            }

            // Save the death location and update the player stats
            saveQueries(player, playerWorld, cost);
            updateQueriesStats(player, cost);

            // This option can summon a mob when user die
            if (config.getBoolean("SpawnMobs.Enable")) {
                DeathPenaltyPlugin.debug(player.getName() + " Death and spawn monster");
                SummonMonster.Spawn(player, loc);
            }
            if (config.getBoolean("RandomRemoveItem.Enable")) {
                DeathPenaltyPlugin.debug(player.getName() + " Death delete some item's");
                DropItems.randomDeletedItems(player, config.getInt("RandomRemoveItem.RemoveSlot"), loc);
            }

            // Only runs when another player got the kill; otherwise getKiller is null and no
            // command is sent.
            if (Settings.getBoolean("PlayerKilledCommand.Enable") && event.getEntity().getKiller() != null) {
                final Player killer = event.getEntity().getKiller();
                runCommand(player, killer);
            }
        }

    }

    private void runCommand(final Player player, Player killer) {
        // Runs the console command off the main thread, with both players captured in the closure.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> ConsoleCommand.deathCommand(player, killer));
    }

    private void takeMoney(final double cost, final Player player) {
        // Withdraws the final cost computed in onPlayerDeath, so any cap to the balance has
        // already been applied.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> eco.withdrawPlayer(player, cost));
    }

    private void updateQueriesTotalMoney(final double cost, final String playerWorld) {
        // Each task builds its own ProcessDB rather than sharing one across calls.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> new ProcessDB(plugin).updateTotalMoney(cost, playerWorld));
    }

    private void updateQueriesStats(final Player player, final Double cost) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> new ProcessDB(plugin).updateStatsPlayer(player, cost));
    }

    private void saveQueries(Player player, String playerWorld, double cost) {
        // Unlike the other helpers, this one is scheduled with runTask, so it runs on the main
        // server thread on a later tick.
        plugin.getServer().getScheduler().runTask(plugin,
                () -> new ProcessDB(DeathPenaltyPlugin.getInstance()).updateLocationForPlayer(player, playerWorld, cost));
    }

}
