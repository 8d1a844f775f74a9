// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Team {
    void addEntry(String entry);
    Component prefix();
    void prefix(Component prefix);
    Component suffix();
    void suffix(Component suffix);
}
