/*
 * Listens for pre-login and kicks players whose address scores at or above the configured
 * threshold. It reads the shared cache first and falls back to a blocking HTTPClient lookup when
 * the address isn't cached.
 */
package eu.dorrelix.abuseIPDBBlacklist.Events;

import eu.dorrelix.abuseIPDBBlacklist.AbuseIPDBBlacklist;
import eu.dorrelix.abuseIPDBBlacklist.Utils.HTTPClient;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class OnConnectEvent implements Listener {
    AbuseIPDBBlacklist plugin;

    public OnConnectEvent(AbuseIPDBBlacklist plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        HTTPClient client = new HTTPClient(plugin);
        FileConfiguration config = plugin.getConfig();

        if (!plugin.enabled) {
            return;
        }

        String ip = event.getAddress().getHostAddress();
        Integer score = plugin.checkedIPs.get(ip);
        if (score == null) {
            // join blocks, which is tolerable because this event fires off the main server thread;
            // it yields -1 on failure rather than throwing.
            score = client.checkIp(ip).join();
        }

        // Fail-open: on a lookup error the login proceeds without a kick.
        if (score == -1) {
            plugin.log("Error whilst fetching report data for IP address " + ip + ".");
            return;
        }

        int threshold = config.getInt("plugin-settings.ip-report-threshold");

        if (score >= threshold) {
            plugin.log("IP address " + ip + " was found with an abuse confidence score of " + score + "% on AbuseIPDB, and will be kicked.");
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, Component.text("§cYour IP address was flagged for having reports on AbuseIPDB."));
        } else {
            plugin.log("Allowing access for IP address " + ip + ".");
        }
    }
}
