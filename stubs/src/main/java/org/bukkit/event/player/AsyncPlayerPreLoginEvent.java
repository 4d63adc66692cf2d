// Stand-in for the Paper server's API.
package org.bukkit.event.player;

import java.net.InetAddress;

import net.kyori.adventure.text.Component;

public class AsyncPlayerPreLoginEvent {
    /**
     * Bukkit also has KICK_FULL, KICK_BANNED and KICK_WHITELIST results.
     */
    public enum Result { ALLOWED, KICK_OTHER }

    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private Component kickMessage;

    public AsyncPlayerPreLoginEvent(InetAddress address) {
        this.address = address;
    }

    public InetAddress getAddress() {
        return address;
    }

    public Result getLoginResult() {
        return result;
    }

    public Component getKickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }
}
