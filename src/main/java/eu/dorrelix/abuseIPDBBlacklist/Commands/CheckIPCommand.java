/*
 * Handles /checkip. After the permission and argument checks, it asks HTTPClient for the address's
 * score asynchronously, then reports on the main thread whether the score meets the configured
 * threshold. A score of -1 is the client's error marker.
 */
package eu.dorrelix.abuseIPDBBlacklist.Commands;

import eu.dorrelix.abuseIPDBBlacklist.AbuseIPDBBlacklist;
import eu.dorrelix.abuseIPDBBlacklist.Utils.HTTPClient;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

public class CheckIPCommand implements BasicCommand {

    AbuseIPDBBlacklist plugin;

    public CheckIPCommand(AbuseIPDBBlacklist plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSourceStack source, String[] args) {
        HTTPClient client = new HTTPClient(plugin);
        CommandSender sender = source.getSender();

        if (!sender.hasPermission("abuseipdb-blacklist.checkip")) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return;
        }

        if (args.length == 0) {
            sender.sendMessage("§cUsage: /checkip <address>");
            return;
        }

        String ip = args[0];
        FileConfiguration config = plugin.getConfig();
        // The returned future always completes normally, because HTTPClient maps failures to -1,
        // so the callback below runs for both success and error.
        CompletableFuture<Integer> future = client.checkIp(ip);

        future.thenAccept((Integer score) -> {
            // The callback may run on an HTTP worker thread, so runTask moves back to the server
            // thread before messaging the sender.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (score == -1) {
                    sender.sendMessage("§cAn error has occurred whilst fetching reports, check server logs for more details.");
                    return;
                }

                int threshold = config.getInt("plugin-settings.ip-report-threshold");

                // The comparison is inclusive: with a threshold of 75, a score of 75 is reported
                // as above.
                if (score >= threshold) {
                    sender.sendMessage("§cThis IP address is above the threshold, confidence of abuse: " + score + "%");
                } else {
                    sender.sendMessage("§aThis IP address is below the threshold, confidence of abuse: " + score + "%");
                }
            });
        });
    }

    @Override
    public boolean canUse(@NotNull CommandSender sender) {
        return sender.hasPermission("abuseipdb-blacklist.checkip");
    }
}
