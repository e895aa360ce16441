/*
 * Registers the deathpenalty command through CommandAPI with two subcommands: reload re-reads the
 * plugin config, and check shows a player the penalties that apply to them. The check output comes
 * from one of four branches chosen by two config switches. IsPercent picks a percentage or a flat
 * money loss, and UserPerGroup picks the top-level keys or the keys under Group.<primary group>.
 * The Vault permission handle taken from the plugin resolves that group, and nothing is registered
 * until command is called.
 */
package com.github.calneria.deathpenalty.command;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;

import dev.jorel.commandapi.CommandAPICommand;
import dev.jorel.commandapi.arguments.TextArgument;

import java.util.Locale;
import java.util.Objects;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.ChatColor;

public class DeathPenaltyCommand {

    /**
     * Must be called after the plugin holds its Vault permission provider, because perm is
     * captured once here and used by every later check.
     */
    public static void command(DeathPenaltyPlugin plugin) {

        Permission perm = plugin.getPermissions();

        // The type text argument offers reload, check and set as suggestions to the typing client.
        new CommandAPICommand("deathpenalty")

                .withArguments(new TextArgument("type").replaceSuggestions(info -> new String[] {"reload", "check", "set"}))

                .withSubcommand(new CommandAPICommand("reload")
                        .withPermission("deathpenalty.admin")
                        .executes((sender, args) -> {
                            // Only senders with deathpenalty.admin reach this, and the listeners
                            // call getConfig on each event, so reloaded values apply to the next
                            // death or move.
                            plugin.reloadConfig();
                            // Prefix must exist in the config or requireNonNull throws; each &
                            // becomes the § colour marker, so a Prefix of &6[DP] prints in gold.
                            sender.sendMessage(Objects.requireNonNull(plugin.getConfig().getString("Prefix")).replace("&", "§") + ChatColor.GOLD + " Plugin has been reloaded");
                        })
                )

                .withSubcommand(new CommandAPICommand("check")

                        .executesPlayer((player, args) -> {

                            // IsPercent is the same switch PlayerDeathListener uses to treat
                            // MoneyLost as a percentage of the balance, so this screen mirrors how
                            // the penalty is computed.
                            if (plugin.getConfig().getBoolean("IsPercent")) {
                                if (plugin.getConfig().getBoolean("UserPerGroup")) {
                                    // Group data is read from Group.<primary group as Vault
                                    // returns it>, while the header shows that name upper-cased; a
                                    // primary group of vip reads Group.vip.* and shows VIP.
                                    player.sendMessage(ChatColor.YELLOW + "=========" + ChatColor.BLUE + " [ " + ChatColor.RED + "Death Penalty Group : " + ChatColor.DARK_AQUA + perm.getPrimaryGroup(player).toUpperCase(Locale.ROOT) +  ChatColor.BLUE + " ] " + ChatColor.YELLOW + "=========");
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Money Type       : " + ChatColor.DARK_AQUA + "Percent");
                                    // The minimum is read as an int and widened for display, so a
                                    // value of 50 prints as 50.0.
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Money Min Lost   : " + ChatColor.DARK_AQUA + (double) plugin.getConfig().getInt("Group." + perm.getPrimaryGroup(player) + ".DeathMoneyMin"));
                                    // In percent mode MoneyLost is printed as stored with a
                                    // percent sign, so 10 shows as 10%.
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Money Lost       : " + ChatColor.DARK_AQUA + plugin.getConfig().getString("Group." + perm.getPrimaryGroup(player) + ".MoneyLost") + "%");
                                    // The stored value is divided by two before the Bar label, so
                                    // a DeathRemoveHealthBar of 6 shows as 3.0 Bar.
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Heart Lost        : " + ChatColor.DARK_AQUA + (double) plugin.getConfig().getInt("Group." + perm.getPrimaryGroup(player) + ".DeathRemoveHealthBar") / 2 +  " Bar");
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Food Lost         : " + ChatColor.DARK_AQUA + (double) plugin.getConfig().getInt("Group." + perm.getPrimaryGroup(player) + ".DeathRemoveFoodBar")/ 2 +  " Bar" );
                                    player.sendMessage(ChatColor.YELLOW + "=============================================" );
                                } else {
                                    // Global mode ignores the player's group and reads top-level
                                    // keys with the same names.
                                    player.sendMessage(ChatColor.YELLOW + "=========" + ChatColor.BLUE + " [ " + ChatColor.RED + "Death Penalty Group : " + ChatColor.GREEN + "Global" + ChatColor.BLUE + " ] " + ChatColor.YELLOW + "=========");
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Money Type       : " + ChatColor.DARK_AQUA + "Percent");
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Money Min Lost   : " + ChatColor.DARK_AQUA + (double) plugin.getConfig().getInt("DeathMoneyMin"));
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Money Lost       : " + ChatColor.DARK_AQUA + plugin.getConfig().getString("MoneyLost") + "%");
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Heart Lost        : " + ChatColor.DARK_AQUA + (double) plugin.getConfig().getInt("DeathRemoveHealthBar") / 2 +  " Bar");
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Food Lost         : " + ChatColor.DARK_AQUA + (double) plugin.getConfig().getInt("DeathRemoveFoodBar")/ 2 +  " Bar" );
                                    player.sendMessage(ChatColor.YELLOW + "=============================================" );
                                }
                            } else {
                                // Flat mode reads MoneyLost as a double, the fixed sum
                                // PlayerDeathListener withdraws when the balance is above the
                                // minimum.
                                if (plugin.getConfig().getBoolean("UserPerGroup")) {
                                    double amount = plugin.getConfig().getDouble("Group." + perm.getPrimaryGroup(player) + ".MoneyLost");
                                    player.sendMessage(ChatColor.YELLOW + "=========" + ChatColor.BLUE + " [ " + ChatColor.RED + "Death Penalty Group : " + ChatColor.DARK_AQUA + perm.getPrimaryGroup(player).toUpperCase(Locale.ROOT) +  ChatColor.BLUE + " ] " + ChatColor.YELLOW + "=========");
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Money Type       : " + ChatColor.DARK_AQUA + "Flat");
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Money Min Lost   : " + ChatColor.DARK_AQUA + (double) plugin.getConfig().getInt("Group." + perm.getPrimaryGroup(player) + ".DeathMoneyMin"));
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Money Lost       : " + ChatColor.DARK_AQUA + amount);
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Heart Lost        : " + ChatColor.DARK_AQUA + (double) plugin.getConfig().getInt("Group." + perm.getPrimaryGroup(player) + ".DeathRemoveHealthBar") / 2 +  " Bar");
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Food Lost         : " + ChatColor.DARK_AQUA + (double) plugin.getConfig().getInt("Group." + perm.getPrimaryGroup(player) + ".DeathRemoveFoodBar")/ 2 +  " Bar" );
                                    player.sendMessage(ChatColor.YELLOW + "==============================================" );
                                } else {
                                    // The global flat amount comes from the top-level MoneyLost
                                    // key and prints as a double such as 25.0.
                                    double amount = plugin.getConfig().getDouble("MoneyLost");
                                    player.sendMessage(ChatColor.YELLOW + "=========" + ChatColor.BLUE + " [ " + ChatColor.RED + "Death Penalty Group : " + ChatColor.GREEN + "Global" + ChatColor.BLUE + " ] " + ChatColor.YELLOW + "=========");
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Money Type       : " + ChatColor.DARK_AQUA + "Flat");
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Money Min Lost   : " + ChatColor.DARK_AQUA + (double) plugin.getConfig().getInt("DeathMoneyMin"));
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Money Lost       : " + ChatColor.DARK_AQUA + amount);
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Heart Lost        : " + ChatColor.DARK_AQUA + (double) plugin.getConfig().getInt("DeathRemoveHealthBar") / 2 +  " Bar");
                                    player.sendMessage(ChatColor.BLUE + "> " + ChatColor.GOLD + "Death Food Lost         : " + ChatColor.DARK_AQUA + (double) plugin.getConfig().getInt("DeathRemoveFoodBar")/ 2 +  " Bar" );
                                    player.sendMessage(ChatColor.YELLOW + "==============================================" );
                                }
                            }

                        })

                        .executesConsole((sender, args) -> {
                            // Check needs a player because it reads the sender's primary group and
                            // sends the report to them, so a console sender only gets this notice.
                            sender.sendMessage(Objects.requireNonNull(plugin.getConfig().getString("Prefix")).replace("&", "§") + ChatColor.GOLD + " For player's only");
                        })

                ).register();

    }

}
