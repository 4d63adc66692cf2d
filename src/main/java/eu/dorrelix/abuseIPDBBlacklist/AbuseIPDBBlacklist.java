/*
 * Plugin entry point holding the state that the listener, commands and HTTP client share: an
 * on/off flag and a cache of IP abuse scores. On enable it writes the default config, schedules a
 * daily cache wipe, then registers the login listener and both commands with this instance.
 */
package eu.dorrelix.abuseIPDBBlacklist;

import eu.dorrelix.abuseIPDBBlacklist.Commands.CheckIPCommand;
import eu.dorrelix.abuseIPDBBlacklist.Commands.ToggleCommand;
import eu.dorrelix.abuseIPDBBlacklist.Events.OnConnectEvent;

import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class AbuseIPDBBlacklist extends JavaPlugin {

    ComponentLogger logger = this.getComponentLogger();
    public boolean enabled = true;
    /**
     * This is a concurrent map because HTTP callback threads write to it while async login threads
     * read it.
     */
    public ConcurrentHashMap<String, Integer> checkedIPs = new ConcurrentHashMap<>();

    public void log(String text) {
        logger.info(Component.text(text));
    }

    @Override
    public void onEnable() {
        log("Enabled AbuseIPDB-Blacklist.");
        this.saveDefaultConfig();

        Bukkit.getScheduler().runTaskTimer(this, () -> {
            checkedIPs.clear();
            log("Cleared AbuseIPDB IP cache.");
        }, 1728000L, 1728000L); // 1728000 = 24 hours

        getServer().getPluginManager().registerEvents(new OnConnectEvent(this), this);

        registerCommand("toggleipdb", new ToggleCommand(this));
        registerCommand("checkip", new CheckIPCommand(this));
    }

    @Override
    public void onDisable() {
        log("Disabled AbuseIPDB-Blacklist.");
    }
}
