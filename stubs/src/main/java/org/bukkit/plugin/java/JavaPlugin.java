// Stand-in for the Paper API: a plug-in, loaded from its jar by its plugin.yml as Paper does.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.ConfigurationSection;

public abstract class JavaPlugin {
    private final Map<String, Command> commands = new HashMap<>();
    private Server server;
    private ConfigurationSection description;
    private File configFile;
    private Logger logger;
    private ConfigurationSection config;

    public static JavaPlugin load(Server server, File jar, File plugins) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, JavaPlugin.class.getClassLoader());
        ConfigurationSection description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = ConfigurationSection.load(new String(in.readAllBytes(), "UTF-8"));
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getConstructor().newInstance();
        String name = description.getString("name");
        plugin.server = server;
        plugin.configFile = new File(plugins, name + "/config.yml");
        plugin.logger = Logger.getLogger(name);
        plugin.description = description;
        // Unlike Paper, onEnable runs right after construction, with no onLoad call first.
        plugin.onEnable();
        return plugin;
    }

    public void onEnable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public Command getCommand(String name) {
        return description.getConfigurationSection("commands." + name) == null ? null
                : commands.computeIfAbsent(name, key -> new Command());
    }

    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        configFile.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ConfigurationSection getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Unlike Bukkit, the jar's config.yml is not set as defaults, so missing keys fall back only
     * to call-site defaults.
     */
    public void reloadConfig() {
        try {
            config = ConfigurationSection.load(configFile.exists() ? Files.readString(configFile.toPath()) : "");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
