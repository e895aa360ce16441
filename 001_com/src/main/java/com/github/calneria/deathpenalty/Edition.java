package com.github.calneria.deathpenalty;

import com.github.calneria.deathpenalty.recovery.RecoveryServiceLoader;

/**
 * Utility class for detecting plugin edition at runtime.
 */
public class Edition {

    public static final String PREMIUM_URL = "https://deathpenalty.example";

    /**
     * @return true if the premium module is present
     */
    public static boolean isPremium() {
        // Checked on every call. The edition is premium exactly when RecoveryServiceLoader reports
        // the premium module present.
        return RecoveryServiceLoader.isPremiumPresent();
    }

    /**
     * @return edition title string for startup messages
     */
    public static String getEditionTitle() {
        // Tagged text for MessageUtils.sendMessage, used in the startup banner.
        return isPremium() ? "<gold><bold>PREMIUM" : "<aqua><bold>COMMUNITY";
    }

    /**
     * @return edition name string
     */
    public static String getEditionName() {
        return isPremium() ? "Premium" : "Free";
    }

    /**
     * @return colorized edition name
     */
    public static String getEditionColored() {
        return isPremium() ? "<gold>Premium" : "<gray>Free";
    }
}
