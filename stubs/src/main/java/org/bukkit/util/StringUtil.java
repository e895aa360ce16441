// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.util;

import java.util.Collection;

public class StringUtil {
    /**
     * Adds to {@code collection} every string of {@code originals} that starts with {@code token}, ignoring case.
     */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals, T collection) {
        if (token == null || originals == null || collection == null) {
            throw new IllegalArgumentException("token, originals and collection cannot be null");
        }
        for (String string : originals) {
            if (startsWithIgnoreCase(string, token)) {
                collection.add(string);
            }
        }
        return collection;
    }

    public static boolean startsWithIgnoreCase(String string, String prefix) {
        return string.length() >= prefix.length() && string.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
