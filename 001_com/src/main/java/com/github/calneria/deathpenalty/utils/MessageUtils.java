package com.github.calneria.deathpenalty.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Text helpers. Every text is MiniMessage; legacy "&" / "§" codes (and "&#rrggbb") found in it are
 * turned into MiniMessage tags first, so config text and already coloured strings both render.
 */
public final class MessageUtils {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final Pattern LEGACY = Pattern.compile(
            "[&§](?:#([0-9a-fA-F]{6})|[xX]((?:[&§][0-9a-fA-F]){6})|([0-9a-fk-orA-FK-OR]))");
    private static final String CODES = "0123456789abcdefklmnor";
    private static final String[] TAGS = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
            "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple",
            "yellow", "white", "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"};

    private MessageUtils() {
    }

    public static Component parse(String text) {
        return MINI_MESSAGE.deserialize(legacyToTags(text == null ? "" : text));
    }

    /** For item names and lore: not italic unless the text asks for it. */
    public static Component parseGui(String text) {
        return parse(text).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    public static List<Component> parseGuiList(List<String> lines) {
        List<Component> result = new ArrayList<>(lines.size());
        for (String line : lines) {
            result.add(parseGui(line));
        }
        return result;
    }

    /** Sends the parsed component, so click and hover events survive. */
    public static void sendMessage(CommandSender sender, String text) {
        sender.sendMessage(parse(text));
    }

    /** The text as a legacy §-coded string, for APIs that only take a String. */
    public static String colorAll(String text) {
        return LegacyComponentSerializer.legacySection().serialize(parse(text));
    }

    public static void sendActionBar(Player player, String text) {
        player.sendActionBar(parse(text));
    }

    public static ItemStack createGuiItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(parseGui(name));
            item.setItemMeta(meta);
        }
        return item;
    }

    public static String serialize(Component component) {
        return MINI_MESSAGE.serialize(component);
    }

    /** PlaceholderAPI is reached only when that plugin is enabled; otherwise the text is returned as is. */
    public static String parsePlaceholders(Player player, String text) {
        if (text == null || player == null || !Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return text;
        }
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    private static String legacyToTags(String text) {
        if (text.indexOf('&') < 0 && text.indexOf('§') < 0) {
            return text;
        }
        Matcher matcher = LEGACY.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String code = matcher.group(3);
            int index = code == null ? -1 : CODES.indexOf(Character.toLowerCase(code.charAt(0)));
            String tag = index >= 0 ? TAGS[index]
                    : "#" + (matcher.group(1) != null ? matcher.group(1) : matcher.group(2).replaceAll("[&§]", ""));
            // As in legacy text, a colour code also ends bold, italic and the like.
            matcher.appendReplacement(out, index >= 16 ? "<" + tag + ">" : "<reset><" + tag + ">");
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
