// Stand-in of the PlaceholderAPI plug-in (not the real one), built into the stand-in server.
package standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in named PlaceholderAPI. Expansions register in {@code me.clip.placeholderapi.PlaceholderAPI};
 * the {@code papi parse} console line parses through it.
 */
public final class PlaceholderApiPlugin extends JavaPlugin {
}
