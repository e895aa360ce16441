// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.attribute;

public interface Attributable {
    /** The instance of this attribute, or null when the holder has none. */
    AttributeInstance getAttribute(Attribute attribute);
}
