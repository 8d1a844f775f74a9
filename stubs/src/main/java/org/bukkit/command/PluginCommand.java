// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.plugin.Plugin;

/** A plugin.yml command: checks its permission, runs the executor and sends the usage when it answers false. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private final String usage;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner, String usage, String permission) {
        super(name);
        this.owner = owner;
        this.usage = usage;
        this.permission = permission;
    }

    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            // Bukkit throws CommandException here, not IllegalStateException.
            throw new IllegalStateException("Cannot run /" + label + ": plugin " + owner.getName() + " is disabled");
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(Component.text("You lack the permission to use /" + label + ".", NamedTextColor.RED));
            return true;
        }
        // A null executor counts as failure, whereas Bukkit falls back to the owning plugin as
        // executor; Bukkit also wraps an executor's exception in CommandException, which this stub
        // lets pass unwrapped.
        boolean success = executor != null && executor.onCommand(sender, this, label, args);
        if (!success && usage != null && !usage.isEmpty()) {
            for (String line : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(Component.text(line));
            }
        }
        return success;
    }
}
