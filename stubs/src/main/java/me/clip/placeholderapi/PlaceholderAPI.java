// Stand-in of the PlaceholderAPI API (not the real plug-in): only what DeathPenalty calls.
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The registry of expansions (by lower-case identifier) and the placeholder parser. */
public final class PlaceholderAPI {
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    public static boolean unregisterExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    public static String setPlaceholders(Player player, String text) {
        return setPlaceholders((OfflinePlayer) player, text);
    }

    /**
     * Replaces each {@code %identifier_params%} (or {@code %identifier%}) whose expansion answers
     * non-null; everything else, including unknown identifiers, is left as typed.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int close = c == '%' ? text.indexOf('%', i + 1) : -1;
            if (close < 0) {
                out.append(c);
                i++;
                continue;
            }
            String body = text.substring(i + 1, close);
            int split = body.indexOf('_');
            String identifier = split < 0 ? body : body.substring(0, split);
            if (identifier.isEmpty() || identifier.indexOf(' ') >= 0) {
                // Not a placeholder: keep the '%' and look again from the next character.
                out.append(c);
                i++;
                continue;
            }
            PlaceholderExpansion expansion = EXPANSIONS.get(identifier.toLowerCase(Locale.ROOT));
            String replacement = expansion == null ? null
                    : expansion.onRequest(player, split < 0 ? "" : body.substring(split + 1));
            out.append(replacement != null ? replacement : text.substring(i, close + 1));
            i = close + 1;
        }
        return out.toString();
    }
}
