/*
 * Hooks player joins and quits into language handling, and tells staff on join when a newer
 * release exists. The constructor registers the listener, so creating it is enough to make it
 * live. On join, the player's language is fetched ahead of time, and `LanguageUtils` is told again
 * when they leave. A second, separate handler on the same join event acts only for holders of
 * `deathpenalty.admin` while `CheckUpdate` is on. It fetches the latest version and, only if that
 * is newer, queues three chat lines on the player's own scheduler.
 */
package com.github.calneria.deathpenalty.listener;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.misc.ConsoleUpdate;
import com.github.calneria.deathpenalty.misc.UpdateChecker;
import com.github.calneria.deathpenalty.utils.LanguageUtils;
import com.github.calneria.deathpenalty.utils.MessageUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerJoinListener implements Listener {
    private final DeathPenaltyPlugin plugin;

    public PlayerJoinListener(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        LanguageUtils.prefetchPlayerLanguage(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        LanguageUtils.onPlayerQuit(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }

    @EventHandler
    public void onAdminJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // The permission check comes before the setting check, so ordinary joins never start a
        // remote version lookup.
        if (!player.hasPermission("deathpenalty.admin")) return;
        if (!Settings.getBoolean("CheckUpdate")) return;

        int resourceId = 94788;

        // The callback fires once the fetched version is ready; the version is compared with
        // ConsoleUpdate's numeric rule, so an equal or older release sends nothing.
        new UpdateChecker(plugin, resourceId).getVersion(version -> {
            String currentVersion = plugin.getDescription().getVersion();
            if (!ConsoleUpdate.isNewerVersion(version, currentVersion)) return;

            // The three lines run on the player's entity scheduler after a delay of 200, so they
            // execute on the thread that owns that player.
            plugin.getPluginScheduler().runEntityLater(player, 200L, () -> {
                MessageUtils.sendMessage(player,
                        "<gray>There is a new version of <gold>Death Penalty</gold> available.</gray>");
                MessageUtils.sendMessage(player,
                        "<dark_gray>Latest version: <green>" + version +
                                "</green> | Your version: <red>" + currentVersion + "</red></dark_gray>");
                MessageUtils.sendMessage(player,
                        "<aqua><click:open_url:'https://www.spigotmc.org/resources/94788/'>" +
                                "<hover:show_text:'<dark_gray>Open download page!</dark_gray>'>" +
                                "Download new version!</hover></click></aqua>");
            });
        });
    }
}
