/*
 * Starts the plugin by writing the default config if absent, bootstrapping the shared runtime, and
 * registering one command object as both executor and tab completer for "comparator". On disable
 * it shuts that runtime down.
 */
package com.nortanix.comparator;

import com.nortanix.comparator.command.ComparatorCommand;
import com.nortanix.comparator.platform.ComparatorRuntime;

import java.util.Objects;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class ComparatorPlugin extends JavaPlugin {
    private ComparatorRuntime runtime;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        runtime = ComparatorRuntime.bootstrap(this);
        ComparatorCommand command = new ComparatorCommand(runtime.api(), runtime.dashboard());
        // Enable fails with a NullPointerException if the plugin descriptor does not declare this
        // command.
        PluginCommand pluginCommand = Objects.requireNonNull(getCommand("comparator"), "comparator command missing");
        pluginCommand.setExecutor(command);
        pluginCommand.setTabCompleter(command);
        getLogger().info("Comparator enabled for Paper/Folia 1.21.11+.");
    }

    @Override
    public void onDisable() {
        // The runtime is still null if enable threw before bootstrap returned.
        if (runtime != null) {
            runtime.shutdown();
        }
    }
}
