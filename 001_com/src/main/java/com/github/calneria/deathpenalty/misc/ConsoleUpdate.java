/*
 * Checks for newer plugin releases and reports the result to the server console. It can do this
 * once at startup, through `consoleMessage`, or on a repeating timer set up by `checkEveryXHours`.
 * The interval for the timer comes from a remote JSON file read by `getHours`, which blocks, so it
 * is called only from an async task. The repeating task then runs `checkNow` with a fixed resource
 * id. `task` holds the single repeating handle; `stop` cancels it before any reschedule, so at
 * most one timer stays active. `isNewerVersion` is also used by the admin join notice.
 */
package com.github.calneria.deathpenalty.misc;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.Settings;
import com.github.calneria.deathpenalty.scheduler.TaskHandle;
import com.github.calneria.deathpenalty.utils.MessageUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.bukkit.Bukkit;

public class ConsoleUpdate {
    private final DeathPenaltyPlugin plugin;
    /**
     * Holds the current repeating check, or null when none is scheduled; written and cleared by
     * `stop` and by the scheduling step of `checkEveryXHours`.
     */
    private TaskHandle task;

    public ConsoleUpdate(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Drops any suffix after the first '-' and every character other than digits and dots, then
     * compares the parts as numbers. Missing or empty parts count as 0. So "1.10.2-SNAPSHOT"
     * against "1.9" compares 10 with 9 and returns true, while "1.2" against "1.2.0" returns
     * false.
     */
    public static boolean isNewerVersion(String latest, String current) {
        if (latest == null || current == null) return false;
        try {
            String v1 = latest.split("-")[0].replaceAll("[^0-9.]", "");
            String v2 = current.split("-")[0].replaceAll("[^0-9.]", "");
            String[] p1 = v1.split("\\.");
            String[] p2 = v2.split("\\.");
            int len = Math.max(p1.length, p2.length);
            for (int i = 0; i < len; i++) {
                int n1 = i < p1.length && !p1[i].isEmpty() ? Integer.parseInt(p1[i]) : 0;
                int n2 = i < p2.length && !p2[i].isEmpty() ? Integer.parseInt(p2[i]) : 0;
                if (n1 > n2) return true;
                if (n1 < n2) return false;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * This reads the setting through `Settings`, whereas `checkEveryXHours` reads `CheckUpdate`
     * from the plugin config directly.
     */
    public void consoleMessage(int resourceId){
        if (!Settings.getBoolean("CheckUpdate")) {
            MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<blue>Death<light_purple>Penalty</light_purple></blue> <white>-> Update checker is disabled</white>");
            return;
        }

        new UpdateChecker(plugin, resourceId).getVersion(version -> {
            String currentVersion = plugin.getDescription().getVersion();

            if (!isNewerVersion(version, currentVersion)) {
                MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<blue>Death<light_purple>Penalty</light_purple></blue> <white>-> No new version available</white>");
                return;
            }

            // Only a newer version triggers the boxed banner, which is posted later through the
            // global scheduler; an up-to-date result prints its line at once.
            plugin.getPluginScheduler().runGlobalLater(8 * 50L, () -> {
                MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<dark_gray>+------------------------------------+</dark_gray>");
                MessageUtils.sendMessage(Bukkit.getConsoleSender(), "             <blue>Death<light_purple>Penalty</light_purple></blue>");
                MessageUtils.sendMessage(Bukkit.getConsoleSender(), "");
                MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<white>-> New version available! <green>v" + version + "</green></white>");
                MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<white>-> You have <red>v" + plugin.getDescription().getVersion() + "</red></white>");
                MessageUtils.sendMessage(Bukkit.getConsoleSender(), "");
                MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<white>-> Please update to the newest version</white>");
                MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<white>-> <yellow>Download at https://www.spigotmc.org/resources/"+resourceId+"</yellow></white>");
                MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<dark_gray>+------------------------------------+</dark_gray>");
            });
        });
    }

    /**
     * The current timer is stopped first, so turning `CheckUpdate` off and calling this again
     * leaves no check running.
     */
    public void checkEveryXHours(){
        stop();

        if (!plugin.getConfig().getBoolean("CheckUpdate")) return;

        // `getHours` blocks on the network for several seconds, so it runs off the main thread;
        // only the scheduling step returns to the global scheduler.
        plugin.getPluginScheduler().runAsync(() -> {
            double hours = getHours();
            double minutes = (hours * 60);
            double seconds = (minutes * 60);
            // Seconds are cast to long before the multiply by 20, so fractions of a second are
            // dropped. For example, 1.5 hours gives 5400 seconds and 108000 ticks. An interval
            // under one second gives 0 ticks, and no task is scheduled.
            long ticks = (long) seconds * 20;

            plugin.getPluginScheduler().runGlobal(() -> {
                // Two calls may overlap while the interval is fetched, so a task scheduled meanwhile
                // is cancelled.
                stop();
                if (ticks > 0 && plugin.getConfig().getBoolean("CheckUpdate")) {
                    // The first run comes one full interval after scheduling; the startup check is
                    // left to `consoleMessage`.
                    task = plugin.getPluginScheduler().repeatGlobal(ticks, ticks, ignored -> checkNow(94788));
                }
            });
        });
    }

    /**
     * Calling this twice is harmless: the field is nulled after cancelling, so the second call
     * does nothing.
     */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Unlike `consoleMessage`, this ignores the `CheckUpdate` setting and prints the banner
     * straight away, without a delay.
     */
    public void checkNow(int resourceId) {
        new UpdateChecker(plugin, resourceId).getVersion(version -> {
            String currentVersion = plugin.getDescription().getVersion();

            if (!isNewerVersion(version, currentVersion)) {
                MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<blue>Death<light_purple>Penalty</light_purple></blue> <white>-> No new version available</white>");
                return;
            }

            MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<dark_gray>+------------------------------------+</dark_gray>");
            MessageUtils.sendMessage(Bukkit.getConsoleSender(), "             <blue>Death<light_purple>Penalty</light_purple></blue>");
            MessageUtils.sendMessage(Bukkit.getConsoleSender(), "");
            MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<white>-> New version available! <green>v" + version + "</green></white>");
            MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<white>-> You have <red>v" + plugin.getDescription().getVersion() + "</red></white>");
            MessageUtils.sendMessage(Bukkit.getConsoleSender(), "");
            MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<white>-> Please update to the newest version</white>");
            MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<white>-> <yellow>Download at https://www.spigotmc.org/resources/"+resourceId+"</yellow></white>");
            MessageUtils.sendMessage(Bukkit.getConsoleSender(), "<dark_gray>+------------------------------------+</dark_gray>");
        });
    }

    /**
     * Blocks for up to about 3 seconds to connect plus 3 to read; any timeout, I/O error or reply
     * without a numeric "time_update" field falls through to the fixed fallback below.
     */
    public double getHours(){
        String updateUrl = "https://updates.example/deathpenalty/check.json";

        HttpURLConnection connection = null;
        try {
            URL url = new URL(updateUrl);
            connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);

            connection.addRequestProperty("User-Agent", "DeathPenalty");

            // Try-with-resources closes the stream, and the finally block disconnects even when
            // parsing fails or the method returns early.
            try (JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()))) {
                JsonElement json = JsonParser.parseReader(reader);

                // A missing field makes `get` return null, and calling `getAsDouble` on it throws;
                // that exception is caught below, so the fallback is used.
                return json.getAsJsonObject().get("time_update").getAsDouble();
            }

        } catch (SocketTimeoutException ex) {
            // Only timeouts are logged; other I/O and parse failures fall back to the default
            // without any message.
            Bukkit.getLogger().warning("[DeathPenalty] Check update timeout (GitHub unreachable)");
        } catch (IOException | RuntimeException ignored) {

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Fallback interval in hours when the remote value cannot be read
        return 24.0;
    }
}
