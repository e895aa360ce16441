// Stand-in of the PlaceholderAPI API (not the real plug-in): only what DeathPenalty calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

/** Answers {@code %<identifier>_<params>%} placeholders once registered. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered when PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The text for {@code params} (the part after {@code <identifier>_}), or null when unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers this expansion under its identifier, replacing one registered before. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.unregisterExpansion(this);
    }
}
