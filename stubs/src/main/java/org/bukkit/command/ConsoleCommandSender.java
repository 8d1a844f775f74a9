// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
