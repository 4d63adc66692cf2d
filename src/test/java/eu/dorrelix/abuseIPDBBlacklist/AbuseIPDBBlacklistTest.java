package eu.dorrelix.abuseIPDBBlacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import abuseipdb.CheckEndpoint;

import com.sun.net.httpserver.HttpServer;

import eu.dorrelix.abuseIPDBBlacklist.Utils.HTTPClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent.Result;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbuseIPDBBlacklistTest implements CommandSender {
    static final String FLAGGED = "203.0.113.7";

    @TempDir
    Path folder;
    Server server;
    AbuseIPDBBlacklist plugin;
    HttpServer abuseIPDB;
    String permission = "abuseipdb-blacklist.toggle";
    final List<String> messages = new CopyOnWriteArrayList<>();

    public boolean hasPermission(String name) {
        return name.equals(permission);
    }

    public void sendMessage(String message) {
        messages.add(message);
    }

    /** The AbuseIPDB stand-in takes an empty key and the sample reports. */
    @BeforeEach
    void start() throws Exception {
        abuseIPDB = CheckEndpoint.start(0, "", Path.of("stubs/src/main/java/abuseipdb/reports.txt"));
        server = new Server(folder);
        plugin = (AbuseIPDBBlacklist) server.loadPlugin();
        Path config = folder.resolve("AbuseIPDB-Blacklist/config.yml");
        Files.writeString(config, Files.readString(config)
                .replace("https://api.abuseipdb.com", "http://127.0.0.1:" + abuseIPDB.getAddress().getPort()));
    }

    @AfterEach
    void stop() {
        abuseIPDB.stop(0);
    }

    @Test
    void theDailyTimerClearsTheCacheAfterAFullDayAndNotBefore() throws Exception {
        plugin.checkedIPs.put(FLAGGED, 75);
        for (int tick = 1; tick < 1728000; tick++) {
            server.getScheduler().tick();
        }
        assertEquals(1, plugin.checkedIPs.size());
        server.getScheduler().tick();
        assertTrue(plugin.checkedIPs.isEmpty());
        plugin.onDisable();
    }

    @Test
    void loginIsRefusedAtTheThresholdAndAllowedBelowItOrOnAFailedLookup() throws Exception {
        assertEquals(Component.text("§cYour IP address was flagged for having reports on AbuseIPDB."),
                server.connect(FLAGGED).getKickMessage());
        assertEquals(Result.ALLOWED, server.connect("198.51.100.23").getLoginResult());
        plugin.checkedIPs.put(FLAGGED, -1);
        assertEquals(Result.ALLOWED, server.connect(FLAGGED).getLoginResult());
    }

    @Test
    void toggleSwitchesTheLoginCheckOffAndOnWithItsPermissionOnly() throws Exception {
        server.dispatchCommand(this, "toggleipdb");
        assertEquals(Result.ALLOWED, server.connect(FLAGGED).getLoginResult());
        assertTrue(plugin.checkedIPs.isEmpty());
        server.dispatchCommand(this, "toggleipdb");
        permission = "none";
        server.dispatchCommand(this, "toggleipdb");
        assertEquals(Result.KICK_OTHER, server.connect(FLAGGED).getLoginResult());
        assertEquals(List.of("§cToggled AbuseIPDB-Blacklist off.", "§aToggled AbuseIPDB-Blacklist on.", "Unknown or incomplete command."), messages);
    }

    @Test
    void checkIpRepliesWithTheScoreWithinTheMaxAgeOrTheErrorAndCachesTheScore() throws Exception {
        permission = "abuseipdb-blacklist.checkip";
        for (String address : List.of(FLAGGED, "2001:db8::5", "not-an-address")) {
            server.dispatchCommand(this, "checkip " + address);
        }
        for (int i = 0; i < 500 && messages.size() < 3; i++) {
            server.getScheduler().tick();
            Thread.sleep(10);
        }
        assertEquals(Set.of("§cThis IP address is above the threshold, confidence of abuse: 75%",
                "§aThis IP address is below the threshold, confidence of abuse: 25%",
                "§cAn error has occurred whilst fetching reports, check server logs for more details."), Set.copyOf(messages));
        abuseIPDB.stop(0);
        assertEquals(75, new HTTPClient(plugin).checkIp(FLAGGED).getNow(null));
    }
}
