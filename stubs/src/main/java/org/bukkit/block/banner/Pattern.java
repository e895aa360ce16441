// Stand-in for the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.block.banner;

import org.bukkit.DyeColor;

import java.util.Objects;

/**
 * One banner layer: a pattern in a colour.
 */
public class Pattern {
    private final DyeColor color;
    private final PatternType pattern;

    public Pattern(DyeColor color, PatternType pattern) {
        this.color = color;
        this.pattern = pattern;
    }

    public DyeColor getColor() {
        return color;
    }

    public PatternType getPattern() {
        return pattern;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Pattern p && color == p.color && Objects.equals(pattern, p.pattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, pattern);
    }
}
