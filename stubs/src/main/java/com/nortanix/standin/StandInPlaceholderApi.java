// Stand-in for the Paper API (stubs/): the plain server behind it.
package com.nortanix.standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.StringReader;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** The built-in "PlaceholderAPI" plug-in: always enabled, it keeps the registered expansions. */
public final class StandInPlaceholderApi implements Plugin {
    private final PluginDescriptionFile description = new PluginDescriptionFile(new StringReader("name: PlaceholderAPI\nversion: stand-in\n"));
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();
    private final File dataFolder;
    private final Logger logger;

    StandInPlaceholderApi(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public boolean register(PlaceholderExpansion expansion) {
        expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    public void unregister(PlaceholderExpansion expansion) {
        expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    public PlaceholderExpansion expansion(String identifier) { return expansions.get(identifier); }
    @Override public String getName() { return description.getName(); }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    /**
     * Always true, even after shutdown, unlike a Bukkit plug-in, which can be disabled.
     */
    @Override public boolean isEnabled() { return true; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public PluginMeta getPluginMeta() { return description; }
}
