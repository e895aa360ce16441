/*
 * Fluent builder around a single Bukkit boss bar that starts with an empty title and the given
 * default color and style. Each setter changes that same bar and returns the builder, and build
 * hands back the bar itself.
 */
package com.github.calneria.deathpenalty.utils.bossbar;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;

public class CreateBossBar {

    private final BossBar bar;

    public CreateBossBar(BarColor defaultColor, BarStyle defaultStyle) {
        bar = Bukkit.createBossBar("", defaultColor, defaultStyle);
    }

    public CreateBossBar get() {
        return this;
    }

    public CreateBossBar title(String title) {
        bar.setTitle(title);
        return this;
    }

    public CreateBossBar color(BarColor color) {
        bar.setColor(color);
        return this;
    }

    public CreateBossBar style(BarStyle style) {
        bar.setStyle(style);
        return this;
    }

    public BossBar build() {
        return bar;
    }
}
