// Stand-in for the Bukkit server API, written for Mcast-Campfire: only what the plug-in and the console call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/** A plug-in described by the plugin.yml of its own jar; its data folder is plugins/<name>. */
public abstract class JavaPlugin {
    private final YamlConfiguration description;
    private final File dataFolder;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private YamlConfiguration config;

    protected JavaPlugin() {
        try (InputStream stream = resource("plugin.yml")) {
            description = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        dataFolder = new File("plugins", getName());
        logger = new Logger(getName(), null) {
            @Override
            public void log(LogRecord logRecord) {
                logRecord.setMessage("[" + getName() + "] " + logRecord.getMessage());
                super.log(logRecord);
            }
        };
        logger.setParent(Logger.getLogger(""));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final String getName() {
        // Falls back to the class name when plugin.yml has no name; Bukkit refuses to load such a
        // plugin.
        return description.getString("name", getClass().getSimpleName());
    }

    public final Server getServer() {
        return Bukkit.getServer();
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    /** The command if plugin.yml names it under commands, else null. */
    public PluginCommand getCommand(String name) {
        if (!description.isConfigurationSection("commands." + name)) {
            return null;
        }
        return commands.computeIfAbsent(name, ignored -> new PluginCommand());
    }

    public void saveResource(String resourcePath, boolean replace) {
        File target = new File(dataFolder, resourcePath);
        // An existing file with replace false is skipped silently here; Bukkit logs a warning
        // before skipping it.
        if (target.exists() && !replace) {
            return;
        }
        try (InputStream stream = resource(resourcePath)) {
            target.getParentFile().mkdirs();
            Files.copy(stream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Bukkit also sets the embedded config.yml as defaults for the loaded file; this stub adds
        // no defaults, so keys missing on disk read as unset.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveConfig() {
        try {
            config.save(new File(dataFolder, "config.yml"));
        } catch (IOException exception) {
            logger.severe("Could not save config.yml: " + exception.getMessage());
        }
    }

    private InputStream resource(String path) {
        InputStream stream = getClass().getClassLoader().getResourceAsStream(path);
        if (stream == null) {
            throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        }
        return stream;
    }
}
