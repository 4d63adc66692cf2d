// Stand-in for the Paper server's API.
package org.bukkit.plugin.java;

import io.papermc.paper.command.brigadier.BasicCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private final String name = new FileConfiguration(getClass().getClassLoader().getResourceAsStream("plugin.yml")).getString("name");
    private final Path configFile = getServer().getPluginsFolder().resolve(name + "/config.yml");
    private FileConfiguration config;

    public ComponentLogger getComponentLogger() {
        return ComponentLogger.logger(name);
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public void saveDefaultConfig() {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(configFile.getParent());
            if (!Files.exists(configFile)) {
                Files.copy(in, configFile);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads only the saved file and does not use the jar's config.yml as defaults, as Bukkit does.
     * It also throws if the file is missing, where Bukkit gives an empty config.
     */
    public synchronized FileConfiguration getConfig() {
        if (config == null) {
            try (InputStream in = Files.newInputStream(configFile)) {
                config = new FileConfiguration(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    public void registerCommand(String label, BasicCommand command) {
        getServer().registerCommand(label, command);
    }

    public abstract void onEnable();

    public abstract void onDisable();
}
