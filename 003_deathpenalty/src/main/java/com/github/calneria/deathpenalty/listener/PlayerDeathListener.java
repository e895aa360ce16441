/*
 * Applies the death penalty when a player dies. If WorldGuard is loaded,
 * WorldGuardManager.hasMainFlag must accept the player, and the death world must be listed in
 * EnabledWorlds. It may spawn a mob at the death spot, then works out a money loss from either the
 * top-level keys or the keys under Group.<primary group>. It withdraws that loss through the Vault
 * economy and tells the player how much was taken. The plugin must already hold its economy and
 * permission providers.
 */
package com.github.calneria.deathpenalty.listener;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.worldguard.WorldGuardManager;
import com.github.calneria.deathpenalty.worldguard.WorldGuardUtils;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathListener implements Listener {

    private DeathPenaltyPlugin plugin;

    public PlayerDeathListener(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {

        Player player = event.getEntity();

        if(WorldGuardUtils.isWorldGuardLoaded()) {
            if(!WorldGuardManager.getInstance().hasMainFlag(player)) return;
        }

        List<String> enabledWorlds = plugin.getConfig().getStringList("EnabledWorlds");

        // EnabledWorlds is a list of world names; an empty or missing list means no world
        // qualifies and no penalty applies.
        if(enabledWorlds.contains(player.getPlayer().getLocation().getWorld().getName())) {

            FileConfiguration config = plugin.getConfig();
            Economy eco = plugin.getEco();
            Permission perm = plugin.getPermissions();

            double cost;
            double balance = eco.getBalance(player);

            if (config.getBoolean("SpawnMobs.Enable")) SummonMobs(player, event);

            if(config.getBoolean("UserPerGroup")) {

                // The balance must be strictly above DeathMoneyMin; at exactly the minimum the
                // cost is zero and nothing is withdrawn.
                if (eco.getBalance(player) > config.getDouble("Group." + perm.getPrimaryGroup(player) + ".DeathMoneyMin")) {

                    cost = config.getDouble("Group." + perm.getPrimaryGroup(player) + ".MoneyLost");

                    if (config.getBoolean("IsPercent")) {
                        // MoneyLost is a percentage here: a balance of 200 with MoneyLost 10 gives
                        // 200 / 100 * 10 = 20, and the min keeps a value above 100 from taking
                        // more than the balance.
                        cost = Math.min(balance / 100D * cost, balance);
                    }

                } else cost = 0;

                // Money is withdrawn only when DeathMessage is a string, so removing that key also
                // stops the money loss.
                if(config.isString("DeathMessage") && cost != 0) {

                    eco.withdrawPlayer(player, cost);

                    String prefix = Objects.requireNonNull(config.getString("Prefix")).replace("&", "§") + " " + ChatColor.GOLD;
                    String message = ChatColor.translateAlternateColorCodes('&', Objects.requireNonNull(config.getString("DeathMessage")));

                    // The cost is shown with at most two decimals and no trailing zeros, so 20.0
                    // prints as 20 and 12.5 as 12.5; DeathMessage receives it through its first
                    // %s.
                    DecimalFormat formatter = new DecimalFormat("0.##");
                    String formattedCost = formatter.format(cost);

                    player.sendMessage(prefix + String.format(message, formattedCost));

                }

            } else {

                // Global mode follows the same rules, using top-level keys in place of the group
                // section.
                if (eco.getBalance(player) > config.getDouble("DeathMoneyMin")) {

                    cost = config.getDouble("MoneyLost");

                    if (config.getBoolean("IsPercent")) {
                        cost = Math.min(balance / 100D * cost, balance);
                    }

                } else cost = 0;

                if(config.isString("DeathMessage") && cost != 0) {

                    eco.withdrawPlayer(player, cost);

                    String prefix = Objects.requireNonNull(config.getString("Prefix")).replace("&", "§") + " " + ChatColor.GOLD;
                    String message = ChatColor.translateAlternateColorCodes('&', Objects.requireNonNull(config.getString("DeathMessage")));

                    DecimalFormat formatter = new DecimalFormat("0.##");
                    String formattedCost = formatter.format(cost);

                    player.sendMessage(prefix + String.format(message, formattedCost));

                }

            }

        }

    }

    /**
     * Spawns the configured SpawnMobs.MobType at the player's death position, and can name it
     * after the player, give it an iron helmet and set a custom maximum health.
     */
    public void SummonMobs(Player player, PlayerDeathEvent event) {

        FileConfiguration config = plugin.getConfig();

        double x = player.getLocation().getX();
        double y = Objects.requireNonNull(player.getPlayer()).getLocation().getY();
        double z = player.getPlayer().getLocation().getZ();

        World deathworld = player.getWorld();
        Location loc = new Location(deathworld, x, y, z);

        // MobType is upper-cased before EntityType.valueOf, so zombie becomes ZOMBIE; a name that
        // matches no constant throws IllegalArgumentException.
        Entity mobs = player.getWorld().spawnEntity(loc, EntityType.valueOf(config.getString("SpawnMobs.MobType").toUpperCase(Locale.ROOT)));

        if(config.getBoolean("SpawnMobs.WithName.Enable")) {
            mobs.setCustomName(config.getString("SpawnMobs.WithName.PrefixName") + " " + player.getName());
            mobs.setCustomNameVisible(true);
        }

        // The cast needs a living entity type, which the equipment and attribute calls below rely
        // on.
        LivingEntity mob = (LivingEntity) mobs;

        if(config.getBoolean("SpawnMobs.WithHelmet")) Objects.requireNonNull(mob.getEquipment()).setHelmet(new ItemStack(Material.IRON_HELMET));

        if(config.getBoolean("SpawnMobs.CustomMobsHealth.Enable")) {

            AttributeInstance mobSetHealth = mob.getAttribute(Attribute.GENERIC_MAX_HEALTH);

            assert mobSetHealth != null;
            // The base maximum is raised first because setHealth rejects values above the current
            // maximum health.
            mobSetHealth.setBaseValue(config.getDouble("SpawnMobs.CustomMobsHealth.MaxHealth"));

            mob.setHealth(config.getDouble("SpawnMobs.CustomMobsHealth.MaxHealth"));

        }

    }

}
