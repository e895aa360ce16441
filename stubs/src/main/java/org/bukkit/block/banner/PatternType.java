// Stand-in for the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.block.banner;

import org.bukkit.Keyed;

public interface PatternType extends Keyed {
}
