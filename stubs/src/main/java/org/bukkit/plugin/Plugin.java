// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();
    File getDataFolder();
    Logger getLogger();
    boolean isEnabled();
    PluginDescriptionFile getDescription();
    PluginMeta getPluginMeta();
}
