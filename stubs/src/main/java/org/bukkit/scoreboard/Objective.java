// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Objective {
    Component displayName();
    void displayName(Component displayName);
    void setDisplaySlot(DisplaySlot slot);
    Score getScore(String entry);
}
