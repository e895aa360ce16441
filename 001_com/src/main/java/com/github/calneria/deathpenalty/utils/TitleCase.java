package com.github.calneria.deathpenalty.utils;

import java.util.Locale;

public final class TitleCase {

    private TitleCase() {
    }

    /** "JUMP_BOOST" or "jump boost" becomes "Jump Boost". */
    public static String toTitleCase(String text) {
        StringBuilder out = new StringBuilder();
        for (String word : text.split("[_\\s]+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }
}
