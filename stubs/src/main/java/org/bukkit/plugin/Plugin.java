// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.plugin;

import org.bukkit.Server;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

public interface Plugin extends TabExecutor {
    /** The plug-in's folder, {@code plugins/<name>/}. */
    File getDataFolder();

    PluginDescriptionFile getDescription();

    FileConfiguration getConfig();

    /** A file bundled in the plug-in's jar, or null when it has none. */
    InputStream getResource(String filename);

    Server getServer();

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();

    Logger getLogger();

    String getName();
}
