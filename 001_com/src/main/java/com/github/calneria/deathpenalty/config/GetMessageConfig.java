/*
 * Builds the chat messages for deaths, pickups, missing permission, player-only commands and
 * reloads, resolving each template through LanguageUtils and filling in its placeholders. Methods
 * without a player delegate to their player overloads with null, which selects the server-wide
 * language, while a player selects that player's language. Money amounts are formatted with the
 * symbol and symbol position from the chosen message configuration. Most results are passed
 * through MessageUtils.colorAll.
 */
package com.github.calneria.deathpenalty.config;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import java.text.NumberFormat;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class GetMessageConfig {
    /**
     * These are configuration keys; SYMBOL_POSITION's key holds a boolean that puts the money
     * symbol before the amount when true.
     */
    public static final String PLUGIN_PREFIX = "Prefix";
    public static final String MONEY_SYMBOL = "MoneySymbol";
    public static final String SYMBOL_POSITION = "BeforeMoney";
    public static final String MESSAGE_TYPE = "MessageDeathType";
    public static final String DECIMAL_PICKUP = "PickupMoneyDecimal";

    /**
     * Falls back to the plugin's own message configuration when no active language configuration
     * is returned.
     */
    public static FileConfiguration getConfigMsg() {
        FileConfiguration active = LanguageUtils.getActiveLanguageConfig();
        return active != null ? active : DeathPenaltyPlugin.getInstance().getMsgConfig();
    }

    /**
     * With a player, the language configuration chosen for that player is used directly, without
     * the fallback that the no-argument version applies.
     */
    public static FileConfiguration getConfigMsg(Player player) {
        return player != null ? LanguageUtils.getLanguageConfig(LanguageUtils.getPlayerLanguage(player)) : getConfigMsg();
    }

    @NotNull
    public static String getPrefix(String message) {
        return getPrefix((Player) null, message);
    }

    @NotNull
    public static String getPrefix(Player player, String message) {
        // The bracketed DP text is passed as the default for the Prefix key, and a null message is
        // treated as empty so the result is never null.
        String prefix = player != null
                ? LanguageUtils.getMessage(player, PLUGIN_PREFIX, "<dark_green>[<dark_aqua>DP<dark_green>]<white> ")
                : LanguageUtils.getMessage(PLUGIN_PREFIX, "<dark_green>[<dark_aqua>DP<dark_green>]<white> ");
        return prefix + (message != null ? message : "");
    }

    @NotNull
    public static String getDeathMessage(double number) {
        return getDeathMessage((Player) null, number);
    }

    @NotNull
    public static String getDeathMessage(Player player, double number) {
        // fixMoney shortens large amounts: 1500 becomes '1.5K', so with the default '$' placed
        // before the amount the placeholder reads '$1.5K'.
        String money = fixMoney(number);
        FileConfiguration cfg = getConfigMsg(player);
        String symbol = cfg.getString(MONEY_SYMBOL, "$");
        String moneyText;
        // BeforeMoney defaults to true, so only an explicit false puts the symbol after the
        // amount, as in '1.5K$'.
        if (!cfg.getBoolean(SYMBOL_POSITION, true)) {
            moneyText = money + symbol;
        } else {
            moneyText = symbol + money;
        }
        String template = player != null
                ? LanguageUtils.getMessage(player, "DeathMessage",
                "<red>You died and lost %money_lost%!</red>")
                : LanguageUtils.getMessage("DeathMessage",
                "<red>You died and lost %money_lost%!</red>");
        // The death message has no prefix attached, unlike the notice messages below.
        return MessageUtils.colorAll(template.replace("%money_lost%", moneyText));
    }

    public static String noPermissionMessage() {
        return noPermissionMessage((Player) null);
    }

    public static String noPermissionMessage(Player player) {
        String output = player != null ? LanguageUtils.getMessage(player, "NoPermission", "<red>You do not have permission!")
                : LanguageUtils.getMessage("NoPermission", "<red>You do not have permission!");
        // The prefix is added before colouring so its colour tags are converted together with the
        // message.
        return MessageUtils.colorAll(getPrefix(player, output));
    }

    public static String justPlayer() {
        return justPlayer((Player) null);
    }

    public static String justPlayer(Player player) {
        String output = player != null ? LanguageUtils.getMessage(player, "PlayerCommand", "<red>Only players can execute this command!")
                : LanguageUtils.getMessage("PlayerCommand", "<red>Only players can execute this command!");
        return MessageUtils.colorAll(getPrefix(player, output));
    }

    public static String reloadMessage() {
        return reloadMessage((Player) null);
    }

    public static String reloadMessage(Player player) {
        String output = player != null
                ? LanguageUtils.getMessage(player, "ReloadCommand", "<green>DeathPenalty has been reloaded!</green>")
                : LanguageUtils.getMessage("ReloadCommand", "<green>DeathPenalty has been reloaded!</green>");
        return MessageUtils.colorAll(getPrefix(player, output));
    }

    @NotNull
    public static String getPickupMessage(double number) {
        return getPickupMessage((Player) null, number);
    }

    @NotNull
    public static String getPickupMessage(Player player, double number) {
        FileConfiguration cfg = getConfigMsg(player);
        String symbol = cfg.getString(MONEY_SYMBOL, "$");
        String money;
        // Unlike the death message, the amount is not passed through fixMoney, so the double is
        // joined as Java prints it: 2.5 gives '$2.5' and 10 gives '$10.0'.
        if (!cfg.getBoolean(SYMBOL_POSITION, true)) {
            money = number + symbol;
        } else {
            money = symbol + number;
        }
        String template = player != null
                ? LanguageUtils.getMessage(player, "PickupMoneyMessage", "<green>You picked up: %money%!</green>")
                : LanguageUtils.getMessage("PickupMoneyMessage", "<green>You picked up: %money%!</green>");
        return MessageUtils.colorAll(template.replace("%money%", money));
    }

    @NotNull
    public static String getPickupExpMessage(int exp) {
        return getPickupExpMessage((Player) null, exp);
    }

    @NotNull
    public static String getPickupExpMessage(Player player, int exp) {
        String msg = player != null
                ? LanguageUtils.getMessage(player, "PickupExpMessage", "<green>You picked up: <yellow>%exp% XP<green>!")
                : LanguageUtils.getMessage("PickupExpMessage", "<green>You picked up: <yellow>%exp% XP<green>!");
        // The experience message, unlike the money pickup message, carries the plugin prefix.
        return MessageUtils.colorAll(getPrefix(player, msg.replace("%exp%", String.valueOf(exp))));
    }

    /**
     * Uses an English number format with up to two decimals and no forced trailing zeros, so 7.0
     * prints '7' and 2.5 prints '2.5'.
     */
    private static String format(double amount) {
        NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(0);
        return format.format(amount);
    }

    /**
     * Each step divides by the next power of a thousand and adds a suffix, so 2,500,000 becomes
     * '2.5M'. Negative amounts stay on the first branch because they are below 1,000.
     */
    public static String fixMoney(double amount) {
        if (amount < 1_000.0) {
            return format(amount);
        }
        if (amount < 1_000_000.0) {
            return format(amount / 1_000.0) + "K";
        }
        if (amount < 1_000_000_000.0) {
            return format(amount / 1_000_000.0) + "M";
        }
        if (amount < 1_000_000_000_000.0) {
            return format(amount / 1_000_000_000.0) + "B";
        }
        if (amount < 1_000_000_000_000_000.0) {
            return format(amount / 1_000_000_000_000.0) + "T";
        }
        if (amount < 1_000_000_000_000_000_000.0) {
            return format(amount / 1_000_000_000_000_000.0) + "Q";
        }
        // From 10^18 upward no suffix is added and the amount is printed as a whole number with
        // the fraction cut off.
        return toLong(amount);
    }


    /**
     * The cast truncates towards zero and clamps values beyond the long range to Long.MAX_VALUE.
     */
    private static String toLong(double amt) {
        return String.valueOf((long) amt);
    }
}
