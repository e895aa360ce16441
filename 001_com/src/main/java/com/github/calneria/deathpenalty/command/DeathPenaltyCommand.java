/*
 * Handles the plugin's main command and its subcommands: reload, recovery (back, compass, deaths),
 * database migration, insurance, death curses and their cleric NPCs, soul stability, the config
 * GUI, and the info readout. onCommand wraps player senders in a LanguageUtils context and then
 * hands every sender to handleCommand, which branches on the first argument and then usually on
 * the second. Each branch checks, in its own order, edition, sender type and permission, then
 * calls into plugin services fetched from the plugin at call time, so a null or disabled service
 * is checked on each use rather than at construction. Cleric subcommands share reply helpers, and
 * stability subcommands are delegated to handleStabilityCommand. Every path returns true.
 */
package com.github.calneria.deathpenalty.command;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.Edition;
import com.github.calneria.deathpenalty.config.Group;
import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.database.DatabaseMigrator;
import com.github.calneria.deathpenalty.gui.ConfigGUI;
import com.github.calneria.deathpenalty.gui.InfoGUI;
import com.github.calneria.deathpenalty.stability.StabilityService;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import static com.github.calneria.deathpenalty.config.GetMessageConfig.getPrefix;
import static com.github.calneria.deathpenalty.config.GetMessageConfig.justPlayer;
import static com.github.calneria.deathpenalty.config.GetMessageConfig.noPermissionMessage;
import static com.github.calneria.deathpenalty.config.GetMessageConfig.reloadMessage;

/**
 * Bukkit command executor; holds only the plugin reference and the label prefixes used by the text
 * form of the info subcommand, so one instance can serve every sender.
 */
public class DeathPenaltyCommand implements CommandExecutor {

    /**
     * Source of every service, config and scheduler used here; each is fetched through it at call
     * time, so a reload that swaps services is picked up by the next command.
     */
    protected DeathPenaltyPlugin plugin;
    /**
     * Needs the live plugin instance, because services such as recovery, insurance, curse and
     * stability are read from it lazily and may be null.
     */
    public DeathPenaltyCommand(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
    }
    /**
     * Label prefixes for the text info readout; each ends with a colon so the value can be
     * appended in aqua, as in "Money Lost : 100".
     */
    String MoneyType = "<blue>></blue> <gold>Money Type </gold><white>: </white>";
    String MoneyMinLost = "<blue>></blue> <gold>Money Min Lost </gold><white>: </white>";
    String MoneyLost = "<blue>></blue> <gold>Money Lost </gold><white>: </white>";
    String HeartLost = "<blue>></blue> <gold>Heart Lost </gold><white>: </white>";
    String FoodLost = "<blue>></blue> <gold>Food Lost </gold><white>: </white>";
    String DropItem = "<blue>></blue> <gold>Item drop </gold><white>: </white>";
    String RemoveItem = "<blue>></blue> <gold>Item remove </gold><white>: </white>";
    String DropMoney = "<blue>></blue> <gold>Drop as money </gold><white>: </white>";

    /**
     * Entry point called by Bukkit; returns whatever handleCommand returns, which is true on every
     * path.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender commandSender, @NotNull Command command, @NotNull String label, String[] args) {
        // Only players get the LanguageUtils.withContext wrapper around the handler; console and
        // other senders call handleCommand directly, outside any player context.
        if (commandSender instanceof Player) {
            Player player = (Player) commandSender;
            return LanguageUtils.withContext(player, () -> handleCommand(commandSender, command, label, args));
        }
        return handleCommand(commandSender, command, label, args);
    }

    /**
     * Dispatches on args[0]: an empty argument list prints the help lines, and an unmatched first
     * argument falls through and silently returns true. Because no path returns false, Bukkit
     * never prints the command's registered usage text.
     */
    public boolean handleCommand(@NotNull CommandSender commandSender, @NotNull Command command, @NotNull String label, String[] args) {
        if (args.length == 0) {
            sendInfoMessage(commandSender);
            return true;
        }

        // Subcommand names are matched mostly with equalsIgnoreCase, but "reload", "config",
        // "info" and "test" use equals, so "RELOAD" does nothing and only the lowercase spelling
        // works.
        final String commandName = args[0];
        if (commandName.equals("reload")) {
            // Reload needs the admin permission; any sender type, including the console, may run
            // it.
            if (!commandSender.hasPermission("deathpenalty.admin")) {
                commandSender.sendMessage(noPermissionMessage());
                return true;
            }
            // The reload runs before the confirmation message is sent, so the message is sent only
            // after plugin.reloadCommand() returns without throwing.
            plugin.reloadCommand();
            commandSender.sendMessage(reloadMessage());

        } else if (commandName.equalsIgnoreCase("back")) {
            // Recovery commands act on the sender's own body and location, so the console is
            // turned away before the permission check.
            if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
            Player p = (Player) commandSender;
            if (!p.hasPermission("deathpenalty.back")) { p.sendMessage(noPermissionMessage()); return true; }
            // If the recovery service is null the command ends quietly with no message to the
            // player.
            if (plugin.getRecoveryService() != null) plugin.getRecoveryService().startRecoveryTeleport(p);

        } else if (commandName.equalsIgnoreCase("compass")) {
            if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
            Player p = (Player) commandSender;
            if (!p.hasPermission("deathpenalty.compass")) { p.sendMessage(noPermissionMessage()); return true; }
            if (plugin.getRecoveryService() != null) plugin.getRecoveryService().giveCompass(p);

        } else if (commandName.equalsIgnoreCase("deaths") || commandName.equalsIgnoreCase("history")) {
            if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
            Player p = (Player) commandSender;
            // Either the deaths or the back permission is enough to open the history, so players
            // allowed to teleport back can always see where they died.
            if (!p.hasPermission("deathpenalty.deaths") && !p.hasPermission("deathpenalty.back")) { p.sendMessage(noPermissionMessage()); return true; }
            if (plugin.getRecoveryService() != null) plugin.getRecoveryService().openDeathHistoryGUI(p);

        } else if (commandName.equalsIgnoreCase("convert") || commandName.equalsIgnoreCase("migrate")) {
            if (!commandSender.hasPermission("deathpenalty.admin")) { commandSender.sendMessage(noPermissionMessage()); return true; }
            DatabaseMigrator.migrateSQLiteToMySQL(commandSender);

        } else if (commandName.equalsIgnoreCase("insurance")) {
            // The edition check comes first, so on the free edition every insurance subcommand,
            // even a bad one, only gets the premium notice.
            if (!Edition.isPremium()) {
                MessageUtils.sendMessage(commandSender, "<gold>[DeathPenalty] <red>★ Death Insurance is exclusive to <gold>DeathPenalty Premium</gold>! <yellow><underlined><click:open_url:'https://premium.example/'><hover:show_text:'<gray>Open Premium Website</gray>'>here</hover></click></underlined></yellow></red></gold>");
                return true;
            }
            com.github.calneria.deathpenalty.insurance.InsuranceService is = plugin.getInsuranceService();
            // A missing service and a disabled one give the same localized disabled message, which
            // guards every insurance subcommand below.
            if (is == null || !is.isEnabled()) {
                commandSender.sendMessage(MessageUtils.colorAll(LanguageUtils.getMessage("Insurance.Disabled", "<red>Death Insurance system is currently disabled!")));
                return true;
            }

            // A bare "/dp insurance" opens the player GUI and needs only the use permission; every
            // further word selects a subcommand.
            if (args.length == 1) {
                if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
                Player p = (Player) commandSender;
                if (!p.hasPermission("deathpenalty.insurance.use")) { p.sendMessage(noPermissionMessage()); return true; }
                is.openInsuranceGUI(p);
                return true;
            }

            // Lowercased with Locale.ROOT so "BUY" or "Check" match the literals below the same
            // way on any server locale.
            String sub = args[1].toLowerCase(Locale.ROOT);
            if (sub.equals("buy")) {
                if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
                Player p = (Player) commandSender;
                if (!p.hasPermission("deathpenalty.insurance.buy")) { p.sendMessage(noPermissionMessage()); return true; }
                // Claims default to 1 when no count is given; a count is clamped up to at least 1,
                // so "buy 0" and "buy -5" both buy 1 claim, while "buy abc" stops with the invalid
                // amount message.
                int claims = 1;
                if (args.length >= 3) {
                    try {
                        claims = Math.max(1, Integer.parseInt(args[2]));
                    } catch (NumberFormatException e) {
                        p.sendMessage(MessageUtils.colorAll(LanguageUtils.getMessage("Insurance.InvalidAmount", "<red>Invalid claims amount: %amount%").replace("%amount%", args[2])));
                        return true;
                    }
                }
                // Pricing, limits and payment are left to InsuranceService.buyInsurance; this
                // branch only validates the sender and the count.
                is.buyInsurance(p, claims);
                return true;

            } else if (sub.equals("admin") || sub.equals("config")) {
                // Permission is tested before sender type, so a console holding the admin
                // permission is told the command is player-only instead of being denied.
                if (!commandSender.hasPermission("deathpenalty.insurance.admin") && !commandSender.hasPermission("deathpenalty.admin")) { commandSender.sendMessage(noPermissionMessage()); return true; }
                if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
                is.openAdminGUI((Player) commandSender);
                return true;

            } else if (sub.equals("check") || sub.equals("status")) {
                // Target resolution: a named player must be online, a player naming someone else
                // needs insurance admin or admin, a player naming themselves needs nothing extra,
                // and the console may name anyone but must name someone.
                Player target = null;
                if (args.length >= 3) {
                    target = Bukkit.getPlayer(args[2]);
                    if (target == null) {
                        commandSender.sendMessage(MessageUtils.colorAll(LanguageUtils.getMessage("Insurance.PlayerNotFound", "<red>Player not found: %player%").replace("%player%", args[2])));
                        return true;
                    }
                    // The UUID comparison lets a player check themselves by name without any admin
                    // permission.
                    if (commandSender instanceof Player) {
                        if (!((Player) commandSender).getUniqueId().equals(target.getUniqueId()) && !commandSender.hasPermission("deathpenalty.insurance.admin") && !commandSender.hasPermission("deathpenalty.admin")) {
                            commandSender.sendMessage(noPermissionMessage());
                            return true;
                        }
                    }
                } else {
                    if (commandSender instanceof Player) {
                        target = (Player) commandSender;
                    }
                }

                // Reached only when the console omits the player name, since every other path
                // either set a target or already returned.
                if (target == null) {
                    commandSender.sendMessage(MessageUtils.colorAll(LanguageUtils.getMessage("Insurance.UsageCheck", "<red>Usage: /dp insurance check <player>")));
                    return true;
                }

                // Account claims come from the service; the cap comes from MaxClaimsPerPlayer with
                // a default of 10, and a cap of 0 is printed as "Unlimited".
                int claims = is.getClaims(target);
                int max = plugin.getInsuranceConfig().getInt("MaxClaimsPerPlayer", 10);
                commandSender.sendMessage(MessageUtils.colorAll("<gold>★ <green>Insurance for <yellow>" + target.getName() + "<green>: <yellow>" + claims + " <gray>/ <yellow>" + (max == 0 ? "Unlimited" : max) + " <gray>claims."));
                
                // Scans the target's inventory for insurance items to report claims held as items
                // on top of the account claims above.
                com.github.calneria.deathpenalty.insurance.InsuranceItem insuranceItem = is.getInsuranceItem();
                // LinkedHashMap keeps item ids in the order first found in the inventory, so the
                // summary lists them in slot order.
                java.util.Map<String, Integer> itemCounts = new java.util.LinkedHashMap<>();
                int totalItemClaims = 0;
                for (org.bukkit.inventory.ItemStack item : target.getInventory().getContents()) {
                    // Empty slots are null in getContents, and a null insuranceItem from the
                    // service makes the scan count nothing, so the readout shows None.
                    if (item != null && insuranceItem != null && insuranceItem.isInsuranceItem(item)) {
                        String id = insuranceItem.getItemId(item);
                        // Claims scale by stack size: two stacks of 3 items with id "basic"
                        // carrying 2 claims each give totalItemClaims 12 and count 6, printed as
                        // "6x basic (+12 claims)".
                        totalItemClaims += insuranceItem.getClaims(item) * item.getAmount();
                        itemCounts.put(id, itemCounts.getOrDefault(id, 0) + item.getAmount());
                    }
                }

                if (!itemCounts.isEmpty()) {
                    List<String> list = new java.util.ArrayList<>();
                    for (java.util.Map.Entry<String, Integer> entry : itemCounts.entrySet()) {
                        list.add(entry.getValue() + "x " + entry.getKey());
                    }
                    commandSender.sendMessage(MessageUtils.colorAll("<gold>✦ <green>Inventory Items: <yellow>" + String.join(", ", list) + " <gray>(+" + totalItemClaims + " claims)"));
                } else {
                    commandSender.sendMessage(MessageUtils.colorAll("<gold>✦ <gray>Inventory Items: <dark_gray>None"));
                }

                FileConfiguration icfg = plugin.getInsuranceConfig();
                // Prints every policy configured under Items, not only those the target holds;
                // missing keys fall back to 50 percent coverage with money, EXP and mob protection
                // on and item protection off.
                if (icfg != null && icfg.isConfigurationSection("Items")) {
                    commandSender.sendMessage(MessageUtils.colorAll("<gold>✦ <green>Policies (Per Item):"));
                    // getKeys(false) takes only the direct children of Items, so each item key
                    // yields one line.
                    for (String key : icfg.getConfigurationSection("Items").getKeys(false)) {
                        int pct = icfg.getInt("Items." + key + ".CoveragePercent", 50);
                        boolean pm = icfg.getBoolean("Items." + key + ".Coverage.ProtectMoney", true);
                        boolean pe = icfg.getBoolean("Items." + key + ".Coverage.ProtectExp", true);
                        boolean pi = icfg.getBoolean("Items." + key + ".Coverage.ProtectItems", false);
                        boolean pmon = icfg.getBoolean("Items." + key + ".Coverage.PreventMonsters", true);
                        // Protection labels are added in a fixed order (Money, EXP, Items, Mobs),
                        // so the bracketed list always reads in that order whatever the config
                        // order.
                        java.util.List<String> prots = new java.util.ArrayList<>();
                        if (pm) prots.add("Money");
                        if (pe) prots.add("EXP");
                        if (pi) prots.add("Items");
                        if (pmon) prots.add("Mobs");
                        commandSender.sendMessage(MessageUtils.colorAll("  <dark_gray>- <yellow>" + key + "<gray>: <aqua>" + pct + "% coverage <dark_gray>[" + String.join(", ", prots) + "]"));
                    }
                }
                return true;

            } else if (sub.equals("give")) {
                if (!commandSender.hasPermission("deathpenalty.insurance.admin") && !commandSender.hasPermission("deathpenalty.admin")) { commandSender.sendMessage(noPermissionMessage()); return true; }
                // Needs at least "insurance give <player> <itemKey>"; amount and claims per item
                // are optional trailing words.
                if (args.length < 4) {
                    commandSender.sendMessage(MessageUtils.colorAll(LanguageUtils.getMessage("Insurance.UsageGive", "<red>Usage: /dp insurance give <player> <itemKey> [amount] [claims]")));
                    return true;
                }
                Player target = Bukkit.getPlayer(args[2]);
                if (target == null) {
                    commandSender.sendMessage(MessageUtils.colorAll(LanguageUtils.getMessage("Insurance.PlayerNotFound", "<red>Player not found: %player%").replace("%player%", args[2])));
                    return true;
                }
                // The item key is lowercased before use, so "Gold" and "gold" create the same item
                // and the messages show the lowercase key.
                String itemKey = args[3].toLowerCase(Locale.ROOT);
                int amount = 1;
                // Unlike buy, a bad amount or claims value here is ignored and the default of 1 is
                // kept without any message; valid numbers are clamped to at least 1.
                if (args.length >= 5) {
                    try { amount = Math.max(1, Integer.parseInt(args[4])); } catch (NumberFormatException ignored) {}
                }
                int claimsPerItem = 1;
                if (args.length >= 6) {
                    try { claimsPerItem = Math.max(1, Integer.parseInt(args[5])); } catch (NumberFormatException ignored) {}
                }

                // One item is created with the claims per item and then given the requested stack
                // size, so amount 3 with claims 2 gives a stack of three items, each worth 2
                // claims.
                org.bukkit.inventory.ItemStack item = is.createInsuranceItem(itemKey, claimsPerItem);
                item.setAmount(amount);
                // addItem returns the leftovers that did not fit, keyed by argument index; each
                // leftover stack is dropped at the target's location so nothing is lost.
                java.util.HashMap<Integer, org.bukkit.inventory.ItemStack> overflow = target.getInventory().addItem(item);
                if (!overflow.isEmpty()) {
                    for (org.bukkit.inventory.ItemStack drop : overflow.values()) {
                        target.getWorld().dropItemNaturally(target.getLocation(), drop);
                    }
                }
                // Both the admin confirmation and the player notice are built from localized
                // templates with %amount%, %type%, %claims% and %player% filled in by plain string
                // replacement.
                String rawGiven = LanguageUtils.getMessage("Insurance.ItemGiven", "<gold> <green>Given <yellow>%amount%x %type% <gray>(%claims% claims each) to <yellow>%player%<green>.");
                commandSender.sendMessage(MessageUtils.colorAll(rawGiven.replace("%amount%", String.valueOf(amount)).replace("%type%", itemKey).replace("%claims%", String.valueOf(claimsPerItem)).replace("%player%", target.getName())));
                
                String rawReceived = LanguageUtils.getMessage("Insurance.ItemReceived", "<gold> <green>You received <yellow>%amount%x %type% <gray>with <yellow>%claims% <gray>insurance claim(s)!");
                target.sendMessage(MessageUtils.colorAll(rawReceived.replace("%amount%", String.valueOf(amount)).replace("%type%", itemKey).replace("%claims%", String.valueOf(claimsPerItem))));
                return true;

            } else if (sub.equals("set")) {
                // Sets the account claim count outright, replacing the current value rather than
                // adding to it.
                if (!commandSender.hasPermission("deathpenalty.insurance.admin") && !commandSender.hasPermission("deathpenalty.admin")) { commandSender.sendMessage(noPermissionMessage()); return true; }
                if (args.length < 4) {
                    commandSender.sendMessage(MessageUtils.colorAll(LanguageUtils.getMessage("Insurance.UsageSet", "<red>Usage: /dp insurance set <player> <amount>")));
                    return true;
                }
                Player target = Bukkit.getPlayer(args[2]);
                if (target == null) {
                    commandSender.sendMessage(MessageUtils.colorAll(LanguageUtils.getMessage("Insurance.PlayerNotFound", "<red>Player not found: %player%").replace("%player%", args[2])));
                    return true;
                }
                try {
                    // Negative input is clamped to 0, so "set Steve -3" stores 0; a non-number
                    // stops in the catch and nothing changes.
                    int amt = Math.max(0, Integer.parseInt(args[3]));
                    is.setClaims(target, amt);
                    String rawSet = LanguageUtils.getMessage("Insurance.ClaimsSet", "<gold> <green>Set <yellow>%player%<green>'s insurance claims to <yellow>%claims%<green>.");
                    commandSender.sendMessage(MessageUtils.colorAll(rawSet.replace("%player%", target.getName()).replace("%claims%", String.valueOf(amt))));
                } catch (NumberFormatException e) {
                    commandSender.sendMessage(MessageUtils.colorAll(LanguageUtils.getMessage("Insurance.InvalidNumber", "<red>Invalid number: %number%").replace("%number%", args[3])));
                }
                return true;

            } else {
                // The fallback usage text lists buy, check, give and set; admin and config still
                // work but are not listed.
                commandSender.sendMessage(MessageUtils.colorAll(LanguageUtils.getMessage("Insurance.UnknownCommand", "<red>Unknown insurance command. Use: /dp insurance [buy|check|give|set]")));
                return true;
            }

        } else if (commandName.equalsIgnoreCase("curse")) {
            // Like insurance, the whole curse tree is blocked on the free edition before any
            // argument is read.
            if (!Edition.isPremium()) {
                MessageUtils.sendMessage(commandSender, "<dark_green>[<dark_aqua>DP<dark_green>]<white> <red>★ Death Curse System is exclusive to <gold>DeathPenalty Premium</gold>!</red>");
                return true;
            }
            com.github.calneria.deathpenalty.curse.CurseManager cm = plugin.getCurseManager();
            // A null CurseManager stops every curse subcommand with a prefixed notice.
            if (cm == null) { MessageUtils.sendMessage(commandSender, getPrefix("<red>CurseManager is not available.</red>")); return true; }

            // "/dp curse" with no word, "info" or "status" shows the sender's own active curse;
            // these forms need no permission but a player sender.
            if (args.length == 1 || args[1].equalsIgnoreCase("info") || args[1].equalsIgnoreCase("status")) {
                if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
                Player p = (Player) commandSender;
                com.github.calneria.deathpenalty.curse.ActiveCurse ac = cm.getActiveCurse(p.getUniqueId());
                if (ac == null) {
                    MessageUtils.sendMessage(commandSender, getPrefix(LanguageUtils.getMessage("Curse.NoneActive", "<yellow>You are not currently afflicted by any death curse.</yellow>")));
                } else {
                    com.github.calneria.deathpenalty.curse.DeathCurse c = ac.getCurse();
                    // A permanent curse shows the localized permanent label; any other curse shows
                    // its remaining seconds with an "s" suffix.
                    String timeDisplay = ac.isPermanent() ? LanguageUtils.getMessage("Curse.PermanentLabel", "PERMANENT") : ac.getRemainingSeconds() + "s";
                    MessageUtils.sendMessage(commandSender, "<gold><strikethrough>----------------------------------------</strikethrough></gold>");
                    MessageUtils.sendMessage(commandSender, "<dark_green>[<dark_aqua>DP<dark_green>]<white> <red>☠ Active Death Curse: </red>" + c.getDisplayName());
                    MessageUtils.sendMessage(commandSender, " <aqua>• Severity Tier : <yellow>Level " + ac.getLevel() + "</yellow> <gray>/</gray> <yellow>" + cm.getMaxCurseLevel() + "</yellow></aqua>");
                    MessageUtils.sendMessage(commandSender, " <aqua>• Remaining Time: <yellow>" + timeDisplay + "</yellow></aqua>");
                    // Cost and cleanse hints appear only when money cleansing is allowed; the hint
                    // then points to the Cleric NPC or to the command depending on whether direct
                    // command cleansing is allowed.
                    if (cm.isAllowCleanseWithMoney()) {
                        // The cost is formatted with Locale.ROOT and two decimals, so 12.5 prints
                        // as "$12.50" on any server locale.
                        MessageUtils.sendMessage(commandSender, " <aqua>• Cleanse Cost  : <gold>$" + String.format(java.util.Locale.ROOT, "%.2f", c.getCleanseCost()) + "</gold></aqua>");
                        if (!cm.isAllowDirectCommandCleanse()) {
                            MessageUtils.sendMessage(commandSender, " <green>▶ Visit the <yellow>Cleric NPC</yellow> to purge this curse from your soul.</green>");
                        } else {
                            MessageUtils.sendMessage(commandSender, " <green>▶ Type <yellow>/dp curse cleanse</yellow> to purge this curse now.</green>");
                        }
                    }
                    MessageUtils.sendMessage(commandSender, "<gold><strikethrough>----------------------------------------</strikethrough></gold>");
                }
                return true;
            }

            // Lowercased once so every subcommand comparison below is case-insensitive.
            String sub = args[1].toLowerCase(Locale.ROOT);
            // cleanse, cure and purge are aliases; cost and the act of cleansing are left to
            // CurseManager.cleanseCurse.
            if (sub.equals("cleanse") || sub.equals("cure") || sub.equals("purge")) {
                if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
                Player p = (Player) commandSender;
                // When direct command cleansing is off, admins still bypass it; everyone else is
                // sent to the Cleric NPC.
                if (!cm.isAllowDirectCommandCleanse() && !p.hasPermission("deathpenalty.admin")) {
                    String msg = LanguageUtils.getMessage("Curse.DirectCleanseDisabled", "<red>Death curses cannot be cleansed directly via command! You must visit the <yellow>Cleric NPC</yellow> to cleanse your soul.</red>");
                    MessageUtils.sendMessage(p, getPrefix(msg));
                    return true;
                }
                cm.cleanseCurse(p);

            } else if (sub.equals("admin") || sub.equals("gui") || sub.equals("menu")) {
                if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
                if (!commandSender.hasPermission("deathpenalty.admin")) { commandSender.sendMessage(noPermissionMessage()); return true; }
                com.github.calneria.deathpenalty.gui.CurseGUI.open((Player) commandSender);

            } else if (sub.equals("cleric")) {
                // Every cleric action needs cleric admin or general admin, checked once here
                // before any argument parsing.
                if (!hasClericAdmin(commandSender)) { commandSender.sendMessage(noPermissionMessage()); return true; }
                // With no action, or list, gui or manage, players get the management GUI while the
                // console gets a text list, since a console cannot open an inventory.
                if (args.length < 3 || args[2].equalsIgnoreCase("gui") || args[2].equalsIgnoreCase("list") || args[2].equalsIgnoreCase("manage")) {
                    if (!(commandSender instanceof Player)) { listClerics(commandSender, cm.getClericNPCManager()); return true; }
                    com.github.calneria.deathpenalty.gui.ClericAdminGUI.open((Player) commandSender);
                    return true;
                }
                
                String clericSub = args[2].toLowerCase(Locale.ROOT);
                com.github.calneria.deathpenalty.curse.ClericNPCManager clerics = cm.getClericNPCManager();
                // These five actions share one parsing shape: the last argument is the new value
                // and everything between the action and the value is the cleric reference.
                if (clericSub.equals("multiplier") || clericSub.equals("discount") || clericSub.equals("levels")
                        || clericSub.equals("items") || clericSub.equals("shop")) {
                    // At least five arguments are needed: curse, cleric, the action, one reference
                    // word and the value.
                    if (args.length < 5) {
                        sendClericUsage(commandSender);
                        return true;
                    }
                    // Joins the middle words so names with spaces work: for "curse cleric discount
                    // Old Man 25", copyOfRange(args, 3, 5) gives "Old Man" and the value is "25".
                    String reference = String.join(" ", Arrays.copyOfRange(args, 3, args.length - 1));
                    // The reference is resolved as an ID or unique name; null means no match or an
                    // ambiguous name, reported by sendClericReferenceError.
                    String id = clerics.resolveClericReference(reference);
                    if (id == null) {
                        sendClericReferenceError(commandSender, clerics, reference);
                        return true;
                    }
                    String value = args[args.length - 1];
                    // changed stays false unless a setter reports success, and errorKey and
                    // fallback pick the failure text; each specific fallback is assigned only
                    // after its parse succeeds.
                    boolean changed = false;
                    String errorKey = "Curse.ClericInvalidValue";
                    String fallback = "<red>Invalid value.</red>";
                    try {
                        if (clericSub.equals("multiplier")) {
                            // Range checks are left to the setter and show up as a false return; a
                            // non-numeric value throws before the specific fallback is set, so the
                            // generic invalid value text is shown.
                            changed = clerics.setPriceMultiplier(id, Double.parseDouble(value));
                            fallback = "<red>Multiplier must be a finite number from 0 to 100.</red>";
                        } else if (clericSub.equals("discount")) {
                            changed = clerics.setDiscountPercent(id, Double.parseDouble(value));
                            fallback = "<red>Discount must be a finite number from 0 to 100.</red>";
                        } else if (clericSub.equals("shop")) {
                            // Only on or off, in any case, reach the setter; any other word leaves
                            // changed false with the shop-specific message.
                            if (value.equalsIgnoreCase("on") || value.equalsIgnoreCase("off")) {
                                changed = clerics.setShopEnabled(id, value.equalsIgnoreCase("on"));
                            } else {
                                fallback = "<red>Shop value must be on or off.</red>";
                            }
                        } else if (clericSub.equals("levels")) {
                            // "none" in any case yields an empty set; otherwise "1,3" yields {1,
                            // 3} in input order, and a bad part such as "1,x" throws out of the
                            // loop before the specific fallback is set.
                            Set<Integer> levels = new LinkedHashSet<>();
                            if (!value.equalsIgnoreCase("none")) {
                                for (String part : value.split(",")) {
                                    levels.add(Integer.parseInt(part));
                                }
                            }
                            changed = clerics.setAllowedCurseLevels(id, levels);
                            fallback = "<red>Levels must be comma-separated configured levels, or none.</red>";
                        } else {
                            // Item keys are lowercased to match how keys are normalized in
                            // insurance give; whether each key is registered is left to
                            // setInsuranceItemKeys.
                            Set<String> items = new LinkedHashSet<>();
                            if (!value.equalsIgnoreCase("none")) {
                                for (String part : value.split(",")) {
                                    items.add(part.toLowerCase(Locale.ROOT));
                                }
                            }
                            changed = clerics.setInsuranceItemKeys(id, items);
                            // Only the items action changes the localized key as well as the
                            // fallback text; the other actions share Curse.ClericInvalidValue.
                            errorKey = "Curse.ClericInvalidItems";
                            fallback = "<red>Items must be registered insurance keys, or none.</red>";
                        }
                    } catch (NumberFormatException ignored) { }
                    // One message covers both outcomes, with %id% replaced by the resolved ID.
                    sendMessage(commandSender, LanguageUtils.getMessage(
                            changed ? "Curse.ClericCapabilitiesUpdated" : errorKey,
                            changed ? "<green>Cleric <yellow>%id%</yellow> updated.</green>" : fallback
                    ).replace("%id%", id));
                    return true;
                }
                
                if (clericSub.equals("create")) {
                    if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
                    Player p = (Player) commandSender;
                    // Any words after "create" form the display name; with none, the manager's
                    // default NPC name is used.
                    String name = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : clerics.getNPCName();
                    // The new cleric is placed at the player's current location, which is why
                    // create is player-only.
                    String id = clerics.createCleric(p.getLocation(), name);
                    sendClericResult(commandSender, id != null, "Curse.ClericCreated", "<green>Cleric created with ID <yellow>%id%</yellow>.</green>", id);
                    return true;
                }
                if (clericSub.equals("rename")) {
                    if (args.length < 5) { sendClericUsage(commandSender); return true; }
                    // Rename takes the ID as args[3] and joins every later word into the new name,
                    // so names may contain spaces.
                    boolean changed = clerics.renameCleric(args[3], String.join(" ", Arrays.copyOfRange(args, 4, args.length)));
                    sendClericResult(commandSender, changed, "Curse.ClericRenamed", "<green>Cleric <yellow>%id%</yellow> renamed.</green>", args[3]);
                    return true;
                }
                if (clericSub.equals("relocate")) {
                    if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
                    // The && short-circuits, so with no ID relocateCleric is never called and the
                    // not-found message is sent with an empty ID.
                    boolean changed = args.length >= 4 && clerics.relocateCleric(args[3], ((Player) commandSender).getLocation());
                    sendClericResult(commandSender, changed, "Curse.ClericRelocated", "<green>Cleric <yellow>%id%</yellow> relocated.</green>", args.length >= 4 ? args[3] : "");
                    return true;
                }
                if (clericSub.equals("spawn") || clericSub.equals("despawn") || clericSub.equals("delete") || clericSub.equals("remove")) {
                    // Without an ID, spawn uses the player's location, while despawn, remove and
                    // delete call the no-argument removeCleric.
                    if (args.length < 4) {
                        if (clericSub.equals("spawn")) {
                            if (commandSender instanceof Player) {
                                Player p = (Player) commandSender;
                                clerics.spawnAt(p.getLocation());
                                commandSender.sendMessage(getPrefix("<green>Cleric spawned at your location.</green>"));
                                return true;
                            }
                            // The console has no location, so a bare spawn from the console must
                            // name an ID.
                            commandSender.sendMessage(getPrefix("<red>Console must specify a cleric ID: /dp curse cleric spawn <id></red>"));
                            return true;
                        }
                        if (clericSub.equals("despawn") || clericSub.equals("remove") || clericSub.equals("delete")) {
                            clerics.removeCleric();
                            commandSender.sendMessage(getPrefix("<yellow>Cleric removed.</yellow>"));
                            return true;
                        }
                        sendClericUsage(commandSender);
                        return true;
                    }
                    // Only deletion accepts a cleric name; spawn and despawn take the ID.
                    String reference = clericSub.equals("delete") || clericSub.equals("remove")
                            ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : args[3];
                    // Spawn and despawn pass the raw ID on unchecked; only deletion runs name
                    // resolution, which may return null.
                    String id = clericSub.equals("delete") || clericSub.equals("remove")
                            ? clerics.resolveClericReference(reference) : reference;
                    boolean changed; String messageKey; String fallback;
                    if (clericSub.equals("spawn")) {
                        // Spawning prefers the cleric's saved location and falls back to the
                        // player's position; from the console with no saved location, saved stays
                        // null and the not-found message is sent.
                        Location saved = clerics.getClericLocation(id);
                        if (saved == null && commandSender instanceof Player) saved = ((Player) commandSender).getLocation();
                        changed = saved != null && clerics.spawnCleric(id, saved);
                        messageKey = "Curse.ClericSpawned";
                        fallback = "<green>Cleric <yellow>%id%</yellow> spawned.</green>";
                    } else if (clericSub.equals("despawn")) {
                        changed = clerics.despawnCleric(id);
                        messageKey = "Curse.ClericDespawned";
                        fallback = "<yellow>Cleric <white>%id%</white> despawned.</yellow>";
                    } else {
                        // A null id from resolution short-circuits, so an unresolved name reports
                        // not found without calling deleteCleric.
                        changed = id != null && clerics.deleteCleric(id);
                        messageKey = "Curse.ClericDeleted";
                        fallback = "<yellow>Cleric <white>%id%</white> deleted; history was preserved.</yellow>";
                    }
                    // Falls back to the typed reference when resolution failed, so the message
                    // shows what the sender typed.
                    sendClericResult(commandSender, changed, messageKey, fallback, id != null ? id : reference);
                    return true;
                }
                if (clericSub.equals("tp") || clericSub.equals("teleport")) {
                    if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
                    if (args.length < 4) { sendClericUsage(commandSender); return true; }
                    Player p = (Player) commandSender;
                    // teleportToCleric returns a future; its result is delivered back on the
                    // player's entity scheduler, and the player is checked for being online, since
                    // they may leave before it completes.
                    clerics.teleportToCleric(args[3], p).whenComplete((success, error) -> plugin.getPluginScheduler().runEntity(p, () -> {
                        if (!p.isOnline()) return;
                        // Success needs both no error and a result of exactly Boolean.TRUE; a null
                        // or false result counts as a failure.
                        String tpMsg = error == null && Boolean.TRUE.equals(success)
                                ? LanguageUtils.getMessage("Curse.ClericTeleported", "<green>Teleported to the Cleric NPC.</green>")
                                : LanguageUtils.getMessage("Curse.ClericTeleportFailed", "<red>Could not teleport to the Cleric NPC.</red>");
                        MessageUtils.sendMessage(p, getPrefix(tpMsg));
                    }));
                    return true;
                }
                if (clericSub.equals("history")) {
                    if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
                    if (args.length < 4) { sendClericUsage(commandSender); return true; }
                    // Looks up by exact ID via an Optional; the empty keys passed on failure are
                    // never read, because a false success always selects the not-found message.
                    com.github.calneria.deathpenalty.curse.ClericNPCManager.ClericDefinition definition = clerics.getCleric(args[3]).orElse(null);
                    if (definition == null) { sendClericResult(commandSender, false, "", "", args[3]); return true; }
                    // Opens the transaction history GUI with the cleric's ID and name; both
                    // numeric arguments are 0.
                    com.github.calneria.deathpenalty.gui.ClericTransactionGUI.open((Player) commandSender, definition.id(), definition.name(), 0, 0);
                    return true;
                }
                // Any unknown cleric action ends here with the usage line.
                sendClericUsage(commandSender);

            } else if (sub.equals("remove") || sub.equals("clear")) {
                // remove and clear are aliases; the target must be online, and clearCurseSilent
                // takes the UUID.
                if (!commandSender.hasPermission("deathpenalty.admin")) { commandSender.sendMessage(noPermissionMessage()); return true; }
                if (args.length < 3) { commandSender.sendMessage(getPrefix("<red>Usage: /dp curse remove <player>")); return true; }
                Player target = Bukkit.getPlayer(args[2]);
                if (target == null) { commandSender.sendMessage(getPrefix("<red>Player not found: " + args[2])); return true; }
                cm.clearCurseSilent(target.getUniqueId());
                commandSender.sendMessage(getPrefix("<green>Cleared all death curses from <yellow>" + target.getName() + "<green>."));

            } else {
                commandSender.sendMessage(getPrefix("<red>Usage: /dp curse [info|cleanse|cleric|admin|remove]"));
            }

        } else if (commandName.equalsIgnoreCase("stability") || commandName.equalsIgnoreCase("soul")) {
            // "stability" and "soul" are aliases, blocked on the free edition before the handler
            // checks whether the service is enabled.
            if (!Edition.isPremium()) {
                commandSender.sendMessage(MessageUtils.colorAll(getPrefix("<red>Soul Stability is a Premium feature.")));
                return true;
            }
            return handleStabilityCommand(commandSender, args);

        } else if (commandName.equals("config")) {
            // The config GUI needs a player holding the admin permission; sender type is checked
            // first, so the console always gets the player-only message.
            if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
            if (!commandSender.hasPermission("deathpenalty.admin")) { commandSender.sendMessage(noPermissionMessage()); return true; }
            Player player = (Player) commandSender;
            ConfigGUI.guiConfig(player);

        } else if (commandName.equals("info")) {
            if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
            Player player = (Player) commandSender;
            // A missing PlayerInfoCmd setting or "gui" in any case opens the info GUI; any other
            // value prints the text readout below.
            String playerInfoMode = Settings.getConfigString("PlayerInfoCmd");
            if (playerInfoMode == null || playerInfoMode.equalsIgnoreCase("gui")) {
                InfoGUI.setupInfo(player);
            } else {
                // The player's group name feeds both the config path prefix, such as "Group.vip.",
                // and the uppercased header.
                String playerGroup = Group.getGroup(player);
                final String groupPath = "Group." + playerGroup + ".";
                final String groupHeader = "<yellow>======</yellow><blue> [ </blue><red>Death Penalty Group : </red><dark_aqua>" + playerGroup.toUpperCase(Locale.ROOT) + "</dark_aqua><blue> ] </blue><yellow>======</yellow>";
                final String globalHeader = "<yellow>======</yellow><blue> [ </blue><red>Death Penalty Group : </red><green>GLOBAL</green><blue> ] </blue><yellow>======</yellow>";
                // With UserPerPermission on, values come from the player's group section;
                // otherwise the global values and the GLOBAL header are used.
                if (plugin.getConfig().getBoolean("UserPerPermission")) {
                    MessageUtils.sendMessage(player, groupHeader);
                    MessageUtils.sendMessage(player, MoneyType + "<aqua>" + Settings.getIsPercent() + "</aqua>");
                    MessageUtils.sendMessage(player, MoneyLost + "<aqua>" + Settings.getMoneyLostGroup(groupPath) + "</aqua>");
                    MessageUtils.sendMessage(player, MoneyMinLost + "<aqua>" + Settings.getMoneyLostMinGroup(groupPath) + "</aqua>");
                    // Health and food are stored in half-bar units and shown in bars, so a
                    // DeathRemoveHealthBar of 6 prints "3.0 Bar"; a missing key reads as 0.
                    MessageUtils.sendMessage(player, HeartLost + "<aqua>" + plugin.getConfig().getInt(groupPath + "DeathRemoveHealthBar") / 2.0 + " Bar</aqua>");
                    MessageUtils.sendMessage(player, FoodLost + "<aqua>" + plugin.getConfig().getInt(groupPath + "DeathRemoveFoodBar") / 2.0 + " Bar</aqua>");
                    if (Settings.getBoolean("RandomRemoveItem.Enable")) {
                        // When the world keeps inventory and OnKeepInventoryTrue is "drop", the
                        // slot and stack counts are labelled as drops; otherwise the same numbers
                        // are labelled as removals.
                        if (Boolean.TRUE.equals(player.getWorld().getGameRuleValue(GameRule.KEEP_INVENTORY)) && "drop".equalsIgnoreCase(Settings.getConfigString("RandomRemoveItem.OnKeepInventoryTrue"))) {
                            MessageUtils.sendMessage(player, DropItem + "<aqua>" + Settings.getINT("RandomRemoveItem.RemoveSlot") + " Slot</aqua>");
                            MessageUtils.sendMessage(player, DropItem + "<aqua>" + Settings.getINT("RandomRemoveItem.StackItemRemove") + " Stack</aqua>");
                        } else {
                            MessageUtils.sendMessage(player, RemoveItem + "<aqua>" + Settings.getINT("RandomRemoveItem.RemoveSlot") + " Slot</aqua>");
                            MessageUtils.sendMessage(player, RemoveItem + "<aqua>" + Settings.getINT("RandomRemoveItem.StackItemRemove") + " Stack</aqua>");
                        }
                    }
                    if (Settings.getBoolean("DropMoney.Enable")) {
                        MessageUtils.sendMessage(player, DropMoney + "<aqua>" + Settings.getINT("DropMoney.Percent") + "%</aqua>");
                    }
                    if (Settings.getBoolean("EXPDropModifier.Enable")) {
                        // The per-group EXP percent is read from the group path, while the global
                        // branch reads EXPDropModifier.EXPDropPercent.
                        MessageUtils.sendMessage(player, "<gold>EXP Drop : </gold><aqua>" + plugin.getConfig().getInt(groupPath + "EXPDropPercent") + "%</aqua>");
                    }
                } else {
                    MessageUtils.sendMessage(player, globalHeader);
                    MessageUtils.sendMessage(player, MoneyType + "<aqua>" + Settings.getIsPercent() + "</aqua>");
                    MessageUtils.sendMessage(player, MoneyLost + "<aqua>" + Settings.getMoneyLost() + "</aqua>");
                    MessageUtils.sendMessage(player, MoneyMinLost + "<aqua>" + Settings.getMoneyLostMin() + "</aqua>");
                    MessageUtils.sendMessage(player, HeartLost + "<aqua>" + plugin.getConfig().getInt("DeathRemoveHealthBar") / 2.0 + " Bar</aqua>");
                    MessageUtils.sendMessage(player, FoodLost + "<aqua>" + plugin.getConfig().getInt("DeathRemoveFoodBar") / 2.0 + " Bar</aqua>");
                    if (Settings.getBoolean("RandomRemoveItem.Enable")) {
                        if (Boolean.TRUE.equals(player.getWorld().getGameRuleValue(GameRule.KEEP_INVENTORY)) && "drop".equalsIgnoreCase(Settings.getConfigString("RandomRemoveItem.OnKeepInventoryTrue"))) {
                            MessageUtils.sendMessage(player, DropItem + "<aqua>" + Settings.getINT("RandomRemoveItem.RemoveSlot") + " Slot</aqua>");
                            MessageUtils.sendMessage(player, DropItem + "<aqua>" + Settings.getINT("RandomRemoveItem.StackItemRemove") + " Stack</aqua>");
                        } else {
                            MessageUtils.sendMessage(player, RemoveItem + "<aqua>" + Settings.getINT("RandomRemoveItem.RemoveSlot") + " Slot</aqua>");
                            MessageUtils.sendMessage(player, RemoveItem + "<aqua>" + Settings.getINT("RandomRemoveItem.StackItemRemove") + " Stack</aqua>");
                        }
                    }
                    if (Settings.getBoolean("DropMoney.Enable")) {
                        MessageUtils.sendMessage(player, DropMoney + "<aqua>" + Settings.getINT("DropMoney.Percent") + "%</aqua>");
                    }
                    if (Settings.getBoolean("EXPDropModifier.Enable")) {
                        MessageUtils.sendMessage(player, "<gold>EXP Drop : </gold><aqua>" + Settings.getINT("EXPDropModifier.EXPDropPercent") + "%</aqua>");
                    }
                }
                // The insurance block is added only on the premium edition with an enabled
                // service, and repeats the account and inventory summary of insurance check for
                // the player themselves.
                if (Edition.isPremium() && plugin.getInsuranceService() != null && plugin.getInsuranceService().isEnabled()) {
                    com.github.calneria.deathpenalty.insurance.InsuranceService is = plugin.getInsuranceService();
                    com.github.calneria.deathpenalty.insurance.InsuranceItem insuranceItem = is.getInsuranceItem();
                    
                    int claims = is.getClaims(player);
                    int max = plugin.getInsuranceConfig().getInt("MaxClaimsPerPlayer", 10);
                    // AllowDirectPurchase defaults to true; when false the line reports that
                    // claims come only from items.
                    boolean directPurchase = plugin.getInsuranceConfig().getBoolean("AllowDirectPurchase", true);
                    
                    MessageUtils.sendMessage(player, "<dark_aqua>Account Claims   : </dark_aqua><yellow>" + claims + "</yellow><gray> / " + (max == 0 ? "Unlimited" : max) + "</gray>");
                    MessageUtils.sendMessage(player, "<dark_aqua>Direct Purchase  : </dark_aqua>" + (directPurchase ? "<green>Enabled</green>" : "<red>Disabled (Item-Only)</red>"));
                    
                    java.util.Map<String, Integer> itemCounts = new java.util.LinkedHashMap<>();
                    int totalItemClaims = 0;
                    // Same inventory scan as insurance check: counts per item id in first-seen
                    // order and sums claims times stack size.
                    for (org.bukkit.inventory.ItemStack item : player.getInventory().getContents()) {
                        if (item != null && insuranceItem != null && insuranceItem.isInsuranceItem(item)) {
                            String id = insuranceItem.getItemId(item);
                            totalItemClaims += insuranceItem.getClaims(item) * item.getAmount();
                            itemCounts.put(id, itemCounts.getOrDefault(id, 0) + item.getAmount());
                        }
                    }

                    if (!itemCounts.isEmpty()) {
                        List<String> list = new java.util.ArrayList<>();
                        for (java.util.Map.Entry<String, Integer> entry : itemCounts.entrySet()) {
                            list.add(entry.getValue() + "x " + entry.getKey());
                        }
                        MessageUtils.sendMessage(player, "<dark_aqua>Inventory Items  : </dark_aqua><yellow>" + String.join(", ", list) + "</yellow><gray> (+" + totalItemClaims + " claims)</gray>");
                    } else {
                        MessageUtils.sendMessage(player, "<dark_aqua>Inventory Items  : </dark_aqua><gray>None</gray>");
                    }

                    FileConfiguration icfg = plugin.getInsuranceConfig();
                    // Lists every configured item policy with the same defaults as insurance
                    // check: 50 percent, with money, EXP and mobs on and items off.
                    if (icfg != null && icfg.isConfigurationSection("Items")) {
                        MessageUtils.sendMessage(player, "<gold>Insurance Coverage (Per Item):</gold>");
                        for (String key : icfg.getConfigurationSection("Items").getKeys(false)) {
                            int pct = icfg.getInt("Items." + key + ".CoveragePercent", 50);
                            boolean pm = icfg.getBoolean("Items." + key + ".Coverage.ProtectMoney", true);
                            boolean pe = icfg.getBoolean("Items." + key + ".Coverage.ProtectExp", true);
                            boolean pi = icfg.getBoolean("Items." + key + ".Coverage.ProtectItems", false);
                            boolean pmon = icfg.getBoolean("Items." + key + ".Coverage.PreventMonsters", true);
                            java.util.List<String> prots = new java.util.ArrayList<>();
                            if (pm) prots.add("Money");
                            if (pe) prots.add("EXP");
                            if (pi) prots.add("Items");
                            if (pmon) prots.add("Mobs");
                            MessageUtils.sendMessage(player, " <yellow>• </yellow><aqua>" + key + "</aqua><gray>: <yellow>" + pct + "%</yellow> [" + String.join(", ", prots) + "]</gray>");
                        }
                    }
                }
                // The curse line appears only on the premium edition with an enabled CurseManager,
                // showing name, tier and time left, or a none line.
                if (Edition.isPremium() && plugin.getCurseManager() != null && plugin.getCurseManager().isEnabled()) {
                    com.github.calneria.deathpenalty.curse.ActiveCurse ac = plugin.getCurseManager().getActiveCurse(player.getUniqueId());
                    if (ac != null) {
                        MessageUtils.sendMessage(player, "<red>Active Death Curse : </red>" + ac.getCurse().getDisplayName() + " <yellow>(Tier " + ac.getLevel() + ", " + (ac.isPermanent() ? LanguageUtils.getMessage("Curse.PermanentLabel", "PERMANENT") : ac.getRemainingSeconds() + "s remaining") + ")</yellow>");
                    } else {
                        MessageUtils.sendMessage(player, "<dark_aqua>Active Death Curse : </dark_aqua><green>None (Pure Soul)</green>");
                    }
                }
                // The footer is sent after any premium sections, so it always closes the readout.
                MessageUtils.sendMessage(player, "<yellow>========================================</yellow>");
            }
        } else if (commandName.equals("test")) {
            // Sends only fixed text and changes nothing; players get one extra line the console
            // does not.
            if (commandSender instanceof Player) {
                Player player = (Player) commandSender;
                MessageUtils.sendMessage(player, "just for test");
                MessageUtils.sendMessage(player, "Jangan dihiraukan");
            } else {
                MessageUtils.sendMessage(commandSender, "just for test");
            }
        }
        return true;
    }
    /**
     * Each line of the OnCommand list from the language files is sent with the prefix; an empty
     * list sends nothing.
     */
    protected void sendInfoMessage(CommandSender commandSender) {
        for (String msg : LanguageUtils.getStringList("OnCommand")) {
            sendMessage(commandSender, msg);
        }
    }

    /**
     * Shared reply path: adds the configured prefix before handing the text to MessageUtils for
     * formatting.
     */
    protected void sendMessage(CommandSender commandSender, String message) {
        MessageUtils.sendMessage(commandSender, getPrefix(message));
    }

    /**
     * Either the cleric-specific admin permission or general admin allows every cleric action.
     */
    private boolean hasClericAdmin(CommandSender sender) {
        return sender.hasPermission("deathpenalty.cleric.admin") || sender.hasPermission("deathpenalty.admin");
    }

    /**
     * Text fallback for the console: a header and one line per cleric with its ID, name and
     * spawned status, or a single empty notice.
     */
    private void listClerics(CommandSender sender, com.github.calneria.deathpenalty.curse.ClericNPCManager manager) {
        Map<String, com.github.calneria.deathpenalty.curse.ClericNPCManager.ClericDefinition> clerics = manager.getClerics();
        if (clerics.isEmpty()) {
            sendMessage(sender, LanguageUtils.getMessage("Curse.ClericListEmpty", "<yellow>No clerics are configured.</yellow>"));
            return;
        }
        sendMessage(sender, LanguageUtils.getMessage("Curse.ClericListHeader", "<gold>Configured clerics:</gold>"));
        for (com.github.calneria.deathpenalty.curse.ClericNPCManager.ClericDefinition entry : clerics.values()) {
            sendMessage(sender, LanguageUtils.getMessage("Curse.ClericListEntry", "<gray>• <yellow>%id%</yellow> — %name% <dark_gray>(%status%)</dark_gray></gray>")
                    .replace("%id%", entry.id())
                    .replace("%name%", entry.name())
                    .replace("%status%", LanguageUtils.getMessage(entry.spawned() ? "ClericAdmin.Status.Spawned" : "ClericAdmin.Status.Despawned", entry.spawned() ? "<green>Spawned</green>" : "<red>Despawned</red>")));
        }
    }

    /**
     * Every failure uses the not-found message, so success keys only matter on success; %id% is
     * replaced in whichever message is chosen.
     */
    private void sendClericResult(CommandSender sender, boolean success, String successKey, String successFallback, String id) {
        String message = success ? LanguageUtils.getMessage(successKey, successFallback)
                : LanguageUtils.getMessage("Curse.ClericNotFound", "<red>No cleric exists with ID <yellow>%id%</yellow>.</red>");
        sendMessage(sender, message.replace("%id%", id));
    }

    /**
     * The one usage line shown for any malformed or unknown cleric action.
     */
    private void sendClericUsage(CommandSender sender) {
        sendMessage(sender, LanguageUtils.getMessage("Curse.ClericUsage", "<red>Usage: /dp curse cleric [list|create|rename|relocate|teleport|spawn|despawn|delete|history|multiplier|discount|levels|items|shop]</red>"));
    }

    /**
     * Tells apart an ambiguous name from a missing one by counting clerics whose name matches
     * case-insensitively: more than one match asks for the ID, zero or one reports not found.
     */
    private void sendClericReferenceError(CommandSender sender, com.github.calneria.deathpenalty.curse.ClericNPCManager manager, String reference) {
        long matches = manager.getClerics().values().stream().filter(definition -> definition.name().equalsIgnoreCase(reference)).count();
        String key = matches > 1 ? "Curse.ClericAmbiguous" : "Curse.ClericNotFound";
        String fallback = matches > 1 ? "<red>Cleric name <yellow>%id%</yellow> is ambiguous; use its ID.</red>"
                : "<red>No cleric exists with ID or unique name <yellow>%id%</yellow>.</red>";
        sendMessage(sender, LanguageUtils.getMessage(key, fallback).replace("%id%", reference));
    }

    /**
     * Runs after the premium check in handleCommand; a null or disabled service stops every
     * stability subcommand here.
     */
    private boolean handleStabilityCommand(CommandSender commandSender, String[] args) {
        StabilityService ss = plugin.getStabilityService();
        if (ss == null || !ss.isEnabled()) {
            commandSender.sendMessage(getPrefix("<red>Soul Stability is currently disabled."));
            return true;
        }

        // A bare command or "gui" opens the stability GUI, scheduled on the player's entity
        // scheduler rather than opened inline.
        if (args.length == 1 || args[1].equalsIgnoreCase("gui")) {
            if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
            Player p = (Player) commandSender;
            plugin.getPluginScheduler().runEntity(p, () -> com.github.calneria.deathpenalty.gui.StabilityGUI.open(p));
            return true;
        }

        String sub = args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "info": {
                // Without a name the sender views their own stability; naming any player, even
                // oneself, needs stability admin or admin.
                Player target = commandSender instanceof Player ? (Player) commandSender : null;
                if (args.length >= 3) {
                    if (!commandSender.hasPermission("deathpenalty.stability.admin") && !commandSender.hasPermission("deathpenalty.admin")) {
                        commandSender.sendMessage(noPermissionMessage());
                        return true;
                    }
                    target = Bukkit.getPlayer(args[2]);
                    if (target == null) {
                        commandSender.sendMessage(getPrefix("<red>Player not found: " + args[2]));
                        return true;
                    }
                }
                // Reached only when the console gives no player name.
                if (target == null) {
                    commandSender.sendMessage(getPrefix("<red>Usage: /dp stability info <player>"));
                    return true;
                }
                // Shows the current points against the maximum together with the tier the service
                // reports for the target.
                int points = ss.getInstability(target);
                int max = ss.getMaxInstability();
                com.github.calneria.deathpenalty.stability.SoulTier tier = ss.getTier(target);
                commandSender.sendMessage(MessageUtils.parse("<aqua><bold>=== Soul Stability Info (" + target.getName() + ") ===</bold></aqua>"));
                commandSender.sendMessage(MessageUtils.parse("<gray>Status: " + tier.getDisplayName() + " <gray>(<yellow>" + points + "</yellow>/<white>" + max + "</white> instability points)"));
                // String.format without a locale uses the server's default, so decimal separators
                // may differ by locale; each multiplier has two decimals.
                commandSender.sendMessage(MessageUtils.parse("<gold>• Money Multiplier: <yellow>" + String.format("%.2f", tier.getMoneyMultiplier()) + "x"));
                commandSender.sendMessage(MessageUtils.parse("<red>• Health Penalty Multiplier: <yellow>" + String.format("%.2f", tier.getHealthMultiplier()) + "x"));
                commandSender.sendMessage(MessageUtils.parse("<yellow>• Food Penalty Multiplier: <yellow>" + String.format("%.2f", tier.getFoodMultiplier()) + "x"));
                commandSender.sendMessage(MessageUtils.parse("<gold>• Saturation Lost Multiplier: <yellow>" + String.format("%.2f", tier.getSaturationMultiplier()) + "x"));
                commandSender.sendMessage(MessageUtils.parse("<dark_purple>• Curse Duration Multiplier: <yellow>" + String.format("%.2f", tier.getCurseDurationMultiplier()) + "x"));
                // The amplifier bonus line appears only when the tier's bonus is positive.
                if (tier.getCurseAmplifierBonus() > 0) {
                    commandSender.sendMessage(MessageUtils.parse("<light_purple>• Curse Amplifier Bonus: <yellow>+" + tier.getCurseAmplifierBonus()));
                }
                return true;
            }
            case "cleanse": {
                if (!(commandSender instanceof Player)) { commandSender.sendMessage(justPlayer()); return true; }
                Player p = (Player) commandSender;
                
                // Players without admin get the cleric-required notice through the player-aware
                // getMessage overload; only admins cleanse by command.
                if (!p.hasPermission("deathpenalty.stability.admin") && !p.hasPermission("deathpenalty.admin")) {
                    String notice = LanguageUtils.getMessage(p, "StabilityGUI.ClericRequired.Notice", "<yellow>Soul cleansing can only be performed by visiting a Cleric NPC in-game.</yellow>");
                    p.sendMessage(MessageUtils.parse(notice));
                    return true;
                }
                
                // Points default to 0 when omitted; a given value must parse as an integer or the
                // command stops with an error.
                int points = 0;
                if (args.length >= 3) {
                    try {
                        points = Integer.parseInt(args[2]);
                    } catch (NumberFormatException e) {
                        commandSender.sendMessage(getPrefix("<red>Invalid points number: " + args[2]));
                        return true;
                    }
                }
                int finalPoints = points;
                // The cleanse runs later on the player's entity scheduler with the parsed points;
                // what 0 means is left to cleanseWithVault.
                plugin.getPluginScheduler().runEntity(p, () -> ss.cleanseWithVault(p, finalPoints));
                return true;
            }
            // Set replaces the stored instability; this code does not clamp the value and passes
            // it on as parsed.
            case "set": {
                if (!commandSender.hasPermission("deathpenalty.stability.admin") && !commandSender.hasPermission("deathpenalty.admin")) {
                    commandSender.sendMessage(noPermissionMessage());
                    return true;
                }
                if (args.length < 4) {
                    commandSender.sendMessage(getPrefix("<red>Usage: /dp stability set <player> <points>"));
                    return true;
                }
                Player target = Bukkit.getPlayer(args[2]);
                if (target == null) {
                    commandSender.sendMessage(getPrefix("<red>Player not found: " + args[2]));
                    return true;
                }
                try {
                    // setInstability receives the target's name along with the UUID; the
                    // confirmation echoes the parsed number.
                    int pts = Integer.parseInt(args[3]);
                    ss.setInstability(target.getUniqueId(), target.getName(), pts);
                    commandSender.sendMessage(getPrefix("<green>Set <yellow>" + target.getName() + "'s<green> soul instability to <yellow>" + pts + "<green>."));
                } catch (NumberFormatException e) {
                    commandSender.sendMessage(getPrefix("<red>Invalid points number: " + args[3]));
                }
                return true;
            }
            case "add": {
                if (!commandSender.hasPermission("deathpenalty.stability.admin") && !commandSender.hasPermission("deathpenalty.admin")) {
                    commandSender.sendMessage(noPermissionMessage());
                    return true;
                }
                if (args.length < 4) {
                    commandSender.sendMessage(getPrefix("<red>Usage: /dp stability add <player> <points>"));
                    return true;
                }
                Player target = Bukkit.getPlayer(args[2]);
                if (target == null) {
                    commandSender.sendMessage(getPrefix("<red>Player not found: " + args[2]));
                    return true;
                }
                try {
                    int pts = Integer.parseInt(args[3]);
                    // addInstability returns the new total, which is echoed; negative numbers are
                    // passed through unchanged.
                    int updated = ss.addInstability(target.getUniqueId(), target.getName(), pts);
                    commandSender.sendMessage(getPrefix("<green>Added <yellow>" + pts + "<green> instability to <yellow>" + target.getName() + "<green>. New: <yellow>" + updated + "<green>."));
                } catch (NumberFormatException e) {
                    commandSender.sendMessage(getPrefix("<red>Invalid points number: " + args[3]));
                }
                return true;
            }
            case "reset": {
                if (!commandSender.hasPermission("deathpenalty.stability.admin") && !commandSender.hasPermission("deathpenalty.admin")) {
                    commandSender.sendMessage(noPermissionMessage());
                    return true;
                }
                if (args.length < 3) {
                    commandSender.sendMessage(getPrefix("<red>Usage: /dp stability reset <player>"));
                    return true;
                }
                Player target = Bukkit.getPlayer(args[2]);
                if (target == null) {
                    commandSender.sendMessage(getPrefix("<red>Player not found: " + args[2]));
                    return true;
                }
                // Reset takes only the UUID, and the message reports 0 as the new value.
                ss.resetInstability(target.getUniqueId());
                commandSender.sendMessage(getPrefix("<green>Reset soul instability for <yellow>" + target.getName() + "<green> to 0."));
                return true;
            }
            case "give": {
                if (!commandSender.hasPermission("deathpenalty.stability.admin") && !commandSender.hasPermission("deathpenalty.admin")) {
                    commandSender.sendMessage(noPermissionMessage());
                    return true;
                }
                if (args.length < 3) {
                    commandSender.sendMessage(getPrefix("<red>Usage: /dp stability give <player> [amount]"));
                    return true;
                }
                Player target = Bukkit.getPlayer(args[2]);
                if (target == null) {
                    commandSender.sendMessage(getPrefix("<red>Player not found: " + args[2]));
                    return true;
                }
                // Shard amount defaults to 1 and is clamped to at least 1; a non-number is ignored
                // without a message.
                int amt = 1;
                if (args.length >= 4) {
                    try {
                        amt = Math.max(1, Integer.parseInt(args[3]));
                    } catch (NumberFormatException ignored) {}
                }
                int finalAmt = amt;
                // The shard is created and added on the target's entity scheduler. The
                // confirmation below is sent right away, before that task has run. Shards that do
                // not fit are dropped at the target's feet.
                plugin.getPluginScheduler().runEntity(target, () -> {
                    org.bukkit.inventory.ItemStack shard = ss.createSoulShardItem(finalAmt);
                    for (org.bukkit.inventory.ItemStack drop : target.getInventory().addItem(shard).values()) {
                        target.getWorld().dropItemNaturally(target.getLocation(), drop);
                    }
                });
                commandSender.sendMessage(getPrefix("<green>Gave <yellow>" + amt + "x Soul Shard(s)<green> to <yellow>" + target.getName() + "<green>."));
                return true;
            }
            default: {
                // Unknown subcommands get the full usage list, which names every case handled
                // above.
                commandSender.sendMessage(getPrefix("<red>Usage: /dp stability [gui|info|cleanse|set|add|reset|give]"));
                return true;
            }
        }
    }
}
