/*
 * Looks up a resource's latest version off the main thread, then hands the result back on the
 * global scheduler. getVersion requests the resource's JSON with 5-second timeouts and reads
 * "current_version". On success it stores that version in Settings and passes it to the consumer.
 * On any failure it only writes a debug line and never calls the consumer.
 */
package com.github.calneria.deathpenalty.misc;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.config.Settings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.function.Consumer;

public class UpdateChecker {
	private final DeathPenaltyPlugin plugin;
	private final int resourceId;

	public UpdateChecker(DeathPenaltyPlugin plugin, int resourceId) {
		this.plugin = plugin;
		this.resourceId = resourceId;
	}

	public void getVersion(Consumer<String> consumer) {
		plugin.getPluginScheduler().runAsync(() -> {
			String updateUrl = "https://api.spigotmc.org/simple/0.2/index.php?action=getResource&id=" + this.resourceId;

			HttpURLConnection connection = null;
			try {
				URL url = URI.create(updateUrl).toURL();
				connection = (HttpURLConnection) url.openConnection();
				connection.addRequestProperty("User-Agent", "DeathPenalty");
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);

				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					try (InputStreamReader reader = new InputStreamReader(connection.getInputStream())) {
						JsonElement element = JsonParser.parseReader(reader);
						if (element != null && element.isJsonObject()) {
							JsonObject json = element.getAsJsonObject();
							if (json.has("current_version")) {
								String currentVersion = json.get("current_version").getAsString();

								// Storing and notifying run on the global scheduler rather than
								// the async thread that made the request.
								plugin.getPluginScheduler().runGlobal(() -> {
									Settings.insertVersion(currentVersion);
									consumer.accept(currentVersion);
								});
								// Returning here skips the "not OK" debug line, while the finally
								// block still disconnects.
								return;
							}
						}
					}
				}
				// Reached on a non-200 status, a non-object body, or a missing version field.
				DeathPenaltyPlugin.debug("Spigot API response was not OK for update check.");
			} catch (Exception e) {
				DeathPenaltyPlugin.debug("Cannot connect to Spigot for update check: " + e.getMessage());
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		});
	}
}
