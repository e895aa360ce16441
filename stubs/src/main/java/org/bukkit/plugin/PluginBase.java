// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.plugin;

/** Plug-ins are equal when they have the same name. */
public abstract class PluginBase implements Plugin {
    @Override
    public final int hashCode() {
        return getName().hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || obj instanceof Plugin other && getName().equals(other.getName());
    }

    @Override
    public final String getName() {
        return getDescription().getName();
    }
}
