/*
 * Exercises the AbuseIPDB-Blacklist plugin end to end: each test starts a local check endpoint on
 * a free port, loads the plugin into a temporary plugins folder and points its config.yml at that
 * endpoint. The class is itself the command sender. It grants only the permission named in
 * permission and collects replies in messages. Time moves only when a test ticks the scheduler.
 */
package eu.dorrelix.abuseIPDBBlacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import abuseipdb.CheckEndpoint;

import com.sun.net.httpserver.HttpServer;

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
    static final String ABOVE = "§cThis IP address is above the threshold, confidence of abuse: 75%";
    /**
     * Resolved against the working directory, so the tests must run from the directory that holds
     * stubs.
     */
    static final Path REPORTS = Path.of("stubs/src/main/java/abuseipdb/reports.txt");

    @TempDir
    Path folder;
    Server server;
    AbuseIPDBBlacklist plugin;
    HttpServer abuseIPDB;
    String permission = "abuseipdb-blacklist.toggle";
    /**
     * Thread-safe, so checkIp sees replies added while it polls the list's size, with no locking.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();

    public boolean hasPermission(String name) {
        return name.equals(permission);
    }

    public void sendMessage(String message) {
        messages.add(message);
    }

    @BeforeEach
    void start() throws Exception {
        abuseIPDB = CheckEndpoint.start(0, "", REPORTS);
        server = new Server(folder);
        plugin = (AbuseIPDBBlacklist) server.loadPlugin();
        Path config = folder.resolve("AbuseIPDB-Blacklist/config.yml");
        // The stub JavaPlugin caches config.yml on its first getConfig call, so this rewrite takes
        // effect only if that call comes afterwards.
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
        // 20 ticks a second for 86,400 seconds is 1,728,000 ticks; this loop stops one tick short,
        // so the cached entry must survive it.
        for (int tick = 1; tick < 1728000; tick++) {
            server.getScheduler().tick();
        }
        assertEquals(1, plugin.checkedIPs.size());
        server.getScheduler().tick();
        assertTrue(plugin.checkedIPs.isEmpty());
    }

    @Test
    void loginIsRefusedAtTheThresholdAndAllowedBelowItOrOnAFailedLookup() throws Exception {
        int port = abuseIPDB.getAddress().getPort();
        // Restarting on the same port keeps the rewritten config valid, while the endpoint now
        // answers 401 to any request whose Key header is not "other key".
        abuseIPDB.stop(0);
        abuseIPDB = CheckEndpoint.start(port, "other key", REPORTS);
        assertEquals(Result.ALLOWED, server.connect(FLAGGED).getLoginResult());
        abuseIPDB.stop(0);
        abuseIPDB = CheckEndpoint.start(port, "", REPORTS);
        assertEquals(Component.text("§cYour IP address was flagged for having reports on AbuseIPDB."),
                server.connect(FLAGGED).getKickMessage());
        assertEquals(Result.ALLOWED, server.connect("198.51.100.23").getLoginResult());
    }

    @Test
    void toggleSwitchesTheLoginCheckOffAndOnWithItsPermissionOnly() throws Exception {
        server.dispatchCommand(this, "toggleipdb");
        assertEquals(Result.ALLOWED, server.connect(FLAGGED).getLoginResult());
        assertTrue(plugin.checkedIPs.isEmpty());
        server.dispatchCommand(this, "toggleipdb");
        // Without the permission this third toggle is refused, so the check stays on and FLAGGED
        // is kicked.
        permission = "none";
        server.dispatchCommand(this, "toggleipdb");
        assertEquals(Result.KICK_OTHER, server.connect(FLAGGED).getLoginResult());
        assertEquals(List.of("§cToggled AbuseIPDB-Blacklist off.", "§aToggled AbuseIPDB-Blacklist on.", "Unknown or incomplete command."), messages);
    }

    @Test
    void checkIpRepliesWithTheScoreWithinTheMaxAgeOrTheErrorAndCachesTheScore() throws Exception {
        permission = "abuseipdb-blacklist.checkip";
        assertEquals(Set.of(ABOVE, "§aThis IP address is below the threshold, confidence of abuse: 25%"), checkIp(FLAGGED, "2001:db8::5"));
        abuseIPDB.stop(0);
        // With the endpoint down, FLAGGED still gets its score from what the first call cached,
        // while the uncached address gets the error.
        assertEquals(Set.of(ABOVE, "§cAn error has occurred whilst fetching reports, check server logs for more details."),
                checkIp(FLAGGED, "198.51.100.23"));
    }

    /**
     * Replies may arrive in any order, so a Set is returned. It polls up to 500 ticks 10 ms apart,
     * about five seconds, until there is one message per address.
     */
    Set<String> checkIp(String... addresses) throws InterruptedException {
        messages.clear();
        for (String address : addresses) {
            server.dispatchCommand(this, "checkip " + address);
        }
        for (int i = 0; i < 500 && messages.size() < addresses.length; i++) {
            server.getScheduler().tick();
            Thread.sleep(10);
        }
        return Set.copyOf(messages);
    }
}
