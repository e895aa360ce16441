// Stand-in for the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.DyeColor;
import org.bukkit.block.banner.Pattern;

public interface BannerMeta extends ItemMeta {

    void setBaseColor(DyeColor color);

    void setPatterns(List<Pattern> patterns);

    void addPattern(Pattern pattern);

    void setPattern(int i, Pattern pattern);
}
