// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String name);
    boolean isOp();
    @Override void sendMessage(Component message);
}
