// Stand-in for the Paper API: what the server and the plugin's parts know of a plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {

    FileConfiguration getConfig();

    PluginDescriptionFile getDescription();

    Logger getLogger();
}
