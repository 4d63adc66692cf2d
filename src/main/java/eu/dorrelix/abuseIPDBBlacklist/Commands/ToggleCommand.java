/*
 * Handles /toggleipdb, flipping the plugin-wide flag that the login listener checks before any
 * lookup.
 */
package eu.dorrelix.abuseIPDBBlacklist.Commands;

import eu.dorrelix.abuseIPDBBlacklist.AbuseIPDBBlacklist;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class ToggleCommand implements BasicCommand {

    AbuseIPDBBlacklist plugin;

    public ToggleCommand(AbuseIPDBBlacklist plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(@NotNull CommandSourceStack source, String @NotNull [] args) {
        if (!source.getSender().hasPermission("abuseipdb-blacklist.toggle")) {
            source.getSender().sendMessage("§cYou do not have permission to use this command.");
            return;
        }

        // The flag lives only in memory and starts as true, so a restart turns checking back on
        // whatever this toggle last set.
        plugin.enabled = !plugin.enabled;
        if (plugin.enabled) {
            source.getSender().sendMessage("§aToggled AbuseIPDB-Blacklist on.");
        } else {
            source.getSender().sendMessage("§cToggled AbuseIPDB-Blacklist off.");
        }
    }

    /**
     * Hides the command from senders without the permission; execute still repeats the check
     * itself.
     */
    @Override
    public boolean canUse(@NotNull CommandSender sender) {
        return sender.hasPermission("abuseipdb-blacklist.toggle");
    }
}
