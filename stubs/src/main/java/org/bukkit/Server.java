// Stand-in for the Paper server: loads the plugin, ticks, fires events, runs console lines.
package org.bukkit;

import io.papermc.paper.command.brigadier.BasicCommand;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Path pluginsFolder;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, BasicCommand> commands = new ConcurrentHashMap<>();

    public Server(Path pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.server = this;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Path getPluginsFolder() {
        return pluginsFolder;
    }

    public void registerCommand(String label, BasicCommand command) {
        commands.put(label, command);
    }

    public JavaPlugin loadPlugin() throws ReflectiveOperationException {
        String main = new FileConfiguration(getClass().getClassLoader().getResourceAsStream("plugin.yml")).getString("main");
        JavaPlugin plugin = (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
        plugin.onEnable();
        return plugin;
    }

    /**
     * Returns nothing, where Bukkit's dispatchCommand returns a boolean.
     */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" +");
        BasicCommand command = commands.get(words[0]);
        if (command == null || !command.canUse(sender)) {
            sender.sendMessage("Unknown or incomplete command.");
            return;
        }
        // This source stack only hands back the sender; Paper's also carries a location and an
        // executor.
        command.execute(() -> sender, Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Not a Bukkit method: it fires the event on the calling thread, while a server fires
     * AsyncPlayerPreLoginEvent off the main thread.
     */
    public AsyncPlayerPreLoginEvent connect(String address) throws Exception {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(InetAddress.getByName(address));
        pluginManager.callEvent(event);
        return event;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of("plugins"));
        JavaPlugin plugin = server.loadPlugin();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = ""; !line.equals("stop"); line = in.ready() ? in.readLine().trim() : "") {
            String[] words = line.split(" +");
            if (words[0].equals("connect") && words.length == 3) {
                new Thread(() -> {
                    try {
                        TextComponent kick = (TextComponent) server.connect(words[2]).getKickMessage();
                        System.out.println(words[1] + (kick == null ? " joined the game." : " was disconnected: " + kick.content()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            } else if (!line.isEmpty()) {
                server.dispatchCommand(permission -> true, line);
            }
            server.scheduler.tick();
            Thread.sleep(50);
        }
        plugin.onDisable();
    }
}
