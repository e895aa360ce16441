package com.github.calneria.deathpenalty.recovery;

import com.github.calneria.deathpenalty.utils.LanguageUtils;

import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * What a click on a death entry or the death compass does (RecoverySystem.ClickAction): BOTH is
 * left-click teleport and right-click path, TELEPORT and PATH do only that on either click.
 */
public enum RecoveryClickAction {
    BOTH(true, true),
    TELEPORT(true, false),
    PATH(false, true);

    private final boolean teleport;
    private final boolean path;

    RecoveryClickAction(boolean teleport, boolean path) {
        this.teleport = teleport;
        this.path = path;
    }

    /** A missing or unknown value reads as BOTH. */
    public static RecoveryClickAction fromConfig(FileConfiguration config) {
        String value = config.getString("RecoverySystem.ClickAction", BOTH.name());
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException e) {
            return BOTH;
        }
    }

    /** BOTH, TELEPORT, PATH, then BOTH again. */
    public RecoveryClickAction next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public boolean allowsPath() {
        return path;
    }

    public boolean allowsTeleport() {
        return teleport;
    }

    /** MiniMessage lines telling the clicks of a death history entry. */
    public List<String> historyGuiLore() {
        String tp = LanguageUtils.getMessage("Recovery.GUI.ClickTeleport", "Teleport");
        String showPath = LanguageUtils.getMessage("Recovery.GUI.ClickPath", "Show path");
        return switch (this) {
            case BOTH -> List.of("<yellow>▶ Left-Click : " + tp + "</yellow>", "<yellow>▶ Right-Click: " + showPath + "</yellow>");
            case TELEPORT -> List.of("<yellow>▶ Click : " + tp + "</yellow>");
            case PATH -> List.of("<yellow>▶ Click : " + showPath + "</yellow>");
        };
    }
}
