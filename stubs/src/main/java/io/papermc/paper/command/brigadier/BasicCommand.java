// Stand-in for the Paper server's API.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface BasicCommand {
    void execute(CommandSourceStack source, String[] args);

    boolean canUse(CommandSender sender);
}
