/*
 * Supplies tab-completion suggestions for the plugin's command. It picks a candidate list from how
 * many arguments have been typed and what the earlier ones say, then narrows it to entries that
 * start with the token being typed. Which candidates appear depends on the sender's permissions
 * and, for the first argument, on Edition.isPremium(). Some lists are read at call time from the
 * plugin's cleric manager and insurance service, and any position it does not recognise gets an
 * empty list.
 */
package com.github.calneria.deathpenalty.command;

import com.github.calneria.deathpenalty.Edition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;
import org.jetbrains.annotations.NotNull;

public class TabCompleted implements TabCompleter {
    @Override
    public List<String> onTabComplete(@NotNull CommandSender commandSender, @NotNull Command command, @NotNull String label, String[] args) {
        // For the first argument, 'info' is offered to everyone and the rest only with the
        // matching permission. 'deaths' and 'history' are shown to holders of either the deaths or
        // the back permission.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            completions.add("info");
            if (commandSender.hasPermission("deathpenalty.back")) completions.add("back");
            if (commandSender.hasPermission("deathpenalty.deaths") || commandSender.hasPermission("deathpenalty.back")) {
                completions.add("deaths");
                completions.add("history");
            }
            if (commandSender.hasPermission("deathpenalty.compass")) completions.add("compass");
            // On premium, curse, stability and soul are offered without a permission check, while
            // insurance still needs the use or admin permission.
            if (Edition.isPremium()) {
                if (commandSender.hasPermission("deathpenalty.insurance.use") || commandSender.hasPermission("deathpenalty.insurance.admin"))
                    completions.add("insurance");
                completions.add("curse");
                completions.add("stability");
                completions.add("soul");
            }
            if (commandSender.hasPermission("deathpenalty.admin")) {
                completions.add("reload");
                completions.add("config");
                completions.add("convert");
                completions.add("migrate");
            }
            // copyPartialMatches keeps the candidates that begin with the typed text, ignoring
            // case, so typing 're' leaves 'reload' for an admin and an empty token returns every
            // candidate.
            return StringUtil.copyPartialMatches(args[0], completions, new ArrayList<>());
        }

        // Handles the second argument after 'curse', matched case-insensitively, with the
        // admin-only entries appended last.
        if (args.length == 2 && args[0].equalsIgnoreCase("curse")) {
            List<String> subs = new ArrayList<>();
            subs.add("info");
            subs.add("cleanse");
            subs.add("cleric");
            if (commandSender.hasPermission("deathpenalty.admin")) {
                subs.add("admin");
                subs.add("remove");
            }
            return StringUtil.copyPartialMatches(args[1], subs, new ArrayList<>());
        }

        // Handles the third argument after 'curse cleric'. Senders without cleric admin get an
        // empty list, since the branch returns whatever was collected.
        if (args.length == 3 && args[0].equalsIgnoreCase("curse") && args[1].equalsIgnoreCase("cleric")) {
            List<String> subs = new ArrayList<>();
            if (hasClericAdmin(commandSender)) {
                subs.add("gui");
                subs.add("list");
                subs.add("manage");
                subs.add("create");
                subs.add("rename");
                subs.add("relocate");
                subs.add("teleport");
                subs.add("spawn");
                subs.add("despawn");
                subs.add("delete");
                subs.add("remove");
                subs.add("tp");
                subs.add("history");
                subs.add("multiplier");
                subs.add("discount");
                subs.add("levels");
                subs.add("items");
                subs.add("shop");
            }
            return StringUtil.copyPartialMatches(args[2], subs, new ArrayList<>());
        }

        // The fourth argument names a cleric for the sub-commands listed below. For any other
        // sub-command this branch is skipped and the method ends up returning the empty list.
        if (args.length == 4 && args[0].equalsIgnoreCase("curse") && args[1].equalsIgnoreCase("cleric") && hasClericAdmin(commandSender)) {
            // Lower-cased with Locale.ROOT so the contains checks compare against the lowercase
            // names however the sub-command was typed and whatever the server locale is.
            String sub = args[2].toLowerCase(java.util.Locale.ROOT);
            if (java.util.Arrays.asList("rename", "relocate", "teleport", "tp", "spawn", "despawn", "delete", "remove", "history", "multiplier", "discount", "levels", "items", "shop").contains(sub)) {
                List<String> ids = new ArrayList<>();
                com.github.calneria.deathpenalty.DeathPenaltyPlugin plugin =
                        com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance();
                // When the plugin instance or the curse manager is absent, no ids are suggested.
                if (plugin != null && plugin.getCurseManager() != null) {
                    com.github.calneria.deathpenalty.curse.ClericNPCManager manager = plugin.getCurseManager().getClericNPCManager();
                    ids.addAll(manager.getClericIds());
                    // For these sub-commands the cleric names are offered too, skipping any name
                    // already present as an id so the list holds no duplicates.
                    if (java.util.Arrays.asList("delete", "remove", "multiplier", "discount", "levels", "items", "shop").contains(sub)) {
                        for (com.github.calneria.deathpenalty.curse.ClericNPCManager.ClericDefinition cleric : manager.getClerics().values()) {
                            if (!ids.contains(cleric.name())) ids.add(cleric.name());
                        }
                    }
                }
                return StringUtil.copyPartialMatches(args[3], ids, new ArrayList<>());
            }
        }

        // The fifth argument is a value for shop, levels or items; any other sub-command leaves
        // the list empty.
        if (args.length == 5 && args[0].equalsIgnoreCase("curse") && args[1].equalsIgnoreCase("cleric") && hasClericAdmin(commandSender)) {
            String sub = args[2].toLowerCase(java.util.Locale.ROOT);
            List<String> values = new ArrayList<>();
            if (sub.equals("shop")) values.addAll(java.util.Arrays.asList("on", "off"));
            // '1,2,3' is offered literally as an example value alongside 'none'.
            if (sub.equals("levels")) values.addAll(java.util.Arrays.asList("1,2,3", "none"));
            if (sub.equals("items")) {
                values.add("none");
                com.github.calneria.deathpenalty.DeathPenaltyPlugin plugin =
                        com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance();
                // Registered insurance item keys are added only when the insurance service exists,
                // while 'none' is offered in every case.
                if (plugin != null && plugin.getInsuranceService() != null) {
                    values.addAll(plugin.getInsuranceService().getInsuranceItem().getRegisteredItemKeys());
                }
            }
            return StringUtil.copyPartialMatches(args[4], values, new ArrayList<>());
        }

        // 'curse remove' takes an online player's name as its third argument.
        if (args.length == 3 && args[0].equalsIgnoreCase("curse") && args[1].equalsIgnoreCase("remove")) {
            List<String> players = new ArrayList<>();
            for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) players.add(p.getName());
            return StringUtil.copyPartialMatches(args[2], players, new ArrayList<>());
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("insurance")) {
            List<String> subs = new ArrayList<>();
            subs.add("buy");
            subs.add("check");
            if (commandSender.hasPermission("deathpenalty.insurance.admin") || commandSender.hasPermission("deathpenalty.admin")) {
                subs.add("admin");
                subs.add("give");
                subs.add("set");
            }
            return StringUtil.copyPartialMatches(args[1], subs, new ArrayList<>());
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("insurance")) {
            String sub = args[1].toLowerCase(java.util.Locale.ROOT);
            // Only give, set and check take a player name; the other insurance sub-commands fall
            // through to the empty list.
            if (sub.equals("give") || sub.equals("set") || sub.equals("check")) {
                List<String> players = new ArrayList<>();
                for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) players.add(p.getName());
                return StringUtil.copyPartialMatches(args[2], players, new ArrayList<>());
            }
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("insurance") && args[1].equalsIgnoreCase("give")) {
            List<String> types = new ArrayList<>();
            com.github.calneria.deathpenalty.DeathPenaltyPlugin plugin =
                    com.github.calneria.deathpenalty.DeathPenaltyPlugin.getInstance();
            // Without an insurance service or insurance item, two built-in type names are
            // suggested instead.
            if (plugin != null && plugin.getInsuranceService() != null && plugin.getInsuranceService().getInsuranceItem() != null) {
                types.addAll(plugin.getInsuranceService().getInsuranceItem().getRegisteredItemKeys());
            } else {
                types.addAll(java.util.Arrays.asList("scroll", "book"));
            }
            return StringUtil.copyPartialMatches(args[3], types, new ArrayList<>());
        }

        // 'stability' and 'soul' share one set of sub-commands, and the admin ones need either the
        // stability admin or the general admin permission.
        if (args.length == 2 && (args[0].equalsIgnoreCase("stability") || args[0].equalsIgnoreCase("soul"))) {
            List<String> subs = new ArrayList<>();
            subs.add("gui");
            subs.add("info");
            subs.add("cleanse");
            if (commandSender.hasPermission("deathpenalty.stability.admin") || commandSender.hasPermission("deathpenalty.admin")) {
                subs.add("set");
                subs.add("add");
                subs.add("reset");
                subs.add("give");
            }
            return StringUtil.copyPartialMatches(args[1], subs, new ArrayList<>());
        }

        if (args.length == 3 && (args[0].equalsIgnoreCase("stability") || args[0].equalsIgnoreCase("soul"))) {
            String sub = args[1].toLowerCase(java.util.Locale.ROOT);
            // 'gui' and 'cleanse' are not in this list, so they get no player suggestions.
            if (java.util.Arrays.asList("info", "set", "add", "reset", "give").contains(sub)) {
                List<String> players = new ArrayList<>();
                for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) players.add(p.getName());
                return StringUtil.copyPartialMatches(args[2], players, new ArrayList<>());
            }
        }
        return Collections.emptyList();
    }

    /**
     * Cleric administration is granted by either the dedicated cleric permission or the general
     * admin permission.
     */
    private static boolean hasClericAdmin(CommandSender sender) {
        return sender.hasPermission("deathpenalty.cleric.admin") || sender.hasPermission("deathpenalty.admin");
    }
}
