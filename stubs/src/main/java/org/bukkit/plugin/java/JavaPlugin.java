// Stand-in for the Paper API: a plugin's main class, loaded from plugin.yml, with its data folder plugins/<name>/.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private Logger logger;
    private PluginDescriptionFile description;
    private File dataFolder;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;

    // Reads plugin.yml from the classpath, creates its main class and enables it.
    public static JavaPlugin load(Server server, File pluginsFolder) throws Exception {
        Map<?, ?> yml;
        try (InputStream in = JavaPlugin.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.logger = Logger.getLogger((String) yml.get("name"));
        plugin.description = new PluginDescriptionFile(String.valueOf(yml.get("version")));
        plugin.dataFolder = new File(pluginsFolder, (String) yml.get("name"));
        if (yml.get("commands") instanceof Map<?, ?> commands) {
            commands.keySet().forEach(command -> plugin.commands.put((String) command, new PluginCommand()));
        }
        // Bukkit calls onLoad before onEnable; this loader calls only onEnable.
        plugin.onEnable();
        return plugin;
    }

    public abstract void onEnable();

    public abstract void onDisable();

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // No defaults are set here, so missing keys get only the caller's default; Bukkit also
        // loads the bundled config.yml as defaults for missing keys.
        config = new FileConfiguration(new File(dataFolder, "config.yml"));
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }
}
